/*
 * Delivers a waypoint shared by a named player to clients. Each client stores it in the map config
 * under a group named after the sender. A client skips it when the sender name equals its own
 * player's name, or when the name is not in ClientConfigManager.trustedPlayers. Otherwise the
 * dimension string is turned into a level key and the waypoint is added through
 * MapScreen.addWaypointToConfig.
 */
package com.obdenix.serverworldmap_k.network.packets;

import com.obdenix.serverworldmap_k.client.gui.MapScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public class S2CGlobalWaypointPacket {
    /**
     * Used by both filters and for the group label: a sender named Sam gives the group "Sam's
     * Waypoints". The self check compares names with exact String.equals.
     */
    private final String senderName;
    private final int x;
    private final int y;
    private final int z;
    private final String name;
    /**
     * The same color is given to the waypoint and, separately, to addWaypointToConfig for the
     * group.
     */
    private final int color;
    private final String dimension;

    public S2CGlobalWaypointPacket(String senderName, int x, int y, int z, String name, int color, String dimension) {
        this.senderName = senderName;
        this.x = x;
        this.y = y;
        this.z = z;
        this.name = name;
        this.color = color;
        this.dimension = dimension;
    }

    public S2CGlobalWaypointPacket(FriendlyByteBuf buf) {
        this.senderName = buf.m_130277_();
        this.x = buf.readInt();
        this.y = buf.readInt();
        this.z = buf.readInt();
        this.name = buf.m_130277_();
        this.color = buf.readInt();
        this.dimension = buf.m_130277_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(this.senderName);
        buf.writeInt(this.x);
        buf.writeInt(this.y);
        buf.writeInt(this.z);
        buf.m_130070_(this.name);
        buf.writeInt(this.color);
        buf.m_130070_(this.dimension);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Both filters run on the client thread before anything is stored. With no local player
        // the self check is passed over and only the trust check applies.
        ctx.get().enqueueWork(() -> {
            // Не обрабатываем глобальную точку, если мы сами ее "отправили"
            if (net.minecraft.client.Minecraft.m_91087_().f_91074_ != null &&
                    net.minecraft.client.Minecraft.m_91087_().f_91074_.m_6302_().equals(this.senderName)) {
                return;
            }

            // БЕЗОПАСНОСТЬ: Проверяем доверенность отправителя
            if (!com.obdenix.serverworldmap_k.client.ClientConfigManager.trustedPlayers.contains(this.senderName)) {
                return;
            }

            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimKey = net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, ResourceLocation.parse(this.dimension));

            // Добавляем точку
            MapScreen.Waypoint wp = new MapScreen.Waypoint(this.x, this.y, this.z, this.name, this.color);
            // Every waypoint from one sender goes into the same group, since the group name
            // depends only on the sender name.
            MapScreen.addWaypointToConfig(dimKey, wp, this.senderName + "'s Waypoints", this.color);
        });
        ctx.get().setPacketHandled(true);
    }
}
