// Stand-in for net.minecraft.client.multiplayer.ClientLevel (Minecraft 1.20.1): the client's copy of a dimension; in this one-JVM host it reads blocks, biomes and players through the server's level of the same dimension instead of chunk packets.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public class ClientLevel extends Level {
    private final ServerLevel source;
    private final ClientChunkCache chunkSource;

    /** Host constructor: the client level of source's dimension. */
    public ClientLevel(ServerLevel source) {
        super(source.m_46472_(), source.m_6042_(), source.m_9598_(), true);
        this.source = source;
        this.chunkSource = new ClientChunkCache(source);
    }

    /** Host extra: the server level standing in for the chunk packets. */
    public ServerLevel sourceHost() {
        return source;
    }

    /** getChunkSource */
    @Override
    public ClientChunkCache m_7726_() {
        return chunkSource;
    }

    /** players */
    @Override
    public List<? extends Player> m_6907_() {
        return source.m_6907_();
    }

    /** getNoiseBiome */
    @Override
    public Holder<Biome> m_203495_(int quartX, int quartY, int quartZ) {
        return source.m_203495_(quartX, quartY, quartZ);
    }
}
