// Stand-in for net.minecraft.world.phys.HitResult (Minecraft 1.20.1): what a ray-trace hit.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    /** getType */
    public abstract Type m_6662_();

    /** getLocation */
    public Vec3 m_82450_() {
        return location;
    }

    /**
     * Vanilla also has ENTITY.
     */
    public enum Type {
        MISS, BLOCK
    }
}
