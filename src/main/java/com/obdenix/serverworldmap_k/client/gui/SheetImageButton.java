/*
 * Draws one sprite from a TextureSheet as a button that shrinks and darkens while m_274382_ is
 * true and runs the stored Runnable from the overridden m_5691_. The render method eases
 * currentScale and currentColor toward their targets and keeps them between frames, so the
 * animation's speed depends on how often it is called.
 */
package com.obdenix.serverworldmap_k.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

@OnlyIn(Dist.CLIENT)
public class SheetImageButton extends AbstractButton {
    private final TextureSheet sheet;
    private final int iconIndex;
    private final Runnable onPress;

    // Переменные для хранения текущего состояния анимации
    private float currentScale = 1.0F;
    /**
     * Used as the red, green and blue parts of the shader color alike, so 1.0 leaves the sprite
     * untinted and 0.7 dims it to grey.
     */
    private float currentColor = 1.0F;

    public SheetImageButton(int x, int y, int width, int height, TextureSheet sheet, int iconIndex, Component tooltipMessage, Runnable onPress) {
        super(x, y, width, height, tooltipMessage);
        this.sheet = sheet;
        this.iconIndex = iconIndex;
        this.onPress = onPress;
    }

    @Override
    public void m_5691_() {
        this.onPress.run();
    }

    @Override
    public void m_87963_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Задаем целевые значения (куда мы стремимся)
        float targetScale = this.m_274382_() ? 0.85F : 1.0F;
        float targetColor = this.m_274382_() ? 0.7F : 1.0F; // Оттенок серого при наведении

        // Плавно тянем текущее значение к целевому (Lerp)
        // 0.25F означает, что за кадр мы проходим 25% расстояния до цели
        this.currentScale += (targetScale - this.currentScale) * 0.25F;
        this.currentColor += (targetColor - this.currentColor) * 0.25F;

        gfx.m_280168_().m_85836_();
        int centerX = this.m_252754_() + this.f_93618_ / 2;
        int centerY = this.m_252907_() + this.f_93619_ / 2;
        // Moving to the button's center before scaling makes the sprite shrink about its middle
        // rather than toward its top-left corner, which is why the draw offsets below are half
        // sizes.
        gfx.m_280168_().m_252880_(centerX, centerY, 0);
        gfx.m_280168_().m_85841_(currentScale, currentScale, 1.0F); // Используем плавный currentScale
        RenderSystem.setShaderColor(currentColor, currentColor, currentColor, 1.0F);
        RenderSystem.enableBlend();

        int drawX = -this.f_93618_ / 2;
        int drawY = -this.f_93619_ / 2;

        sheet.blitIndex(gfx, iconIndex, drawX, drawY, this.f_93618_, this.f_93619_, false);

        // Resets the tint to white so it does not carry over to later drawing, before the pushed
        // pose is popped.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        gfx.m_280168_().m_85849_();
    }

    @Override
    protected void m_168797_(@NotNull NarrationElementOutput narrationElementOutput) {
        this.m_168802_(narrationElementOutput);
    }
}
