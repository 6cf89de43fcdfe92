// Stand-in for net.minecraft.world.level.material.FluidState (Minecraft 1.20.1): the fluid in a block (none, water, lava).
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState("empty");
    public static final FluidState WATER = new FluidState("water");
    public static final FluidState LAVA = new FluidState("lava");

    private final String name;

    private FluidState(String name) {
        this.name = name;
    }

    /** isEmpty */
    public boolean m_76178_() {
        return this == EMPTY;
    }

    @Override
    public String toString() {
        return "FluidState{" + name + "}";
    }
}
