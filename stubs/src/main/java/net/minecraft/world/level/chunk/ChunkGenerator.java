// Stand-in for net.minecraft.world.level.chunk.ChunkGenerator (Minecraft 1.20.1): biomes, terrain, structure starts and decoration of new chunks.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Unlike the game's generator, whose biome and noise stages return futures, the stages here run
 * synchronously on the calling thread, and the feature stage hands over to a subclass's decorate
 * instead of placing each biome's features.
 */
public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    /** getBiomeSource */
    public BiomeSource m_62218_() {
        return biomeSource;
    }

    /** getSeaLevel */
    public abstract int m_6337_();

    /** getBaseHeight: the surface height the terrain will have at x, z */
    public abstract int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);

    /** fills the chunk's blocks (noise and surface stages) */
    public abstract void fillFromNoise(ChunkAccess chunk, RandomState random);

    /** the feature stage's work for the stand-in terrain (trees, snow, structure floors) */
    protected abstract void decorate(WorldGenLevel level, ChunkAccess chunk);

    /** createBiomes: one biome per 4x4x4 cell from the biome source */
    public void createBiomes(ChunkAccess chunk, RandomState random) {
        ChunkPos pos = chunk.m_7697_();
        int minQy = chunk.m_141937_() >> 2;
        int maxQy = chunk.m_151558_() >> 2;
        for (int qx = 0; qx < 4; qx++) {
            for (int qz = 0; qz < 4; qz++) {
                int wqx = (pos.f_45578_ << 2) + qx, wqz = (pos.f_45579_ << 2) + qz;
                Holder<Biome> column = biomeSource.dependsOnY() ? null : biomeSource.m_203407_(wqx, 0, wqz, random.m_224579_());
                for (int qy = minQy; qy < maxQy; qy++) {
                    chunk.setBiome(wqx, qy, wqz, column != null ? column : biomeSource.m_203407_(wqx, qy, wqz, random.m_224579_()));
                }
            }
        }
    }

    /** createStructures: for every structure set of this generator whose placement picks this chunk, the first structure that finds a valid point */
    public void createStructures(RegistryAccess registries, RandomState random, long seed, ChunkAccess chunk, LevelHeightAccessor height) {
        Registry<StructureSet> sets = registries.m_175515_(Registries.f_256998_);
        ChunkPos pos = chunk.m_7697_();
        Set<Holder<Biome>> possible = biomeSource.m_207840_();
        for (StructureSet set : sets) {
            if (!canGenerateIn(set, possible)) continue;
            if (!set.f_210004_().isStructureChunk(seed, pos.f_45578_, pos.f_45579_)) continue;
            for (StructureSet.StructureSelectionEntry entry : ordered(set, seed, pos)) {
                Structure structure = entry.f_210026_().m_203334_();
                Structure.GenerationContext ctx = new Structure.GenerationContext(this, random, seed, pos, height,
                        b -> structure.m_226559_().contains(b));
                StructureStart start = structure.generate(ctx);
                if (start != null) {
                    chunk.setStartForStructure(structure, start);
                    break;
                }
            }
        }
    }

    private static boolean canGenerateIn(StructureSet set, Set<Holder<Biome>> possible) {
        for (StructureSet.StructureSelectionEntry e : set.f_210003_()) {
            for (Holder<Biome> b : e.f_210026_().m_203334_().m_226559_()) {
                if (possible.contains(b)) return true;
            }
        }
        return false;
    }

    /** the set's entries in a weighted random order for this chunk */
    private static List<StructureSet.StructureSelectionEntry> ordered(StructureSet set, long seed, ChunkPos pos) {
        List<StructureSet.StructureSelectionEntry> left = new ArrayList<>(set.f_210003_());
        List<StructureSet.StructureSelectionEntry> out = new ArrayList<>();
        // The order comes from a java.util.Random seeded from the world seed and chunk position,
        // not the game's world-gen random, so structure choices need not match the game's for the
        // same seed.
        Random r = new Random(seed ^ (pos.f_45578_ * 341873128712L + pos.f_45579_ * 132897987541L));
        while (!left.isEmpty()) {
            int total = 0;
            for (StructureSet.StructureSelectionEntry e : left) total += Math.max(1, e.weight());
            int pick = r.nextInt(total);
            for (int i = 0; i < left.size(); i++) {
                pick -= Math.max(1, left.get(i).weight());
                if (pick < 0) {
                    out.add(left.remove(i));
                    break;
                }
            }
        }
        return out;
    }

    /** applyBiomeDecoration: the feature stage, run once for every new chunk */
    public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        decorate(level, chunk);
    }
}
