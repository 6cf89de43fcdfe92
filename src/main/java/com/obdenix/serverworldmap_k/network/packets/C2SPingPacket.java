/*
 * Carries a client's ping (position, dimension, clear flag, type and face byte) to the server. The
 * server rebroadcasts it to every connected client as an S2CPingPacket tagged with the sender's
 * UUID and name. The buffer constructor and encode must read and write the seven fields in the
 * same order, since the stream carries no field tags.
 */
package com.obdenix.serverworldmap_k.network.packets;

import com.obdenix.serverworldmap_k.network.Networking;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class C2SPingPacket {

    private final double x;
    private final double y;
    private final double z;
    private final String dimension;
    /**
     * When true, receivers drop the sender's current ping instead of placing a new one, but the
     * position fields are still written and read.
     */
    private final boolean isClear;
    private final int type;
    private final byte face;

    public C2SPingPacket(double x, double y, double z, String dimension, boolean isClear, int type, byte face) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.dimension = dimension;
        this.isClear = isClear;
        this.type = type;
        this.face = face;
    }

    public C2SPingPacket(FriendlyByteBuf buf) {
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.dimension = buf.m_130277_();
        this.isClear = buf.readBoolean();
        this.type = buf.readInt();
        this.face = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeDouble(this.x);
        buf.writeDouble(this.y);
        buf.writeDouble(this.z);
        buf.m_130070_(this.dimension);
        buf.writeBoolean(this.isClear);
        buf.writeInt(this.type);
        buf.writeByte(this.face);
    }

    /**
     * setPacketHandled(true) runs right away on the calling thread, before the queued lambda has
     * run.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            // A packet with no server player sender is dropped with no reply.
            if (sender != null) {

                // Отправляем всем (включая автора) пакет S2C с координатами и информацией об авторе
                Networking.INSTANCE.send(PacketDistributor.ALL.noArg(),
                        new S2CPingPacket(sender.m_20148_(), sender.m_6302_(), this.x, this.y, this.z, this.dimension, this.isClear, this.type, this.face));
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
