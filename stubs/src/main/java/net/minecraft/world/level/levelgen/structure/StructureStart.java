// Stand-in for net.minecraft.world.level.levelgen.structure.StructureStart (Minecraft 1.20.1): a structure placed from one chunk.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.ChunkPos;

public class StructureStart {
    private final Structure structure;
    private final ChunkPos chunkPos;
    /**
     * Vanilla derives the box and validity from its pieces.
     */
    private final BoundingBox box;

    public StructureStart(Structure structure, ChunkPos chunkPos, BoundingBox box) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.box = box;
    }

    /** getBoundingBox */
    public BoundingBox m_73601_() { return box; }

    /** isValid: has pieces */
    public boolean m_73603_() { return box != null; }

    /** getChunkPos */
    public ChunkPos m_163625_() { return chunkPos; }
}
