// Stand-in for net.minecraft.world.level.biome.BiomeManager (Minecraft 1.20.1): only its NoiseBiomeSource interface.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public class BiomeManager {
    public interface NoiseBiomeSource {
        /** getNoiseBiome at quart (4-block) coordinates */
        Holder<Biome> m_203495_(int quartX, int quartY, int quartZ);
    }
}
