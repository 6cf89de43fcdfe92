// Stand-in for net.minecraft.network.chat.TextColor (Minecraft 1.20.1): an RGB text colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;

    private TextColor(int value) {
        this.value = value & 0xFFFFFF;
    }

    /** fromRgb */
    public static TextColor m_131266_(int rgb) {
        return new TextColor(rgb);
    }

    /** fromLegacyFormat */
    public static TextColor m_131270_(ChatFormatting format) {
        return format.m_126664_() ? new TextColor(format.m_126665_()) : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor t && t.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        // Minecraft prints legacy colours by name, as red; this stub always prints hex.
        return String.format("#%06X", value);
    }
}
