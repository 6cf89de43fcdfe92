// Stand-in for net.minecraft.client.renderer.texture.TextureManager (Minecraft 1.20.1): keeps registered textures by location.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new ConcurrentHashMap<>();
    private final Map<String, Integer> prefixes = new ConcurrentHashMap<>();

    /** register(location, texture) */
    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        // Unlike Minecraft, the stub never loads the new texture from resources; it only stores it
        // and closes the one it replaces.
        AbstractTexture old = textures.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    /** register(name, dynamic texture): a new location minecraft:dynamic/name_n. */
    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        int n = prefixes.merge(name, 1, Integer::sum);
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("minecraft", String.format("dynamic/%s_%d", name, n));
        m_118495_(location, texture);
        return location;
    }

    /** release: forgets and frees the texture. */
    public void m_118513_(ResourceLocation location) {
        AbstractTexture t = textures.remove(location);
        if (t != null) t.close();
    }
}
