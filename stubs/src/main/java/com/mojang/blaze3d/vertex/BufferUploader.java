// Stand-in for com.mojang.blaze3d.vertex.BufferUploader (Minecraft 1.20.1): drawing a finished batch is a no-op.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    /** drawWithShader */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {}
}
