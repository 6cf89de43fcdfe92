// Stand-in for net.minecraft.world.level.biome.BiomeSpecialEffects (Minecraft 1.20.1): a biome's water, grass and foliage colours.
package net.minecraft.world.level.biome;

import java.util.Optional;

/**
 * Holds only water, grass and foliage colours; vanilla also has fog, sky, sounds.
 */
public class BiomeSpecialEffects {
    private final int waterColor;
    private final Optional<Integer> grassColorOverride;
    private final Optional<Integer> foliageColorOverride;

    public BiomeSpecialEffects(int waterColor, Integer grassColorOverride, Integer foliageColorOverride) {
        this.waterColor = waterColor;
        this.grassColorOverride = Optional.ofNullable(grassColorOverride);
        this.foliageColorOverride = Optional.ofNullable(foliageColorOverride);
    }

    /** getWaterColor */
    public int m_47972_() { return waterColor; }

    /** getFoliageColorOverride */
    public Optional<Integer> m_47981_() { return foliageColorOverride; }

    /** getGrassColorOverride */
    public Optional<Integer> m_47984_() { return grassColorOverride; }
}
