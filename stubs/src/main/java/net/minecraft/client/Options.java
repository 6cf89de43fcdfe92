// Stand-in for net.minecraft.client.Options (Minecraft 1.20.1): the game options the mod reads.
package net.minecraft.client;

public class Options {
    /** hideGui (F1) */
    public boolean f_92062_;
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    /** renderDistance (chunks) */
    public OptionInstance<Integer> m_231984_() {
        return renderDistance;
    }
}
