// Stand-in for net.minecraft.client.gui.components.AbstractButton (Minecraft 1.20.1): a widget pressed by a left click or Enter/Space; draws its label as text.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** onPress */
    public abstract void m_5691_();

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }

    @Override
    protected void m_87963_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Unlike Minecraft, which draws the button texture and then the label, this stub draws
        // nothing and only records the label text.
        if (m_6035_() != null) GuiGraphics.record(m_6035_().getString());
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!f_93623_ || !f_93624_) return false;
        if (keyCode == 257 || keyCode == 32 || keyCode == 335) {
            m_7435_(null);
            m_5691_();
            return true;
        }
        return false;
    }
}
