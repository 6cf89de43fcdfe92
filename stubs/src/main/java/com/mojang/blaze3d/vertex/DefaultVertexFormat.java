// Stand-in for com.mojang.blaze3d.vertex.DefaultVertexFormat (Minecraft 1.20.1): the vertex layouts the mod names.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /** POSITION_COLOR */
    public static final VertexFormat f_85815_ = new VertexFormat("position_color");
    /** POSITION_TEX */
    public static final VertexFormat f_85817_ = new VertexFormat("position_tex");
}
