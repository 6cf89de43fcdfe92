// Stand-in for net.minecraft.network.chat.Style (Minecraft 1.20.1): colour and format flags of a text (immutable).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Only the colour and five format flags are kept, and equality is by identity, unlike Minecraft's
 * Style, which also holds click, hover, insertion and font values and compares by field.
 */
public class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(null, null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold, italic, underlined, strikethrough, obfuscated;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    /** withColor(TextColor) */
    public Style m_131148_(TextColor color) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    /** withColor(ChatFormatting) */
    public Style m_131140_(ChatFormatting format) {
        return m_131148_(TextColor.m_131270_(format));
    }

    /** applyFormat */
    public Style m_131157_(ChatFormatting f) {
        if (f == ChatFormatting.RESET) return f_131099_;
        if (f.m_126664_()) return m_131140_(f);
        return switch (f) {
            case BOLD -> new Style(color, true, italic, underlined, strikethrough, obfuscated);
            case ITALIC -> new Style(color, bold, true, underlined, strikethrough, obfuscated);
            case UNDERLINE -> new Style(color, bold, italic, true, strikethrough, obfuscated);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated);
            default -> new Style(color, bold, italic, underlined, strikethrough, true);
        };
    }

    /** applyTo: this style's set values over the parent's */
    public Style m_131146_(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough, obfuscated != null ? obfuscated : parent.obfuscated);
    }
}
