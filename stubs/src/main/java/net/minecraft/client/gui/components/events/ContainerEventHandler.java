// Stand-in for net.minecraft.client.gui.components.events.ContainerEventHandler (Minecraft 1.20.1): hands input on to the child elements and keeps the focused one.
package net.minecraft.client.gui.components.events;

import java.util.List;
import java.util.Optional;

/**
 * Unlike Minecraft's interface, this stub has no focus-navigation methods, so the focused child
 * changes only through setFocused or a click.
 */
public interface ContainerEventHandler extends GuiEventListener {
    /** children */
    List<? extends GuiEventListener> m_6702_();

    /** isDragging */
    boolean m_7282_();

    /** setDragging */
    void m_7897_(boolean dragging);

    /** getFocused */
    GuiEventListener m_7222_();

    /** setFocused(child) */
    void m_7522_(GuiEventListener focused);

    /** getChildAt */
    default Optional<GuiEventListener> m_94729_(double mouseX, double mouseY) {
        for (GuiEventListener l : m_6702_()) {
            if (l.m_5953_(mouseX, mouseY)) return Optional.of(l);
        }
        return Optional.empty();
    }

    @Override
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener l : List.copyOf(m_6702_())) {
            if (l.m_6375_(mouseX, mouseY, button)) {
                m_7522_(l);
                if (button == 0) m_7897_(true);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean m_6348_(double mouseX, double mouseY, int button) {
        m_7897_(false);
        return m_94729_(mouseX, mouseY).filter(l -> l.m_6348_(mouseX, mouseY, button)).isPresent();
    }

    @Override
    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        GuiEventListener f = m_7222_();
        return f != null && m_7282_() && button == 0 && f.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    default boolean m_6050_(double mouseX, double mouseY, double delta) {
        return m_94729_(mouseX, mouseY).filter(l -> l.m_6050_(mouseX, mouseY, delta)).isPresent();
    }

    @Override
    default boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        GuiEventListener f = m_7222_();
        return f != null && f.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    default boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        GuiEventListener f = m_7222_();
        return f != null && f.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    default boolean m_5534_(char c, int modifiers) {
        GuiEventListener f = m_7222_();
        return f != null && f.m_5534_(c, modifiers);
    }
}
