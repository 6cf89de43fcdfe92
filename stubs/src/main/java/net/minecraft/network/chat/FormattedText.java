// Stand-in for net.minecraft.network.chat.FormattedText (Minecraft 1.20.1): text that can be measured and drawn.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    /** of */
    static FormattedText m_130775_(String text) {
        return () -> text;
    }
}
