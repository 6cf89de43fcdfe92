/*
 * Carries one batch of long keys for a dimension from a client, along with the batch index and the
 * batch total. On the server thread it hands each batch to MapSyncManager.handleIncomingBatch,
 * which decides what to do with the index and total.
 */
package com.obdenix.serverworldmap_k.network.packets;

import com.obdenix.serverworldmap_k.core.MapSyncManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class C2SRequestSyncPacket {
    private final int batchId;
    private final int totalBatches;
    private final String dimension;
    /**
     * The first constructor stores the caller's array, not a copy, so the caller should not change
     * it before encode runs.
     */
    private final long[] keys;

    public C2SRequestSyncPacket(int batchId, int totalBatches, String dimension, long[] keys) {
        this.batchId = batchId;
        this.totalBatches = totalBatches;
        this.dimension = dimension;
        this.keys = keys;
    }

    public C2SRequestSyncPacket(FriendlyByteBuf buffer) {
        this.batchId = buffer.readInt();
        this.totalBatches = buffer.readInt();
        this.dimension = buffer.m_130277_();
        // Must be read at the same position as the array write in encode, right after the
        // dimension string.
        this.keys = buffer.m_178381_();
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeInt(this.batchId);
        buffer.writeInt(this.totalBatches);
        buffer.m_130070_(this.dimension);
        buffer.m_130091_(this.keys);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A batch with no server player sender is ignored.
            if (player != null) {
                MapSyncManager.handleIncomingBatch(player, batchId, totalBatches, dimension, keys);
            }
        });
        context.setPacketHandled(true);
    }
}
