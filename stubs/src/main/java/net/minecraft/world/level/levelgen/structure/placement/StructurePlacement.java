// Stand-in for net.minecraft.world.level.levelgen.structure.placement.StructurePlacement (Minecraft 1.20.1): where a structure set may start.
package net.minecraft.world.level.levelgen.structure.placement;

public abstract class StructurePlacement {
    private final int salt;

    protected StructurePlacement(int salt) {
        this.salt = salt;
    }

    /** salt (protected in vanilla, opened by the mod's access transformer) */
    public int m_227075_() {
        return salt;
    }

    /** isStructureChunk */
    public boolean isStructureChunk(long seed, int chunkX, int chunkZ) {
        return isPlacementChunk(seed, chunkX, chunkZ);
    }

    protected abstract boolean isPlacementChunk(long seed, int chunkX, int chunkZ);
}
