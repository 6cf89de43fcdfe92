// Stand-in for com.mojang.blaze3d.vertex.VertexConsumer (Minecraft 1.20.1): receives vertex data; nothing is drawn.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public interface VertexConsumer {
    /** vertex (position) */
    VertexConsumer m_5483_(double x, double y, double z);

    /** color (0-255 ints) */
    VertexConsumer m_6122_(int r, int g, int b, int a);

    /** uv */
    VertexConsumer m_7421_(float u, float v);

    /** endVertex */
    void m_5752_();

    /** vertex transformed by a pose matrix */
    default VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
        Vector4f v = pose.transform(new Vector4f(x, y, z, 1.0F));
        return m_5483_(v.x(), v.y(), v.z());
    }
}
