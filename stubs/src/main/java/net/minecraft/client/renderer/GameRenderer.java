// Stand-in for net.minecraft.client.renderer.GameRenderer (Minecraft 1.20.1): the shader getters; there are no shaders, so they return null.
package net.minecraft.client.renderer;

public class GameRenderer {
    /** getPositionColorShader */
    public static ShaderInstance m_172811_() {
        return null;
    }

    /** getPositionTexShader */
    public static ShaderInstance m_172817_() {
        return null;
    }
}
