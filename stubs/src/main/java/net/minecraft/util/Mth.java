// Stand-in for net.minecraft.util.Mth (Minecraft 1.20.1): small maths helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /** clamp(float) */
    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp(int) */
    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /** lerp(double) */
    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** wrapDegrees(float): into [-180, 180) */
    public static float m_14177_(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }
}
