// Stand-in for net.minecraft.client.gui.GuiGraphics (Minecraft 1.20.1): drawing is a no-op, but every piece of text drawn is recorded for the host.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    /** Host extra: the text drawn since the host last cleared it (formatting codes removed), in drawing order. */
    public static final List<String> DRAWN_TEXT = Collections.synchronizedList(new ArrayList<>());

    private final PoseStack pose = new PoseStack();

    /** Host extra: records one piece of drawn text. */
    public static void record(String text) {
        if (text == null) return;
        String plain = Font.strip(text);
        if (!plain.isBlank()) DRAWN_TEXT.add(plain);
    }

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {}

    /** blit (whole texture) */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {}

    /** blit (scaled sub-region) */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int texWidth, int texHeight) {}

    /** drawString(String) */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) return 0;
        record(text);
        return x + font.m_92895_(text);
    }

    /** drawString(Component) */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return m_280056_(font, text.getString(), x, y, color, dropShadow);
    }

    /** drawString(FormattedCharSequence) */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return m_280056_(font, text.hostText(), x, y, color, dropShadow);
    }

    /** drawCenteredString */
    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        record(text);
    }

    /** drawWordWrap */
    public void m_280554_(Font font, FormattedText text, int x, int y, int lineWidth, int color) {
        for (FormattedCharSequence line : font.m_92923_(text, lineWidth)) {
            record(line.hostText());
        }
    }

    /** renderTooltip (one line) */
    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
        record(text.getString());
    }

    /** renderComponentTooltip */
    public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) {
        for (Component c : lines) record(c.getString());
    }
}
