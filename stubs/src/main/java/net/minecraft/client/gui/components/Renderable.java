// Stand-in for net.minecraft.client.gui.components.Renderable (Minecraft 1.20.1): something drawn each frame.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public interface Renderable {
    /** render */
    void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick);
}
