/*
 * Maps a sprite index to a cell in a grid texture and draws that cell, with an optional soft dark
 * shadow drawn first. Cells are numbered left to right, then top to bottom, and the column count
 * comes from the sheet and sprite widths. The public draw methods differ only in how they choose
 * the index: at random, from a seed, or clamped from the caller's value. All of them share the
 * same cell math and blit call. Drawing the shadow changes the global shader color and sets it
 * back to white afterwards.
 */
package com.obdenix.serverworldmap_k.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class TextureSheet {
    private final ResourceLocation textureLocation;
    private final int spriteWidth;
    private final int spriteHeight;
    private final int sheetWidth;
    private final int sheetHeight;
    private final int columns;
    private final int totalSprites;

    private final Random random = new Random();

    public TextureSheet(ResourceLocation textureLocation, int spriteWidth, int spriteHeight, int sheetWidth, int sheetHeight, int totalSprites) {
        this.textureLocation = textureLocation;
        this.spriteWidth = spriteWidth;
        this.spriteHeight = spriteHeight;
        this.sheetWidth = sheetWidth;
        this.sheetHeight = sheetHeight;
        this.totalSprites = totalSprites;
        // Max keeps at least one column when the sprite is wider than the sheet, so the modulo and
        // division in blitInternal never divide by zero.
        this.columns = Math.max(1, sheetWidth / spriteWidth);
    }

    public void blitRandom(GuiGraphics gfx, int x, int y, int displayWidth, int displayHeight, boolean applyShadow) {
        int index = random.nextInt(totalSprites);
        blitInternal(gfx, index, x, y, displayWidth, displayHeight, applyShadow);
    }

    public void blitDeterministic(GuiGraphics gfx, int x, int y, int displayWidth, int displayHeight, long seed, boolean applyShadow) {
        // Seed modulo the count lies strictly between -totalSprites and totalSprites, so abs
        // yields a valid index; e.g. seed -7 with 5 sprites gives -2, then 2.
        int index = Math.abs((int)(seed % totalSprites));
        blitInternal(gfx, index, x, y, displayWidth, displayHeight, applyShadow);
    }

    public void blitIndex(GuiGraphics gfx, int index, int x, int y, int displayWidth, int displayHeight, boolean applyShadow) {
        if (index < 0) index = 0;
        // Out-of-range values clamp to the nearest end, so -3 draws sprite 0 and any index past
        // the end draws the last sprite.
        if (index >= totalSprites) index = totalSprites - 1;
        blitInternal(gfx, index, x, y, displayWidth, displayHeight, applyShadow);
    }

    private void blitInternal(GuiGraphics gfx, int index, int x, int y, int w, int h, boolean applyShadow) {
        // Example: with 4 columns and 16-pixel sprites, index 6 is column 2, row 1, giving u = 32
        // and v = 16.
        int col = index % columns;
        int row = index / columns;

        int u = col * spriteWidth;
        int v = row * spriteHeight;

        if (applyShadow) {
            drawShadow(gfx, x, y, w, h, u, v);
        }

        gfx.m_280411_(textureLocation, x, y, w, h, (float) u, (float) v, spriteWidth, spriteHeight, sheetWidth, sheetHeight);
    }

    /**
     * Отрисовывает только тень от спрайта.
     */
    public void blitDropShadow(GuiGraphics gfx, int x, int y, int w, int h, long seed) {
        int index = Math.abs((int)(seed % totalSprites));
        int col = index % columns;
        int row = index / columns;
        int u = col * spriteWidth;
        int v = row * spriteHeight;
        drawShadow(gfx, x, y, w, h, u, v);
    }

    private void drawShadow(GuiGraphics gfx, int x, int y, int w, int h, int u, int v) {
        RenderSystem.enableBlend();

        // The shadow spreads sideways by 6% of the width and drops by 8% of the height, at least 1
        // pixel each.
        float spread = Math.max(1.0f, w * 0.06f);
        float dropY = Math.max(1.0f, h * 0.08f);

        float[][] offsets = {
                {-1,0}, {1,0}, {0,-1}, {0,1},
                {-0.7f,-0.7f}, {0.7f,-0.7f}, {-0.7f,0.7f}, {0.7f,0.7f}
        };

        RenderSystem.setShaderColor(0, 0, 0, 0.15f);
        // Eight faint copies ringed around the dropped spot soften the shadow's edge, then one
        // darker copy is drawn directly beneath.
        for (float[] offset : offsets) {
            int shadowX = (int) (x + offset[0] * spread);
            int shadowY = (int) (y + dropY + offset[1] * spread);
            gfx.m_280411_(textureLocation, shadowX, shadowY, w, h, (float) u, (float) v, spriteWidth, spriteHeight, sheetWidth, sheetHeight);
        }

        RenderSystem.setShaderColor(0, 0, 0, 0.45f);
        gfx.m_280411_(textureLocation, x, (int) (y + dropY), w, h, (float) u, (float) v, spriteWidth, spriteHeight, sheetWidth, sheetHeight);

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }
}
