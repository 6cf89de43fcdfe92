// Stand-in for net.minecraft.client.renderer.texture.DynamicTexture (Minecraft 1.20.1): a texture backed by a NativeImage holding real pixels; upload is a no-op.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this(new NativeImage(width, height, useCalloc));
    }

    /** upload: nothing to send to a GPU. */
    public void m_117985_() {}

    /** getPixels */
    public NativeImage m_117991_() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
