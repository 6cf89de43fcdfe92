// Stand-in for net.minecraft.client.multiplayer.ClientChunkCache (Minecraft 1.20.1): the client's chunks; in this one-JVM host, the chunks the server has loaded in the same dimension (never generates).
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;

public class ClientChunkCache extends ChunkSource {
    private final ServerLevel source;

    public ClientChunkCache(ServerLevel source) {
        this.source = source;
    }

    /** getChunk: only chunks already loaded on the server, as if sent by chunk packets. */
    @Override
    public ChunkAccess m_7587_(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        // Ignores load; Minecraft's ClientChunkCache returns its empty chunk, not null, when load
        // is true.
        return source.m_7726_().m_7587_(chunkX, chunkZ, status, false);
    }
}
