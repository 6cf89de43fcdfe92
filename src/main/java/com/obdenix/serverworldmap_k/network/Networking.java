/*
 * Defines the mod's single Forge network channel and binds each client-to-server and
 * server-to-client packet class to it. registerMessages gives every packet a numeric ID, an
 * encoder, a buffer-reading constructor and a handler. When a message arrives, the channel uses
 * that ID to pick the decoder. Registration must have run before any of these packets is sent or
 * received.
 */
package com.obdenix.serverworldmap_k.network;

import com.obdenix.serverworldmap_k.network.packets.C2SGlobalWaypointPacket;
import com.obdenix.serverworldmap_k.network.packets.C2SPingPacket;
import com.obdenix.serverworldmap_k.network.packets.C2SRequestStructureInfoPacket;
import com.obdenix.serverworldmap_k.network.packets.C2SRequestSyncPacket;
import com.obdenix.serverworldmap_k.network.packets.C2SStructureConfigPacket;
import com.obdenix.serverworldmap_k.network.packets.S2CGlobalWaypointPacket;
import com.obdenix.serverworldmap_k.network.packets.S2CMapDataPacket;
import com.obdenix.serverworldmap_k.network.packets.S2CPingPacket;
import com.obdenix.serverworldmap_k.network.packets.S2CPlayerSyncPacket;
import com.obdenix.serverworldmap_k.network.packets.S2CStructureConfigPacket;
import com.obdenix.serverworldmap_k.network.packets.S2CStructureInfoPacket;
import com.obdenix.serverworldmap_k.network.packets.S2CStructureRegistryPacket;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class Networking {
    /**
     * Changing this value makes copies of the mod with different values reject each other when
     * they connect.
     */
    private static final String PROTOCOL_VERSION = "1";
    /**
     * The channel is keyed by the serverworldmap_k:main name. The supplier advertises "1", and the
     * two equals checks accept a remote client or server only when it reports exactly "1", so a
     * peer without this channel is rejected too.
     */
    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(ResourceLocation.fromNamespaceAndPath("serverworldmap_k", "main"),
            () -> PROTOCOL_VERSION, PROTOCOL_VERSION::equals, PROTOCOL_VERSION::equals);

    public static void registerMessages() {
        // IDs follow call order, so C2SRequestSyncPacket gets 0 and S2CStructureInfoPacket gets
        // 11. Inserting or reordering a line shifts every later ID, and both sides must run the
        // same list for the IDs to match.
        int id = 0;
        INSTANCE.registerMessage(id++, C2SRequestSyncPacket.class, C2SRequestSyncPacket::encode, C2SRequestSyncPacket::new, C2SRequestSyncPacket::handle);
        INSTANCE.registerMessage(id++, S2CMapDataPacket.class, S2CMapDataPacket::encode, S2CMapDataPacket::new, S2CMapDataPacket::handle);
        INSTANCE.registerMessage(id++, S2CPlayerSyncPacket.class, S2CPlayerSyncPacket::encode, S2CPlayerSyncPacket::new, S2CPlayerSyncPacket::handle);
        INSTANCE.registerMessage(id++, C2SPingPacket.class, C2SPingPacket::encode, C2SPingPacket::new, C2SPingPacket::handle);
        INSTANCE.registerMessage(id++, S2CPingPacket.class, S2CPingPacket::encode, S2CPingPacket::new, S2CPingPacket::handle);
        INSTANCE.registerMessage(id++, C2SGlobalWaypointPacket.class, C2SGlobalWaypointPacket::encode, C2SGlobalWaypointPacket::new, C2SGlobalWaypointPacket::handle);
        INSTANCE.registerMessage(id++, S2CGlobalWaypointPacket.class, S2CGlobalWaypointPacket::encode, S2CGlobalWaypointPacket::new, S2CGlobalWaypointPacket::handle);
        INSTANCE.registerMessage(id++, S2CStructureRegistryPacket.class, S2CStructureRegistryPacket::encode, S2CStructureRegistryPacket::new, S2CStructureRegistryPacket::handle);
        INSTANCE.registerMessage(id++, C2SStructureConfigPacket.class, C2SStructureConfigPacket::encode, C2SStructureConfigPacket::new, C2SStructureConfigPacket::handle);
        INSTANCE.registerMessage(id++, S2CStructureConfigPacket.class, S2CStructureConfigPacket::encode, S2CStructureConfigPacket::new, S2CStructureConfigPacket::handle);
        INSTANCE.registerMessage(id++, C2SRequestStructureInfoPacket.class, C2SRequestStructureInfoPacket::encode, C2SRequestStructureInfoPacket::new, C2SRequestStructureInfoPacket::handle);
        INSTANCE.registerMessage(id++, S2CStructureInfoPacket.class, S2CStructureInfoPacket::encode, S2CStructureInfoPacket::new, S2CStructureInfoPacket::handle);
    }
}
