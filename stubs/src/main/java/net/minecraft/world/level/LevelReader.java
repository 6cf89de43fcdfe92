// Stand-in for net.minecraft.world.level.LevelReader (Minecraft 1.20.1): read access to chunks, blocks and biomes.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;

public interface LevelReader extends BlockGetter, BiomeManager.NoiseBiomeSource {
    /** getChunk(x, z, status, load) */
    ChunkAccess m_6522_(int chunkX, int chunkZ, ChunkStatus status, boolean load);

    /** isClientSide */
    boolean m_5776_();

    /** dimensionType */
    DimensionType m_6042_();

    /** registryAccess */
    RegistryAccess m_9598_();

    /** getChunk(x, z): the full chunk, loaded or generated */
    default ChunkAccess m_6325_(int chunkX, int chunkZ) {
        return m_6522_(chunkX, chunkZ, ChunkStatus.f_62326_, true);
    }

    /** getNoiseBiome: from the chunk when it is there */
    @Override
    default Holder<Biome> m_203495_(int quartX, int quartY, int quartZ) {
        ChunkAccess chunk = m_6522_(quartX >> 2, quartZ >> 2, ChunkStatus.f_62317_, false);
        return chunk == null ? null : chunk.m_203495_(quartX, quartY, quartZ);
    }

    /** getBiome */
    default Holder<Biome> m_204166_(BlockPos pos) {
        return m_203495_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2);
    }
}
