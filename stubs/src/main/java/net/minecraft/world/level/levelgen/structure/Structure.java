// Stand-in for net.minecraft.world.level.levelgen.structure.Structure (Minecraft 1.20.1): a structure type with its biomes and placement point.
package net.minecraft.world.level.levelgen.structure;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class Structure {
    private final HolderSet<Biome> biomes;

    protected Structure(HolderSet<Biome> biomes) {
        this.biomes = biomes;
    }

    /** biomes */
    public HolderSet<Biome> m_226559_() {
        return biomes;
    }

    /** findValidGenerationPoint: the generation point, if the biome there is one of this structure's */
    public Optional<GenerationStub> m_262864_(GenerationContext context) {
        Optional<GenerationStub> stub = m_214086_(context);
        if (stub.isPresent()) {
            BlockPos p = stub.get().position();
            Holder<Biome> biome = context.f_226622_().m_62218_().m_203407_(p.m_123341_() >> 2, p.m_123342_() >> 2, p.m_123343_() >> 2, context.f_226624_().m_224579_());
            if (!context.validBiome().test(biome)) return Optional.empty();
        }
        return stub;
    }

    /** findGenerationPoint */
    protected abstract Optional<GenerationStub> m_214086_(GenerationContext context);

    /** generate: a start in the context's chunk, or null */
    public StructureStart generate(GenerationContext context) {
        return m_262864_(context).map(stub -> new StructureStart(this, context.f_226628_(), stub.box())).orElse(null);
    }

    /** chunkGenerator f_226622_, randomState f_226624_, chunkPos f_226628_ */
    public record GenerationContext(ChunkGenerator f_226622_, RandomState f_226624_, long seed, ChunkPos f_226628_,
                                    LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
    }

    public record GenerationStub(BlockPos position, BoundingBox box) {
    }
}
