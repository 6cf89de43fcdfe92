// Stand-in for net.minecraft.server.level.ServerChunkCache (Minecraft 1.20.1): a server level's chunk source.
package net.minecraft.server.level;

import java.nio.file.Path;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache extends ChunkSource {
    /** chunkMap */
    public final ChunkMap f_8325_;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState, Path regionFolder) {
        this.f_8325_ = new ChunkMap(level, generator, randomState, regionFolder);
    }

    /** getChunk: generates (or reads from the region files) when load is set; every chunk the stand-in holds is full */
    @Override
    public ChunkAccess m_7587_(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return load ? f_8325_.getOrLoad(chunkX, chunkZ) : f_8325_.getLoaded(chunkX, chunkZ);
    }

    /** getGenerator */
    public ChunkGenerator m_8481_() {
        return f_8325_.generator();
    }

    /** save: writes the unsaved chunks to the region files */
    public void m_8419_(boolean flush) {
        f_8325_.saveAll();
    }
}
