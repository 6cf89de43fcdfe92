// Stand-in for net.minecraft.client.gui.layouts.LayoutElement (Minecraft 1.20.1): position and size of a GUI element.
package net.minecraft.client.gui.layouts;

public interface LayoutElement {
    /** getX */
    int m_252754_();

    /** getY */
    int m_252907_();

    /** getWidth */
    int m_5711_();

    /** getHeight */
    int m_93694_();
}
