// Stand-in for net.minecraft.client.gui.screens.Screen (Minecraft 1.20.1): the vanilla screen lifecycle (init on every open, widgets, focus) and input handed on to child widgets.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class Screen implements ContainerEventHandler, Renderable {
    /** title */
    protected final Component f_96539_;
    /** minecraft */
    protected Minecraft f_96541_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;
    /** font */
    protected Font f_96547_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;
    private boolean initialized;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** init(Minecraft, width, height): sets the fields and builds the widgets; a re-init clears the old widgets and focus first. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        if (initialized) {
            m_169413_();
            m_7522_(null);
        }
        m_7856_();
        initialized = true;
    }

    /** init: builds the widgets */
    protected void m_7856_() {}

    /** tick */
    public void m_86600_() {}

    /** removed: called when another screen replaces this one */
    public void m_7861_() {}

    /** onClose */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** shouldCloseOnEsc */
    public boolean m_6913_() {
        return true;
    }

    /** isPauseScreen */
    public boolean m_7043_() {
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : List.copyOf(renderables)) {
            r.m_88315_(gfx, mouseX, mouseY, partialTick);
        }
    }

    /** addRenderableWidget */
    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    /** clearWidgets */
    protected void m_169413_() {
        renderables.clear();
        children.clear();
    }

    @Override
    public List<? extends GuiEventListener> m_6702_() {
        return children;
    }

    @Override
    public boolean m_7282_() {
        return dragging;
    }

    @Override
    public void m_7897_(boolean dragging) {
        this.dragging = dragging;
    }

    @Override
    public GuiEventListener m_7222_() {
        return focused;
    }

    @Override
    public void m_7522_(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.m_93692_(false);
        if (listener != null) listener.m_93692_(true);
        focused = listener;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        // Keys that Escape and the focused child do not take end here, whereas the 1.20.1 Screen
        // then uses Tab and the arrow keys to move focus between its children.
        return ContainerEventHandler.super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_93692_(boolean focused) {}

    @Override
    public boolean m_93696_() {
        return false;
    }
}
