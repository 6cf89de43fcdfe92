// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener (Minecraft 1.20.1): the client's connection; knows the server's dimensions.
package net.minecraft.client.multiplayer;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientPacketListener {
    private final Supplier<Set<ResourceKey<Level>>> levels;

    /** Host constructor: where the dimension list (sent at login in vanilla) comes from. */
    public ClientPacketListener(Supplier<Set<ResourceKey<Level>>> levels) {
        this.levels = levels;
    }

    /** levels */
    public Set<ResourceKey<Level>> m_105151_() {
        return levels.get();
    }
}
