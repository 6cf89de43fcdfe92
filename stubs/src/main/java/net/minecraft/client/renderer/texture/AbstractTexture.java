// Stand-in for net.minecraft.client.renderer.texture.AbstractTexture (Minecraft 1.20.1): a texture that can be freed.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {}
}
