// Stand-in for net.minecraft.client.gui.Font (Minecraft 1.20.1): fixed-width text measuring and word wrapping (6 px a character, 9 px a line); drawing is a no-op (world-space labels are recorded for the host).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    /** Width of every character in GUI pixels. */
    public static final int CHAR_WIDTH = 6;
    /** lineHeight */
    public final int f_92710_ = 9;

    /** width(String): formatting codes (section sign + one character) take no space. */
    public int m_92895_(String text) {
        return text == null ? 0 : strip(text).length() * CHAR_WIDTH;
    }

    /** width(FormattedText) */
    public int m_92852_(FormattedText text) {
        return text == null ? 0 : m_92895_(text.getString());
    }

    /** plainSubstrByWidth: the longest prefix no wider than maxWidth. */
    public String m_92834_(String text, int maxWidth) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            if (w + CHAR_WIDTH > maxWidth) return text.substring(0, i);
            w += CHAR_WIDTH;
        }
        return text;
    }

    /** wordWrapHeight */
    public int m_92920_(String text, int maxWidth) {
        return f_92710_ * wrap(text, maxWidth).size();
    }

    /** split: word-wraps into lines no wider than maxWidth. */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String line : wrap(text.getString(), maxWidth)) {
            out.add(FormattedCharSequence.m_13714_(line, Style.f_131099_));
        }
        return out;
    }

    /** Host extra: the world-space labels drawn (drawInBatch) in the last frame of the world, formatting codes removed. */
    public static final List<String> WORLD_TEXT = Collections.synchronizedList(new ArrayList<>());

    /** drawInBatch (world-space labels): nothing is drawn but the text is recorded in WORLD_TEXT; returns the end x. */
    public int m_271703_(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
                         MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        if (text != null) WORLD_TEXT.add(strip(text));
        return (int) x + m_92895_(text);
    }

    /** Host extra: the lines word-wrapping gives (greedy on spaces, long words broken, '\n' honoured). */
    public List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (m_92895_(candidate) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                while (m_92895_(word) > maxWidth && maxWidth >= CHAR_WIDTH) {
                    String head = m_92834_(word, maxWidth);
                    lines.add(head);
                    word = word.substring(head.length());
                }
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** Host extra: text without formatting codes. */
    public static String strip(String text) {
        if (text == null || text.indexOf('\u00a7') < 0) return text;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public enum DisplayMode {
        SEE_THROUGH
    }
}
