/*
 * Takes coordinates, a name, a colour and a dimension sent by a client and, on the server thread,
 * sends them on to every player as an S2CGlobalWaypointPacket, tagged with the sender's m_6302_
 * value. The buffer constructor must read fields in the exact order encode writes them.
 */
package com.obdenix.serverworldmap_k.network.packets;

import com.obdenix.serverworldmap_k.network.Networking;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class C2SGlobalWaypointPacket {
    private final int x;
    private final int y;
    private final int z;
    private final String name;
    private final int color;
    private final String dimension;

    public C2SGlobalWaypointPacket(int x, int y, int z, String name, int color, String dimension) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.name = name;
        this.color = color;
        this.dimension = dimension;
    }

    /**
     * The order is three ints, a string read by m_130277_, an int, then a string; one field out of
     * place misreads every field after it.
     */
    public C2SGlobalWaypointPacket(FriendlyByteBuf buf) {
        this.x = buf.readInt();
        this.y = buf.readInt();
        this.z = buf.readInt();
        this.name = buf.m_130277_();
        this.color = buf.readInt();
        this.dimension = buf.m_130277_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(this.x);
        buf.writeInt(this.y);
        buf.writeInt(this.z);
        buf.m_130070_(this.name);
        buf.writeInt(this.color);
        buf.m_130070_(this.dimension);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork moves the broadcast from the network thread onto the main server thread.
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            // With no sending player, nothing is broadcast.
            if (sender != null) {
                // PacketDistributor.ALL includes the sender, so the sender also gets its own
                // waypoint back.
                Networking.INSTANCE.send(PacketDistributor.ALL.noArg(),
                        new S2CGlobalWaypointPacket(sender.m_6302_(), this.x, this.y, this.z, this.name, this.color, this.dimension));
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
