// Stand-in for net.minecraft.network.chat.MutableComponent (Minecraft 1.20.1): a text with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    public MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    /** append */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** withStyle(Style): the given style over this one */
    public MutableComponent m_130948_(Style style) {
        this.style = style.m_131146_(this.style);
        return this;
    }

    /** withStyle(ChatFormatting) */
    public MutableComponent m_130940_(ChatFormatting format) {
        this.style = style.m_131157_(format);
        return this;
    }

    /** withStyle(ChatFormatting...) */
    public MutableComponent m_130944_(ChatFormatting... formats) {
        for (ChatFormatting f : formats) m_130940_(f);
        return this;
    }

    @Override
    public String toString() {
        // Gives the plain text with its siblings, unlike Minecraft's MutableComponent.toString,
        // which prints contents, style and siblings as a structure.
        return getString();
    }
}
