// Stand-in for com.mojang.blaze3d.vertex.VertexFormat (Minecraft 1.20.1): a named vertex layout (no GPU use).
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        QUADS
    }
}
