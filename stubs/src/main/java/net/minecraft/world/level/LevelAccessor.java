// Stand-in for net.minecraft.world.level.LevelAccessor (Minecraft 1.20.1): a level with its chunk source and server.
package net.minecraft.world.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.chunk.ChunkSource;

public interface LevelAccessor extends LevelReader, EntityGetter {
    /** getServer */
    MinecraftServer m_7654_();

    /** getChunkSource */
    ChunkSource m_7726_();
}
