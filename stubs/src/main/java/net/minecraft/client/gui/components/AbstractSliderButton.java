// Stand-in for net.minecraft.client.gui.components.AbstractSliderButton (Minecraft 1.20.1): a slider whose value 0..1 follows clicks, drags and arrow keys.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    /** value (0..1) */
    protected double f_93577_;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    /** updateMessage */
    protected abstract void m_5695_();

    /** applyValue */
    protected abstract void m_5697_();

    private void setValue(double value) {
        double old = f_93577_;
        f_93577_ = Math.max(0.0, Math.min(1.0, value));
        if (old != f_93577_) m_5697_();
        m_5695_();
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (m_252754_() + 4)) / (double) (f_93618_ - 8));
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Arrow keys always move the value here, while the 1.20.1 class first needs Enter or Space
        // to turn on its canChangeValue flag and ignores arrows until then.
        if (keyCode == 263 || keyCode == 262) {
            float step = keyCode == 263 ? -1.0F : 1.0F;
            setValue(f_93577_ + step / (f_93618_ - 8));
            return true;
        }
        return false;
    }

    @Override
    protected void m_87963_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        if (m_6035_() != null) GuiGraphics.record(m_6035_().getString());
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.add("title", m_6035_());
    }
}
