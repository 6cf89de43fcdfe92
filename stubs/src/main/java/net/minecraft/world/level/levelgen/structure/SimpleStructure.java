// Stand-in host structure type: a box of a fixed size on the surface (or below a ceiling) at the start chunk's middle.
package net.minecraft.world.level.levelgen.structure;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

public class SimpleStructure extends Structure {
    private final int radius;
    private final int height;

    public SimpleStructure(HolderSet<Biome> biomes, int radius, int height) {
        super(biomes);
        this.radius = radius;
        this.height = height;
    }

    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext context) {
        int x = context.f_226628_().m_151390_();
        int z = context.f_226628_().m_151393_();
        int y = context.f_226622_().m_214096_(x, z, Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(), context.f_226624_());
        BoundingBox box = new BoundingBox(x - radius, y, z - radius, x + radius, y + height, z + radius);
        return Optional.of(new GenerationStub(new BlockPos(x, y, z), box));
    }
}
