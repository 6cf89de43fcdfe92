/*
 * Hooks server lifecycle and player login events on the Forge event bus. Before the server starts
 * it loads the server and structure configs, initialises map storage with the server and maps
 * structure registries against it. On each login it sends the joining player the structure
 * registry names with the per-dimension structure data, plus the structure config as JSON when a
 * check passes. On stopping it saves all map storage.
 */
package com.obdenix.serverworldmap_k;

import com.obdenix.serverworldmap_k.cache.MapStorage;
import com.obdenix.serverworldmap_k.core.StructureConfigManager;
import com.obdenix.serverworldmap_k.network.Networking;
import com.obdenix.serverworldmap_k.network.packets.S2CStructureConfigPacket;
import com.obdenix.serverworldmap_k.network.packets.S2CStructureRegistryPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber()
public class ServerEvents {

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        ServerConfigManager.load();
        MapStorage.init(event.getServer());
        StructureConfigManager.load();
        StructureConfigManager.mapRegistries(event.getServer());
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only ServerPlayer entities receive packets; any other entity is ignored.
        if (event.getEntity() instanceof ServerPlayer player) {
            // 1. StructureRegistryPacket
            Registry<Structure> reg =
                    player.f_8924_.m_206579_().m_6632_(Registries.f_256944_).orElse(null);

            // An empty lookup becomes null through orElse, which skips the registry packet, but
            // the config packet below can still be sent.
            if (reg != null) {
                List<String> structures = new ArrayList<>();
                // Each key is sent in ResourceLocation string form "namespace:path", so the client
                // gets plain strings rather than registry objects.
                for (ResourceLocation loc : reg.m_6566_()) {
                    structures.add(loc.toString());
                }

                // PacketDistributor.PLAYER delivers the packet to this one player only.
                Networking.INSTANCE.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new S2CStructureRegistryPacket(structures,
                                StructureConfigManager.DIMENSION_STRUCTURES)
                );
            }

            // 2. StructureConfigPacket
            if (player.m_20310_(2)) {
                // Sent only when player.m_20310_(2) returns true; toJson() is called at login, so
                // the player gets the config as it stands at that moment.
                Networking.INSTANCE.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new S2CStructureConfigPacket(StructureConfigManager.toJson())
                );
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        MapStorage.saveAll();
    }

}
