// Stand-in for net.minecraft.world.level.chunk.ChunkSource (Minecraft 1.20.1): where a level gets its chunks.
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {
    /** getChunk(x, z, status, load): null when not loaded and load is false */
    public abstract ChunkAccess m_7587_(int chunkX, int chunkZ, ChunkStatus status, boolean load);

    /** getChunkNow: a loaded full chunk, without loading */
    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        ChunkAccess c = m_7587_(chunkX, chunkZ, ChunkStatus.f_62326_, false);
        return c instanceof LevelChunk lc ? lc : null;
    }

    /** hasChunk: loaded? */
    public boolean m_5563_(int chunkX, int chunkZ) {
        return m_7587_(chunkX, chunkZ, ChunkStatus.f_62326_, false) != null;
    }
}
