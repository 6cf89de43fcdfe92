// Stand-in for net.minecraft.network.chat.Component (Minecraft 1.20.1): chat text; getString() gives the plain text.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {
    /** getStyle */
    Style m_7383_();

    /** getSiblings */
    List<Component> m_7360_();

    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    /** translatable: the stand-in has no language files, so the key is the text */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(key);
    }

    /** empty */
    static MutableComponent m_237119_() {
        return new MutableComponent("");
    }

    /** getVisualOrderText */
    default FormattedCharSequence m_7532_() {
        return FormattedCharSequence.m_13714_(getString(), m_7383_());
    }
}
