// Stand-in for net.minecraft.core.BlockPos (Minecraft 1.20.1): a block position, with the mutable variant.
package net.minecraft.core;

public class BlockPos extends Vec3i {
    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** asLong: x 26 bits, z 26 bits, y 12 bits, as vanilla packs it */
    public long m_121878_() {
        return ((long) m_123341_() & 0x3FFFFFFL) << 38 | ((long) m_123343_() & 0x3FFFFFFL) << 12 | ((long) m_123342_() & 0xFFFL);
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        /** set */
        public MutableBlockPos m_122178_(int x, int y, int z) {
            setX(x);
            super.m_142448_(y);
            setZ(z);
            return this;
        }

        /** setY */
        @Override
        public MutableBlockPos m_142448_(int y) {
            super.m_142448_(y);
            return this;
        }
    }
}
