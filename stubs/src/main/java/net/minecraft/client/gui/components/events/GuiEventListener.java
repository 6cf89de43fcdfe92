// Stand-in for net.minecraft.client.gui.components.events.GuiEventListener (Minecraft 1.20.1): input callbacks of a GUI element (unhandled by default).
package net.minecraft.client.gui.components.events;

/**
 * Unlike Minecraft's interface, this stub has no focus-path, tab-order or screen-rectangle
 * members.
 */
public interface GuiEventListener {
    /** mouseMoved */
    default void m_94757_(double mouseX, double mouseY) {}

    /** mouseClicked */
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }

    /** mouseReleased */
    default boolean m_6348_(double mouseX, double mouseY, int button) {
        return false;
    }

    /** mouseDragged */
    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    /** mouseScrolled */
    default boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    /** keyPressed */
    default boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /** keyReleased */
    default boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /** charTyped */
    default boolean m_5534_(char c, int modifiers) {
        return false;
    }

    /** isMouseOver */
    default boolean m_5953_(double mouseX, double mouseY) {
        return false;
    }

    /** setFocused */
    void m_93692_(boolean focused);

    /** isFocused */
    boolean m_93696_();
}
