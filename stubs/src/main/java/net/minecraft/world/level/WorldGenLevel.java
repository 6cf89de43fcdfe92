// Stand-in for net.minecraft.world.level.WorldGenLevel (Minecraft 1.20.1): the level handed to world generation steps.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    /** getSeed */
    long m_7328_();
}
