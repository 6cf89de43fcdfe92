// Stand-in for net.minecraft.server.level.ServerLevel (Minecraft 1.20.1): one dimension of the stand-in server.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final PoiManager poiManager = new PoiManager();
    private final RandomState randomState;
    private final long seed;

    /** dimensionFolder: the world folder itself, DIM-1, DIM1 or dimensions/ns/path; chunks go to its region folder */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, LevelStem stem, Path dimensionFolder, long seed) {
        super(dimension, stem.type(), server.m_206579_(), false);
        this.server = server;
        this.seed = seed;
        this.randomState = new RandomState(seed);
        this.chunkSource = new ServerChunkCache(this, stem.f_63976_(), randomState, dimensionFolder.resolve("region"));
    }

    /** getServer */
    @Override
    public MinecraftServer m_7654_() { return server; }

    /** getChunkSource */
    @Override
    public ServerChunkCache m_7726_() { return chunkSource; }

    /** getLevel */
    @Override
    public ServerLevel m_6018_() { return this; }

    /** getSeed */
    @Override
    public long m_7328_() { return seed; }

    /** getPoiManager */
    public PoiManager m_8904_() { return poiManager; }

    /** players in this level */
    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) if (p.m_9236_() == this) out.add(p);
        return out;
    }

    /** getNoiseBiome: straight from the generator's biome source (no chunk needed) */
    @Override
    public Holder<Biome> m_203495_(int quartX, int quartY, int quartZ) {
        return chunkSource.m_8481_().m_62218_().m_203407_(quartX, quartY, quartZ, randomState.m_224579_());
    }

    /** host: the y of the first free block above the terrain (or water) at x, z, as the generator makes it */
    public int surfaceHeight(int x, int z) {
        return chunkSource.m_8481_().m_214096_(x, z, Heightmap.Types.WORLD_SURFACE_WG, this, randomState);
    }

    /** host: generates chunks within radius of each player here, then saves and drops chunks far from all of them */
    public void tickChunks(int radius) {
        List<ChunkPos> centres = new ArrayList<>();
        for (ServerPlayer p : m_6907_()) {
            ChunkPos c = p.m_146902_();
            centres.add(c);
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) chunkSource.f_8325_.getOrLoad(c.f_45578_ + dx, c.f_45579_ + dz);
            }
        }
        chunkSource.f_8325_.unloadFarChunks(centres, radius + 2, server.m_129921_(), 200);
    }

    /** host: writes every unsaved chunk to the region files */
    public void saveChunks() {
        chunkSource.m_8419_(true);
    }
}
