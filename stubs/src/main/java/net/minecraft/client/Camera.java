// Stand-in for net.minecraft.client.Camera (Minecraft 1.20.1): position and rotation of the view, set by the host.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private float xRot;
    private float yRot;

    /** Host extra: places the camera at pos looking with the given yaw (yRot) and pitch (xRot), in degrees. */
    public void setupHost(Vec3 pos, float yRot, float xRot) {
        this.position = pos;
        this.yRot = yRot;
        this.xRot = xRot;
        float deg = (float) Math.PI / 180F;
        rotation.rotationYXZ(-yRot * deg, xRot * deg, 0.0F);
        forwards.set(0.0F, 0.0F, 1.0F).rotate(rotation);
    }

    /** getPosition */
    public Vec3 m_90583_() {
        return position;
    }

    /** getLookVector */
    public Vector3f m_253058_() {
        return forwards;
    }

    /** rotation */
    public Quaternionf m_253121_() {
        return rotation;
    }
}
