// Stand-in for net.minecraft.world.level.levelgen.RandomState (Minecraft 1.20.1): the seeded noise of one world.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public final class RandomState {
    private final Climate.Sampler sampler;

    public RandomState(long seed) {
        this.sampler = new Climate.Sampler(seed);
    }

    /** sampler */
    public Climate.Sampler m_224579_() {
        return sampler;
    }
}
