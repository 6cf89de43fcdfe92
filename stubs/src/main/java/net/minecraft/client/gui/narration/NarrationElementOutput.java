// Stand-in for net.minecraft.client.gui.narration.NarrationElementOutput (Minecraft 1.20.1): receives narration text (the stand-in has no narrator).
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    /** add(TITLE/USAGE..., text): the stand-in keys narration by a plain name. */
    void add(String type, Component text);
}
