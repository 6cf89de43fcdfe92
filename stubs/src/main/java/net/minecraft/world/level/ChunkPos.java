// Stand-in for net.minecraft.world.level.ChunkPos (Minecraft 1.20.1): a chunk coordinate pair.
package net.minecraft.world.level;

public class ChunkPos {
    /** x */
    public final int f_45578_;
    /** z */
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    /** asLong(x, z) */
    public static long m_45589_(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    /** getX(packed) */
    public static int m_45592_(long packed) {
        return (int) (packed & 0xFFFFFFFFL);
    }

    /** getZ(packed) */
    public static int m_45602_(long packed) {
        return (int) (packed >>> 32 & 0xFFFFFFFFL);
    }

    /** toLong */
    public long m_45588_() {
        return m_45589_(f_45578_, f_45579_);
    }

    /** getMinBlockX */
    public int m_45604_() { return f_45578_ << 4; }
    /** getMinBlockZ */
    public int m_45605_() { return f_45579_ << 4; }
    /** getMiddleBlockX */
    public int m_151390_() { return (f_45578_ << 4) + 7; }
    /** getMiddleBlockZ */
    public int m_151393_() { return (f_45579_ << 4) + 7; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos p && p.f_45578_ == f_45578_ && p.f_45579_ == f_45579_;
    }

    @Override
    public int hashCode() {
        return 1664525 * f_45578_ + 1013904223 ^ 1664525 * (f_45579_ ^ -559038737) + 1013904223;
    }

    @Override
    public String toString() {
        return "[" + f_45578_ + ", " + f_45579_ + "]";
    }
}
