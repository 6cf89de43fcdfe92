// Stand-in for com.mojang.blaze3d.vertex.BufferBuilder (Minecraft 1.20.1): collects and counts vertices; nothing is uploaded.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private int vertices;
    private VertexFormat.Mode mode;
    private VertexFormat format;

    /**
     * The capacity is ignored in this stub, while Minecraft's BufferBuilder allocates a buffer of
     * that size.
     */
    public BufferBuilder(int capacity) {}

    /** begin */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        this.building = true;
        this.mode = mode;
        this.format = format;
        this.vertices = 0;
    }

    /** end */
    public RenderedBuffer m_231175_() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return new RenderedBuffer(mode, format, vertices);
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        // The x, y, z, colour and u, v arguments are dropped in this stub, while Minecraft's
        // BufferBuilder writes them into its buffer; only m_5752_ is counted.
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public void m_5752_() {
        vertices++;
    }

    public static class RenderedBuffer {
        public final VertexFormat.Mode mode;
        public final VertexFormat format;
        public final int vertexCount;

        RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
            this.mode = mode;
            this.format = format;
            this.vertexCount = vertexCount;
        }
    }
}
