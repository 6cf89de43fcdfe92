// Stand-in for net.minecraft.world.level.biome.BiomeSource (Minecraft 1.20.1): which biome the generator puts where.
package net.minecraft.world.level.biome;

import java.util.Set;
import net.minecraft.core.Holder;

public abstract class BiomeSource {
    /** getNoiseBiome at quart coordinates, from the climate sampler */
    public abstract Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler);

    /** whether the biome at a column can change with height */
    public boolean dependsOnY() {
        return true;
    }

    /** possibleBiomes */
    public abstract Set<Holder<Biome>> m_207840_();
}
