/*
 * Carries the server's structure names to the client. The buffer constructor and encode share one
 * layout, a count followed by each name. handle merges the names into the map screen's shared
 * registry on the client thread.
 */
package com.obdenix.serverworldmap_k.client.packets;

import com.obdenix.serverworldmap_k.client.gui.MapScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

// Этот пакет принимает список всех структур с сервера и добавляет их в реестр карты
public class S2CStructureRegistryPacket {
    private final List<String> structures;

    public S2CStructureRegistryPacket(List<String> structures) {
        this.structures = structures;
    }

    /**
     * Reads the count first, then that many strings, in the same order encode writes them.
     */
    public S2CStructureRegistryPacket(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        this.structures = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            this.structures.add(buf.m_130277_());
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(structures.size());
        for (String s : structures) buf.m_130070_(s);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Merges only when the registry is empty or the server sends more names than it holds.
            if (structures.size() > MapScreen.GAME_STRUCTURES.size() || MapScreen.GAME_STRUCTURES.isEmpty()) {
                MapScreen.GAME_STRUCTURES.addAll(structures);
                Screen screen = Minecraft.m_91087_().f_91080_;
                if (screen instanceof MapScreen ms) {
                    ms.saveConfig();
                }
            }
        });
        // Marks the packet handled at once, while the queued merge runs later on the client
        // thread.
        ctx.get().setPacketHandled(true);
    }
}
