// Stand-in for net.minecraft.resources.ResourceKey (Minecraft 1.20.1): a registry id + element id, interned so keys compare with ==.
package net.minecraft.resources;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import net.minecraft.core.Registry;

public class ResourceKey<T> {
    private static final ConcurrentMap<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private static final ResourceLocation ROOT = new ResourceLocation("minecraft", "root");

    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> intern(ResourceLocation registryName, ResourceLocation location) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registryName + " " + location, k -> new ResourceKey<>(registryName, location));
    }

    /** create */
    public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return intern(registry.location, location);
    }

    /** createRegistryKey */
    public static <T> ResourceKey<Registry<T>> m_135788_(ResourceLocation location) {
        return intern(ROOT, location);
    }

    /** location */
    public ResourceLocation m_135782_() {
        return location;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + location + "]";
    }
}
