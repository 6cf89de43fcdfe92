/*
 * Carries the server's structure names and each dimension's structure set to the client, which
 * writes them into the map screen's shared static collections. The reading constructor must
 * consume fields in the order encode writes them: a structure count and names, then a dimension
 * count and, per dimension, its key, list size and names. Handling runs on the client's work
 * queue; it replaces the dimension map outright but adds to the global structure collection only
 * under a size condition.
 */
package com.obdenix.serverworldmap_k.network.packets;

import com.obdenix.serverworldmap_k.client.gui.MapScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class S2CStructureRegistryPacket {
    private final List<String> structures;
    private final Map<String, List<String>> dimStructures;

    public S2CStructureRegistryPacket(List<String> structures, Map<String, Set<String>> dimStructuresIn) {
        this.structures = structures;
        this.dimStructures = new HashMap<>();
        // Each set is copied into a new list so the packet holds its own lists, while the
        // structures list is kept by reference.
        dimStructuresIn.forEach((k, v) -> this.dimStructures.put(k, new ArrayList<>(v)));
    }

    public S2CStructureRegistryPacket(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        this.structures = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            this.structures.add(buf.m_130277_());
        }

        int mapSize = buf.m_130242_();
        this.dimStructures = new HashMap<>();
        for (int i = 0; i < mapSize; i++) {
            String dim = buf.m_130277_();
            int listSize = buf.m_130242_();
            List<String> list = new ArrayList<>(listSize);
            for (int j = 0; j < listSize; j++) {
                list.add(buf.m_130277_());
            }
            this.dimStructures.put(dim, list);
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(structures.size());
        for (String s : structures) {
            buf.m_130070_(s);
        }

        buf.m_130130_(dimStructures.size());
        // HashMap order is not fixed, which is harmless because the reader rebuilds a map.
        dimStructures.forEach((dim, list) -> {
            buf.m_130070_(dim);
            buf.m_130130_(list.size());
            for (String s : list) {
                buf.m_130070_(s);
            }
        });
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            MapScreen.DIMENSION_STRUCTURES.clear();
            MapScreen.DIMENSION_STRUCTURES.putAll(this.dimStructures);

            // Только добавляем новые структуры - НИКОГДА не очищаем GAME_STRUCTURES
            if (this.structures.size() > MapScreen.GAME_STRUCTURES.size() || MapScreen.GAME_STRUCTURES.isEmpty()) {
                MapScreen.GAME_STRUCTURES.addAll(this.structures);

                // The config is saved only when the map screen is the screen currently open.
                if (Minecraft.m_91087_().f_91080_ instanceof MapScreen mapScreen) {
                    mapScreen.saveConfig();
                }
            }
        });
        // Marked handled as soon as the work is queued, before it runs.
        ctx.get().setPacketHandled(true);
    }
}
