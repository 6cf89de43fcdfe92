// Stand-in for net.minecraft.client.gui.components.AbstractWidget (Minecraft 1.20.1): a rectangular GUI element with position, size, label, hover, focus and mouse handling.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener, LayoutElement, NarratableEntry {
    /** width */
    protected int f_93618_;
    /** height */
    protected int f_93619_;
    /** isHovered (set by render) */
    protected boolean f_93622_;
    /** active */
    public boolean f_93623_ = true;
    /** visible */
    public boolean f_93624_ = true;
    private int x;
    private int y;
    private Component message;
    private boolean focused;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        f_93622_ = mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
        m_87963_(gfx, mouseX, mouseY, partialTick);
        // The tooltip text is recorded at once on hover, whereas the 1.20.1 widget passes its
        // tooltip to the current screen to be drawn later in that frame.
        if (f_93622_ && tooltip != null) GuiGraphics.record(tooltip.message().getString());
    }

    /** renderWidget */
    protected abstract void m_87963_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick);

    /** updateWidgetNarration */
    protected abstract void m_168797_(NarrationElementOutput output);

    /** defaultButtonNarrationText */
    protected void m_168802_(NarrationElementOutput output) {
        output.add("title", message);
    }

    /** onClick */
    public void m_5716_(double mouseX, double mouseY) {}

    /** onRelease */
    public void m_7691_(double mouseX, double mouseY) {}

    /** onDrag */
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {}

    /** isValidClickButton */
    protected boolean m_7972_(int button) {
        return button == 0;
    }

    /** clicked */
    protected boolean m_93680_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && within(mouseX, mouseY);
    }

    private boolean within(double mx, double my) {
        return mx >= x && my >= y && mx < x + f_93618_ && my < y + f_93619_;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (f_93623_ && f_93624_ && m_7972_(button) && m_93680_(mouseX, mouseY)) {
            m_7435_(null);
            m_5716_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (m_7972_(button)) {
            m_7691_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (m_7972_(button)) {
            m_7212_(mouseX, mouseY, dragX, dragY);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && within(mouseX, mouseY);
    }

    /** playDownSound: no sound in the stand-in. */
    public void m_7435_(SoundManager sounds) {}

    /** getMessage */
    public Component m_6035_() {
        return message;
    }

    /** setMessage */
    public void m_93666_(Component message) {
        this.message = message;
    }

    /** setTooltip */
    public void m_257544_(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    /** isHovered */
    public boolean m_274382_() {
        return f_93622_;
    }

    /** isHoveredOrFocused */
    public boolean m_198029_() {
        return f_93622_ || focused;
    }

    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean m_93696_() {
        return focused;
    }

    @Override
    public int m_252754_() {
        return x;
    }

    @Override
    public int m_252907_() {
        return y;
    }

    @Override
    public int m_5711_() {
        return f_93618_;
    }

    @Override
    public int m_93694_() {
        return f_93619_;
    }
}
