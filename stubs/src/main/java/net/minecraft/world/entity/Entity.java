// Stand-in for net.minecraft.world.entity.Entity (Minecraft 1.20.1): position, rotation, identity and level of an entity.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Nameable;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements Nameable, CommandSource {
    private final UUID uuid;
    private final String name;
    private volatile Level level;
    private volatile double x;
    private volatile double y;
    private volatile double z;
    private volatile float yRot;
    private volatile float xRot;
    private volatile boolean shiftKeyDown;

    protected Entity(Level level, UUID uuid, String name) {
        this.level = level;
        this.uuid = uuid;
        this.name = name;
    }

    /** level */
    public Level m_9236_() { return level; }

    /** host: moves the entity into another level */
    public void setLevel(Level level) { this.level = level; }

    /** getUUID */
    public UUID m_20148_() { return uuid; }

    /** getScoreboardName */
    public String m_6302_() { return name; }

    /** getName */
    @Override
    public Component m_7755_() { return Component.m_237113_(name); }

    /** getX */
    public double m_20185_() { return x; }
    /** getY */
    public double m_20186_() { return y; }
    /** getZ */
    public double m_20189_() { return z; }

    /** setPos */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getBlockY */
    public int m_146904_() { return (int) Math.floor(y); }

    /** blockPosition */
    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** chunkPosition */
    public ChunkPos m_146902_() {
        return new ChunkPos((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    /** getYRot */
    public float m_146908_() { return yRot; }
    /** setYRot */
    public void m_146922_(float yRot) { this.yRot = yRot; }
    /** getXRot */
    public float m_146909_() { return xRot; }
    /** setXRot */
    public void m_146926_(float xRot) { this.xRot = xRot; }

    /** isShiftKeyDown */
    public boolean m_6144_() { return shiftKeyDown; }
    /** setShiftKeyDown */
    public void m_20260_(boolean down) { this.shiftKeyDown = down; }

    /** getEyeHeight */
    public float m_20192_() { return 1.62F; }

    /** hasPermissions */
    public boolean m_20310_(int level) { return false; }

    /** getViewVector from the rotations, as vanilla computes it */
    public Vec3 m_20252_(float partialTick) {
        // The partial tick is ignored, so the view comes from the current rotations; vanilla
        // interpolates them by partialTick.
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    /** pick: walks the view ray from the eyes through the level's blocks */
    public HitResult m_19907_(double distance, float partialTick, boolean includeFluids) {
        Vec3 dir = m_20252_(partialTick);
        double ex = x, ey = y + m_20192_(), ez = z;
        int bx = (int) Math.floor(ex), by = (int) Math.floor(ey), bz = (int) Math.floor(ez);
        // Vanilla traces the ray exactly, block by block, and tests the starting block too. This
        // stub samples every 0.05 blocks and skips the eye's own block, so it can slip past a
        // block's edge or corner, and the hit point is a sample near the face rather than on it.
        double step = 0.05;
        for (double t = step; t <= distance; t += step) {
            double px = ex + dir.f_82479_ * t, py = ey + dir.f_82480_ * t, pz = ez + dir.f_82481_ * t;
            int nx = (int) Math.floor(px), ny = (int) Math.floor(py), nz = (int) Math.floor(pz);
            if (nx == bx && ny == by && nz == bz) continue;
            Direction face = Direction.entered(Integer.signum(nx - bx), Integer.signum(ny - by), Integer.signum(nz - bz));
            bx = nx;
            by = ny;
            bz = nz;
            BlockPos pos = new BlockPos(bx, by, bz);
            BlockState state = level.m_8055_(pos);
            boolean hit = !state.m_60812_(level, pos).m_83281_() || (includeFluids && !state.m_60819_().m_76178_());
            if (hit) return new BlockHitResult(new Vec3(px, py, pz), face, pos, false);
        }
        Vec3 end = new Vec3(ex + dir.f_82479_ * distance, ey + dir.f_82480_ * distance, ez + dir.f_82481_ * distance);
        // A miss here always faces up, while vanilla uses the face nearest the ray direction.
        return BlockHitResult.m_82426_(end, Direction.UP, new BlockPos((int) Math.floor(end.f_82479_), (int) Math.floor(end.f_82480_), (int) Math.floor(end.f_82481_)));
    }

    /** sendSystemMessage */
    public void m_213846_(Component message) {
    }

    /** acceptsSuccess */
    public boolean m_6999_() { return true; }

    /** acceptsFailure */
    public boolean m_7028_() { return true; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + name + "' " + x + ", " + y + ", " + z + "]";
    }
}
