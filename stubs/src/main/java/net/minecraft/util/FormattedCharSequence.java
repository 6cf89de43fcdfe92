// Stand-in for net.minecraft.util.FormattedCharSequence (Minecraft 1.20.1): a line of styled text ready to draw.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    /** EMPTY */
    FormattedCharSequence f_13691_ = () -> "";

    /** Host extra: the plain text of the line. */
    String hostText();

    /** forward */
    static FormattedCharSequence m_13714_(String text, Style style) {
        return () -> text;
    }
}
