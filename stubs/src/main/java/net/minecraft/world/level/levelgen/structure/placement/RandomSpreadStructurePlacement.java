// Stand-in for net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement (Minecraft 1.20.1): one start per spacing x spacing chunk cell.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Random;
import net.minecraft.world.level.ChunkPos;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;

    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
        super(salt);
        this.spacing = spacing;
        this.separation = separation;
    }

    /** spacing */
    public int m_205003_() {
        return spacing;
    }

    /** separation */
    public int m_205004_() {
        return separation;
    }

    /** getPotentialStructureChunk: the cell of the chunk, offset by a random in [0, spacing - separation) from (seed, cell, salt) */
    public ChunkPos m_227008_(long seed, int chunkX, int chunkZ) {
        int sp = m_205003_();
        int sep = m_205004_();
        int cellX = Math.floorDiv(chunkX, sp);
        int cellZ = Math.floorDiv(chunkZ, sp);
        Random random = new Random(cellX * 341873128712L + cellZ * 132897987541L + seed + m_227075_());
        int range = Math.max(1, sp - sep);
        int offX = random.nextInt(range);
        int offZ = random.nextInt(range);
        return new ChunkPos(cellX * sp + offX, cellZ * sp + offZ);
    }

    @Override
    protected boolean isPlacementChunk(long seed, int chunkX, int chunkZ) {
        ChunkPos p = m_227008_(seed, chunkX, chunkZ);
        return p.f_45578_ == chunkX && p.f_45579_ == chunkZ;
    }
}
