// Stand-in for com.mojang.blaze3d.systems.RenderSystem (Minecraft 1.20.1): GL state calls, all no-ops (nothing is drawn).
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private RenderSystem() {}

    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void enableCull() {}

    public static void disableCull() {}

    public static void enableDepthTest() {}

    public static void disableDepthTest() {}

    /**
     * The supplier is ignored; Minecraft's setShader calls it and stores the shader.
     */
    public static void setShader(Supplier<ShaderInstance> shader) {}

    public static void setShaderColor(float r, float g, float b, float a) {}

    public static void setShaderTexture(int unit, ResourceLocation texture) {}
}
