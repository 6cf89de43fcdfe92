// Stand-in for com.mojang.blaze3d.platform.NativeImage (Minecraft 1.20.1): an image holding real pixels (ABGR ints) in memory.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public NativeImage(int width, int height) {
        this(width, height, true);
    }

    /** setPixelRGBA: stores the packed ABGR value. */
    public void m_84988_(int x, int y, int abgr) {
        check(x, y);
        pixels[x + y * width] = abgr;
    }

    /** getPixelRGBA: the packed ABGR value. */
    public int m_84985_(int x, int y) {
        check(x, y);
        return pixels[x + y * width];
    }

    private void check(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
    }

    @Override
    public void close() {
        pixels = null;
    }
}
