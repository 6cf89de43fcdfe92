// Stand-in for net.minecraft.world.level.LevelHeightAccessor (Minecraft 1.20.1): the vertical extent of a level.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    /** getHeight: number of block layers */
    int m_141928_();

    /** getMinBuildHeight */
    int m_141937_();

    /** getMaxBuildHeight (exclusive) */
    default int m_151558_() {
        return m_141937_() + m_141928_();
    }
}
