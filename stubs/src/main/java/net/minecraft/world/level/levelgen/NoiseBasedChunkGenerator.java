// Stand-in for net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator (Minecraft 1.20.1): the plain seeded terrain of the three dimensions.
package net.minecraft.world.level.levelgen;

import java.util.Random;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource.Preset;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    public static final int NETHER_ROOF = 127;
    private static final int LAVA_LEVEL = 31;

    private final Preset preset;

    public NoiseBasedChunkGenerator(MultiNoiseBiomeSource biomeSource) {
        super(biomeSource);
        this.preset = biomeSource.preset();
    }

    @Override
    public int m_6337_() {
        return switch (preset) {
            case OVERWORLD -> 63;
            case NETHER -> 32;
            case END -> 0;
        };
    }

    /** overworld top block y, nether floor top y, end island top y (or -1 where the end has no island) */
    private int surface(Climate.Sampler s, int x, int z) {
        // Heights come from closed-form formulas over the sampler, so each column has one surface
        // and no caves, aquifers or carvers, unlike Minecraft's density-function terrain.
        switch (preset) {
            case NETHER:
                return 40 + (int) Math.floor(s.field(x, z, 80, 8) * 12);
            case END: {
                double d = Math.sqrt((double) x * x + (double) z * z);
                if (d < 120) return 64 - (int) (d * d / 900.0) + (int) Math.floor(s.detail(x, z) * 2);
                if (d < 800) return -1;
                double f = s.field(x, z, 96, 7);
                return f > 0.2 ? 56 + (int) ((f - 0.2) * 30) : -1;
            }
            default: {
                double c = s.continentalness(x, z);
                if (c < -0.2) return 59 - (int) ((-0.2 - c) * 45);
                if (c < -0.12) return 63 + (int) ((c + 0.2) * 30);
                return 64 + (int) ((c + 0.12) * 45 + s.detail(x, z) * 4);
            }
        }
    }

    /** bottom of an end island */
    private int islandBottom(Climate.Sampler s, int x, int z, int top) {
        double d = Math.sqrt((double) x * x + (double) z * z);
        if (d < 120) return Math.max(1, top - 8 - (int) ((120 - d) / 3));
        return Math.max(1, top - 3 - (int) ((s.field(x, z, 96, 7) - 0.2) * 40));
    }

    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        int top = surface(random.m_224579_(), x, z);
        if (preset == Preset.OVERWORLD && top < 62 && type != Heightmap.Types.OCEAN_FLOOR_WG && type != Heightmap.Types.OCEAN_FLOOR) return 63;
        return top < 0 ? level.m_141937_() : top + 1;
    }

    @Override
    public void fillFromNoise(ChunkAccess chunk, RandomState random) {
        Climate.Sampler s = random.m_224579_();
        ChunkPos pos = chunk.m_7697_();
        int[] tops = new int[256];
        int minTop = Integer.MAX_VALUE;
        for (int i = 0; i < 256; i++) {
            tops[i] = surface(s, pos.m_45604_() + (i & 15), pos.m_45605_() + (i >> 4));
            minTop = Math.min(minTop, tops[i]);
        }
        int minY = chunk.m_141937_();
        if (preset != Preset.END) {
            // whole sections under every column's surface layers are plain stone / netherrack
            for (int sec = 0; sec < chunk.sectionCount(); sec++) {
                int top = minY + (sec << 4) + 15;
                if (top >= minTop - 5) break;
                chunk.fillSection(sec, preset == Preset.NETHER ? Blocks.NETHERRACK : (top < 0 ? Blocks.DEEPSLATE : Blocks.STONE));
            }
        }
        for (int i = 0; i < 256; i++) {
            int lx = i & 15, lz = i >> 4;
            int x = pos.m_45604_() + lx, z = pos.m_45605_() + lz;
            int top = tops[i];
            String biome = biomeAt(chunk, x, Math.max(top, 0), z);
            switch (preset) {
                case NETHER -> netherColumn(chunk, s, x, z, top, biome);
                case END -> {
                    if (top >= 0) chunk.fillColumn(x, z, islandBottom(s, x, z, top), top + 1, Blocks.END_STONE);
                }
                default -> overworldColumn(chunk, x, z, top, biome, minY);
            }
        }
    }

    private static String biomeAt(ChunkAccess chunk, int x, int y, int z) {
        Holder<Biome> b = chunk.m_203495_(x >> 2, y >> 2, z >> 2);
        return b == null ? "" : b.m_203543_().map(k -> k.m_135782_().m_135815_()).orElse("");
    }

    private void overworldColumn(ChunkAccess chunk, int x, int z, int top, String biome, int minY) {
        // Bedrock is one layer at the bottom here; Minecraft spreads a ragged bedrock floor over
        // several layers.
        chunk.setBlock(x, minY, z, Blocks.BEDROCK);
        for (int y = minY + 1; y <= top - 4; y++) {
            if (chunk.getBlock(x, y, z) == Blocks.AIR) chunk.setBlock(x, y, z, y < 0 ? Blocks.DEEPSLATE : Blocks.STONE);
        }
        boolean underwater = top < 62;
        Block surface, filler;
        switch (biome) {
            case "desert" -> { surface = Blocks.SAND; filler = Blocks.SANDSTONE; }
            case "beach" -> { surface = Blocks.SAND; filler = Blocks.SAND; }
            case "warm_ocean" -> { surface = Blocks.SAND; filler = Blocks.SAND; }
            case "ocean", "frozen_ocean" -> { surface = Blocks.GRAVEL; filler = Blocks.GRAVEL; }
            default -> { surface = underwater ? Blocks.DIRT : Blocks.GRASS_BLOCK; filler = Blocks.DIRT; }
        }
        chunk.fillColumn(x, z, top - 3, top, filler);
        chunk.setBlock(x, top, z, surface);
        if (underwater) {
            chunk.fillColumn(x, z, top + 1, 63, Blocks.WATER);
            if (biome.equals("frozen_ocean")) chunk.setBlock(x, 62, z, Blocks.ICE);
        }
    }

    private void netherColumn(ChunkAccess chunk, Climate.Sampler s, int x, int z, int floor, String biome) {
        int roof = 96 + (int) Math.floor(s.field(x, z, 64, 9) * 14);
        // Bedrock sits only at y 0 and y 127 here; Minecraft makes the nether's floor and roof
        // bedrock ragged over the layers nearest each.
        chunk.setBlock(x, 0, z, Blocks.BEDROCK);
        for (int y = 1; y <= floor; y++) {
            if (chunk.getBlock(x, y, z) == Blocks.AIR) chunk.setBlock(x, y, z, Blocks.NETHERRACK);
        }
        Block top = switch (biome) {
            case "crimson_forest" -> Blocks.CRIMSON_NYLIUM;
            case "warped_forest" -> Blocks.WARPED_NYLIUM;
            case "soul_sand_valley" -> Blocks.SOUL_SAND;
            case "basalt_deltas" -> Blocks.BASALT;
            default -> Blocks.NETHERRACK;
        };
        chunk.setBlock(x, floor, z, top);
        chunk.fillColumn(x, z, floor + 1, LAVA_LEVEL + 1, Blocks.LAVA);
        chunk.fillColumn(x, z, roof, NETHER_ROOF, Blocks.NETHERRACK);
        chunk.setBlock(x, NETHER_ROOF, z, Blocks.BEDROCK);
    }

    /** trees in forests (a few in plains), snow on cold ground, and a floor for every structure started here */
    @Override
    protected void decorate(WorldGenLevel level, ChunkAccess chunk) {
        ChunkPos pos = chunk.m_7697_();
        Random r = new Random(level.m_7328_() ^ pos.m_45588_() * 0x5DEECE66DL);
        if (preset == Preset.OVERWORLD) {
            for (int i = 0; i < 256; i++) {
                int x = pos.m_45604_() + (i & 15), z = pos.m_45605_() + (i >> 4);
                int top = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                Block ground = chunk.getBlock(x, top, z);
                String biome = biomeAt(chunk, x, top, z);
                if (ground == Blocks.GRASS_BLOCK && biome.equals("snowy_plains")) chunk.setBlock(x, top + 1, z, Blocks.f_50125_);
            }
            // The tree count depends only on the biome at the chunk centre, and trees are fixed
            // oak shapes, unlike Minecraft, which places each biome's own tree features.
            int trees = switch (biomeAt(chunk, pos.m_151390_(), 64, pos.m_151393_())) {
                case "forest" -> 6;
                case "plains" -> r.nextInt(4) == 0 ? 1 : 0;
                default -> 0;
            };
            for (int t = 0; t < trees; t++) tree(chunk, pos.m_45604_() + 2 + r.nextInt(12), pos.m_45605_() + 2 + r.nextInt(12), r);
        }
        // Each structure start in the chunk gets a 7x7 floor of one block around the chunk centre;
        // Minecraft's generator adds no such floor, as structure pieces place their own blocks.
        for (StructureStart start : chunk.m_6633_().values()) floor(chunk, start);
    }

    private static void tree(ChunkAccess chunk, int x, int z, Random r) {
        int top = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        if (chunk.getBlock(x, top, z) != Blocks.GRASS_BLOCK) return;
        int h = 4 + r.nextInt(3);
        for (int dy = h - 2; dy <= h + 1; dy++) {
            int rad = dy > h ? 1 : 2;
            for (int dx = -rad; dx <= rad; dx++) {
                for (int dz = -rad; dz <= rad; dz++) chunk.setBlock(x + dx, top + dy, z + dz, Blocks.OAK_LEAVES);
            }
        }
        chunk.fillColumn(x, z, top + 1, top + h + 1, Blocks.OAK_LOG);
    }

    private void floor(ChunkAccess chunk, StructureStart start) {
        BoundingBox box = start.m_73601_();
        if (box == null) return;
        Block material = switch (preset) {
            case NETHER -> Blocks.NETHER_BRICKS;
            case END -> Blocks.PURPUR_BLOCK;
            default -> Blocks.COBBLESTONE;
        };
        ChunkPos pos = chunk.m_7697_();
        int cx = pos.m_151390_(), cz = pos.m_151393_();
        for (int x = cx - 3; x <= cx + 3; x++) {
            for (int z = cz - 3; z <= cz + 3; z++) {
                int y = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                if (preset == Preset.NETHER) y = box.minY() - 1;
                chunk.setBlock(x, Math.max(y, box.minY()), z, material);
            }
        }
    }
}
