package com.obdenix.serverworldmap_k.client.gui;

import net.minecraft.client.gui.components.AbstractWidget;
import stubhost.Host;

/** Typed lines for the screen tests; a line "@label" clicks the centre of the open screen's widget showing that label. */
final class ScreenLines {
    private ScreenLines() {}

    static void in(Host host, String... lines) {
        for (String l : lines) {
            // Lines without "@" go to the host unchanged.
            if (!l.startsWith("@")) { host.line(l); continue; }
            // The first widget whose text contains the label wins; if none does, the test fails
            // naming the line.
            AbstractWidget w = host.mc.f_91080_.m_6702_().stream().filter(c -> c instanceof AbstractWidget b
                    && b.m_6035_().getString().contains(l.substring(1))).map(c -> (AbstractWidget) c).findFirst().orElseThrow(() -> new AssertionError(l));
            host.line("click " + (w.m_252754_() + w.m_5711_() / 2) + " " + (w.m_252907_() + w.m_93694_() / 2));
        }
    }
}
