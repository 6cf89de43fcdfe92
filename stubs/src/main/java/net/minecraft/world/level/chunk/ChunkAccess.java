// Stand-in for net.minecraft.world.level.chunk.ChunkAccess (Minecraft 1.20.1): a 16-wide column of blocks, biomes and structure starts.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Sections here hold one byte id per block, or a single id when the whole section is one block,
 * instead of the game's paletted containers, so stored ids are read back as 0 to 255.
 */
public abstract class ChunkAccess implements BlockGetter, BiomeManager.NoiseBiomeSource {
    protected final ChunkPos chunkPos;
    private final int minY;
    private final int height;
    /** per 16-high section: the block id filling it, or -1 when data[section] holds 4096 ids */
    private final int[] uniform;
    private final byte[][] data;
    /** 4x4x4 biome cells per section */
    @SuppressWarnings("unchecked")
    private final Holder<Biome>[] biomes;
    private final Map<Structure, StructureStart> starts = new ConcurrentHashMap<>();
    private volatile ChunkStatus status = ChunkStatus.f_62314_;

    @SuppressWarnings("unchecked")
    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor height) {
        this.chunkPos = pos;
        this.minY = height.m_141937_();
        this.height = height.m_141928_();
        int sections = this.height >> 4;
        this.uniform = new int[sections];
        this.data = new byte[sections][];
        this.biomes = new Holder[sections * 64];
        Arrays.fill(uniform, Blocks.AIR.id());
    }

    /** getPos */
    public ChunkPos m_7697_() { return chunkPos; }

    @Override public int m_141937_() { return minY; }

    @Override public int m_141928_() { return height; }

    public int sectionCount() { return uniform.length; }

    /** getStatus */
    public ChunkStatus m_6415_() { return status; }

    public void setStatus(ChunkStatus status) { this.status = status; }

    /** getBlockState */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        return getBlock(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()).m_49966_();
    }

    public Block getBlock(int x, int y, int z) {
        int sy = (y - minY) >> 4;
        if (y < minY || sy >= uniform.length) return Blocks.AIR;
        int u = uniform[sy];
        if (u >= 0) return Block.byId(u);
        return Block.byId(data[sy][index(x, y, z)] & 0xFF);
    }

    /** host/generation: sets a block (x, z may be world or local coordinates) */
    public void setBlock(int x, int y, int z, Block block) {
        int sy = (y - minY) >> 4;
        if (y < minY || sy >= uniform.length) return;
        int u = uniform[sy];
        if (u == block.id()) return;
        if (u >= 0) {
            byte[] d = new byte[4096];
            Arrays.fill(d, (byte) u);
            data[sy] = d;
            uniform[sy] = -1;
        }
        data[sy][index(x, y, z)] = (byte) block.id();
    }

    /** fills whole sections [fromY, toY) that are section-aligned, or block by block otherwise */
    public void fillColumn(int x, int z, int fromY, int toY, Block block) {
        for (int y = Math.max(fromY, minY); y < Math.min(toY, minY + height); y++) setBlock(x, y, z, block);
    }

    public void fillSection(int section, Block block) {
        uniform[section] = block.id();
        data[section] = null;
    }

    /** section contents for saving: the uniform id, or -1 */
    public int sectionUniform(int section) { return uniform[section]; }

    public byte[] sectionData(int section) { return data[section]; }

    public void setSectionData(int section, byte[] ids) {
        data[section] = ids;
        uniform[section] = -1;
    }

    private static int index(int x, int y, int z) {
        return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
    }

    /** getHeight: one above the highest block the heightmap counts, or the bottom */
    public int m_5885_(Heightmap.Types type, int x, int z) {
        // Unlike the game, which keeps a heightmap per type and updates it as blocks change, the
        // height here is found by scanning the column from the top on every call.
        for (int sy = uniform.length - 1; sy >= 0; sy--) {
            if (uniform[sy] == Blocks.AIR.id()) continue;
            int base = minY + (sy << 4);
            for (int y = base + 15; y >= base; y--) {
                if (type.m_64299_().test(getBlock(x, y, z).m_49966_())) return y + 1;
            }
        }
        return minY;
    }

    /** getNoiseBiome at quart coordinates (x, z of any chunk are taken modulo 4 cells) */
    @Override
    public Holder<Biome> m_203495_(int quartX, int quartY, int quartZ) {
        int qy = Math.max(0, Math.min((height >> 2) - 1, quartY - (minY >> 2)));
        Holder<Biome> b = biomes[(qy << 4) | ((quartZ & 3) << 2) | (quartX & 3)];
        return b != null ? b : biomes[(quartZ & 3) << 2 | (quartX & 3)];
    }

    public void setBiome(int quartX, int quartY, int quartZ, Holder<Biome> biome) {
        int qy = quartY - (minY >> 2);
        if (qy < 0 || qy >= height >> 2) return;
        biomes[(qy << 4) | ((quartZ & 3) << 2) | (quartX & 3)] = biome;
    }

    /** getAllStarts */
    public Map<Structure, StructureStart> m_6633_() { return Collections.unmodifiableMap(starts); }

    /** setStartForStructure */
    public void setStartForStructure(Structure structure, StructureStart start) { starts.put(structure, start); }

    @Override
    public String toString() {
        return getClass().getSimpleName() + chunkPos + " " + status;
    }
}
