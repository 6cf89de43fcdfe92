// Stand-in for net.minecraft.world.level.dimension.LevelStem (Minecraft 1.20.1): a dimension's type and chunk generator.
package net.minecraft.world.level.dimension;

import net.minecraft.world.level.chunk.ChunkGenerator;

/** f_63976_ is generator */
public record LevelStem(DimensionType type, ChunkGenerator f_63976_) {
}
