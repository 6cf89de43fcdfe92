// Stand-in for net.minecraft.world.level.chunk.LevelChunk (Minecraft 1.20.1): a fully generated chunk held by a level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
    }
}
