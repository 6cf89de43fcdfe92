// Stand-in for net.minecraft.core.Registry (Minecraft 1.20.1): id -> value lookup of one registry.
package net.minecraft.core;

import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    /** keySet */
    Set<ResourceLocation> m_6566_();

    /** entrySet */
    Set<Map.Entry<ResourceKey<T>, T>> m_6579_();

    /** get(id) */
    T m_7745_(ResourceLocation id);

    /** getKey(value) */
    ResourceLocation m_7981_(T value);

    /** the holder of a registered id, or null */
    Holder.Reference<T> getHolder(ResourceLocation id);
}
