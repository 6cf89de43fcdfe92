// Stand-in for net.minecraft.world.level.dimension.DimensionType (Minecraft 1.20.1): ceiling and height range of a dimension.
package net.minecraft.world.level.dimension;

/** f_63856_ is hasCeiling */
public record DimensionType(boolean f_63856_, int minY, int height) {
}
