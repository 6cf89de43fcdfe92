// Stand-in for net.minecraft.world.level.Level (Minecraft 1.20.1): a dimension's world, shared by ServerLevel and ClientLevel.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;

public abstract class Level implements LevelAccessor {
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
    /** NETHER */
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.fromNamespaceAndPath("minecraft", "the_nether"));
    /** END */
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.fromNamespaceAndPath("minecraft", "the_end"));

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    private final boolean isClientSide;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() { return dimension; }

    @Override public DimensionType m_6042_() { return dimensionType; }

    @Override public RegistryAccess m_9598_() { return registryAccess; }

    @Override public boolean m_5776_() { return isClientSide; }

    @Override public int m_141937_() { return dimensionType.minY(); }

    @Override public int m_141928_() { return dimensionType.height(); }

    @Override public MinecraftServer m_7654_() { return null; }

    /** getChunk through the chunk source */
    @Override
    public ChunkAccess m_6522_(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return m_7726_().m_7587_(chunkX, chunkZ, status, load);
    }

    /** getBlockState: air where no chunk is loaded */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        // This passes load=false, so an unloaded chunk reads as plain air. Vanilla loads or
        // generates the chunk here and gives void air outside the build height, which this stub
        // does not check.
        ChunkAccess chunk = m_6522_(pos.m_123341_() >> 4, pos.m_123343_() >> 4, ChunkStatus.f_62326_, false);
        return chunk == null ? Blocks.AIR.m_49966_() : chunk.m_8055_(pos);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.m_135782_() + "]";
    }
}
