// Stand-in for com.mojang.math.Axis (Minecraft 1.20.1): rotations about a fixed axis as real JOML quaternions.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    Axis f_252403_ = radians -> new Quaternionf().rotationZ(radians);

    /** rotation (radians) */
    Quaternionf m_252961_(float radians);

    /** rotationDegrees */
    default Quaternionf m_252977_(float degrees) {
        return m_252961_(degrees * ((float) Math.PI / 180F));
    }
}
