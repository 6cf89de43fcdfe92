// Stand-in for net.minecraft.core.Direction (Minecraft 1.20.1): the six block faces.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    public final int dx;
    public final int dy;
    public final int dz;

    Direction(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    /** get3DDataValue */
    public int m_122411_() {
        return ordinal();
    }

    /** the face a step (dx, dy, dz) enters a block through */
    public static Direction entered(int dx, int dy, int dz) {
        if (dx != 0) return dx > 0 ? WEST : EAST;
        if (dy != 0) return dy > 0 ? DOWN : UP;
        return dz > 0 ? NORTH : SOUTH;
    }
}
