// Stand-in for net.minecraft.world.level.StructureManager (Minecraft 1.20.1): structure lookups during generation.
package net.minecraft.world.level;

public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) {
        this.level = level;
    }
}
