// Stand-in for net.minecraft.world.level.chunk.ProtoChunk (Minecraft 1.20.1): a chunk read from storage, not held by a level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;

public class ProtoChunk extends ChunkAccess {
    public ProtoChunk(ChunkPos pos, LevelHeightAccessor height) {
        super(pos, height);
    }
}
