// Stand-in for net.minecraft.client.gui.components.EditBox (Minecraft 1.20.1): a one-line text field with cursor, selection, max length, responder, focus and typing.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private boolean isEditable = true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setValue */
    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        highlightPos = cursorPos;
        changed();
    }

    /** getValue */
    public String m_94155_() {
        return value;
    }

    /** setMaxLength */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursorPos = Math.min(cursorPos, length);
            highlightPos = Math.min(highlightPos, length);
            changed();
        }
    }

    /** getHighlighted: the selected text */
    public String m_94173_() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    /** insertText: replaces the selection, keeping within the max length. */
    public void m_94164_(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) if (allowed(c)) clean.append(c);
        String ins = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        value = value.substring(0, start) + ins + value.substring(end);
        cursorPos = start + ins.length();
        highlightPos = cursorPos;
        changed();
    }

    private static boolean allowed(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    private boolean canConsumeInput() {
        return f_93624_ && m_93696_() && isEditable;
    }

    private void deleteChars(int dir) {
        if (cursorPos != highlightPos) {
            m_94164_("");
            return;
        }
        int a = Math.max(0, Math.min(value.length(), cursorPos + dir));
        int start = Math.min(a, cursorPos);
        int end = Math.max(a, cursorPos);
        if (start == end) return;
        value = value.substring(0, start) + value.substring(end);
        cursorPos = start;
        highlightPos = start;
        changed();
    }

    private void moveCursorTo(int pos, boolean select) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
        if (!select) highlightPos = cursorPos;
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!canConsumeInput()) return false;
        if (allowed(c)) {
            m_94164_(Character.toString(c));
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean ctrl = (modifiers & 2) != 0;
        boolean shift = (modifiers & 1) != 0;
        if (ctrl && keyCode == 65) {
            cursorPos = value.length();
            highlightPos = 0;
            return true;
        }
        if (ctrl && (keyCode == 67 || keyCode == 88)) {
            Minecraft.m_91087_().f_91068_.m_90911_(m_94173_());
            if (keyCode == 88) m_94164_("");
            return true;
        }
        if (ctrl && keyCode == 86) {
            m_94164_(Minecraft.m_91087_().f_91068_.m_90876_());
            return true;
        }
        // Ctrl is not checked below, so each of these keys works on one character. In the 1.20.1
        // class, Ctrl with Backspace or Delete removes whole words, and Ctrl with the arrows moves
        // by word.
        switch (keyCode) {
            case 259: deleteChars(-1); return true;
            case 261: deleteChars(1); return true;
            case 262: moveCursorTo(cursorPos + 1, shift); return true;
            case 263: moveCursorTo(cursorPos - 1, shift); return true;
            case 268: moveCursorTo(0, shift); return true;
            case 269: moveCursorTo(value.length(), shift); return true;
            default: return false;
        }
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        // The 4-pixel inset is always taken off and the text is measured from its first character.
        // The 1.20.1 class subtracts the inset only when bordered, adds its scroll offset, and
        // extends the selection while Shift is held.
        int rel = (int) Math.floor(mouseX) - m_252754_() - 4;
        moveCursorTo(font.m_92834_(value, Math.max(0, rel)).length(), false);
    }

    @Override
    protected void m_87963_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        if (!value.isEmpty()) GuiGraphics.record(value);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.add("title", Component.m_237113_(value));
    }
}
