/*
 * Sends one MapChunkData for a named dimension from server to client, where
 * ClientMapStorage.receiveData takes it on the client thread. The wire layout is the dimension
 * string followed by whatever MapChunkData.writeToBuf writes, and readFromBuf must consume exactly
 * that.
 */
package com.obdenix.serverworldmap_k.network.packets;

import com.obdenix.serverworldmap_k.cache.ClientMapStorage;
import com.obdenix.serverworldmap_k.cache.MapChunkData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class S2CMapDataPacket {
    private final String dimension;
    private final MapChunkData data;

    public S2CMapDataPacket(String dimension, MapChunkData data) {
        this.dimension = dimension;
        this.data = data;
    }

    public S2CMapDataPacket(FriendlyByteBuf buffer) {
        this.dimension = buffer.m_130277_();
        this.data = MapChunkData.readFromBuf(buffer);
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130070_(this.dimension);
        this.data.writeToBuf(buffer);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            // Этот код выполнится на клиенте. Отправляем данные в хранилище.
            ClientMapStorage.receiveData(dimension, data);
        });
        context.setPacketHandled(true);
    }
}
