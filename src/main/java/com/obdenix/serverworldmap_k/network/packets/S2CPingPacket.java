/*
 * The client-side end of the ping relay. It carries the original sender's UUID and name plus the
 * ping fields. On arrival it either removes that player's entry from MapScreen.playerPings or
 * replaces it with a new TempMarker. Because entries are keyed by UUID, each player has at most
 * one ping at a time, and a new ping overwrites the old one.
 */
package com.obdenix.serverworldmap_k.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class S2CPingPacket {

    /**
     * This is the key in playerPings, while the name is only passed into the marker.
     */
    private final java.util.UUID playerId;
    private final String playerName;
    private final double x;
    private final double y;
    private final double z;
    private final String dimension;
    private final boolean isClear;

    private final int type;
    private final byte face;

    public S2CPingPacket(java.util.UUID playerId, String playerName, double x, double y, double z, String dimension, boolean isClear, int type, byte face) {
        this.playerId = playerId;
        this.playerName = playerName;
        this.x = x;
        this.y = y;
        this.z = z;
        this.dimension = dimension;
        this.isClear = isClear;
        this.type = type;
        this.face = face;
    }

    public S2CPingPacket(FriendlyByteBuf buf) {
        // The read order must mirror encode: UUID, name, three doubles, dimension, flag, int,
        // byte.
        this.playerId = buf.m_130259_();
        this.playerName = buf.m_130277_();
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.dimension = buf.m_130277_();
        this.isClear = buf.readBoolean();
        this.type = buf.readInt();
        this.face = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(this.playerId);
        buf.m_130070_(this.playerName);
        buf.writeDouble(this.x);
        buf.writeDouble(this.y);
        buf.writeDouble(this.z);
        buf.m_130070_(this.dimension);
        buf.writeBoolean(this.isClear);
        buf.writeInt(this.type);
        buf.writeByte(this.face);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // A clear removes the entry whatever dimension its marker was in, and the dimension
            // field is not used on this path.
            if (this.isClear) {
                com.obdenix.serverworldmap_k.client.gui.MapScreen.playerPings.remove(this.playerId);
            } else {
                // put replaces any earlier ping from the same UUID.
                com.obdenix.serverworldmap_k.client.gui.MapScreen.playerPings.put(this.playerId, new com.obdenix.serverworldmap_k.client.gui.MapScreen.TempMarker(this.x, this.y, this.z, this.dimension, this.playerName, this.type, this.face));
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
