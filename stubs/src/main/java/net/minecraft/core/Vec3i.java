// Stand-in for net.minecraft.core.Vec3i (Minecraft 1.20.1): an integer x/y/z value.
package net.minecraft.core;

/**
 * Unlike Minecraft's Vec3i, this stub does not implement Comparable, so positions have no natural
 * ordering.
 */
public class Vec3i {
    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getX */
    public int m_123341_() { return x; }
    /** getY */
    public int m_123342_() { return y; }
    /** getZ */
    public int m_123343_() { return z; }

    protected Vec3i setX(int x) { this.x = x; return this; }
    /** setY */
    protected Vec3i m_142448_(int y) { this.y = y; return this; }
    protected Vec3i setZ(int z) { this.z = z; return this; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3i v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
