// Stand-in for net.minecraft.world.level.levelgen.structure.BoundingBox (Minecraft 1.20.1): an integer box.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;

/**
 * No min/max ordering check, unlike vanilla.
 */
public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    /** getCenter */
    public BlockPos m_162394_() {
        return new BlockPos(minX + (maxX - minX + 1) / 2, minY + (maxY - minY + 1) / 2, minZ + (maxZ - minZ + 1) / 2);
    }
}
