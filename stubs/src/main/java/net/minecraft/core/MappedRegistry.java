// Stand-in for net.minecraft.core.MappedRegistry (Minecraft 1.20.1): a registry kept in insertion order, with tags.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** registers a value under id with the given tag ids ("minecraft:is_overworld", ...) */
    public synchronized Holder.Reference<T> register(ResourceLocation id, T value, String... tags) {
        // Nothing here checks whether the registry is frozen, unlike Minecraft's MappedRegistry,
        // which refuses writes once frozen; registering an id again replaces its byId entry.
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.m_135785_(key, id), value);
        for (String t : tags) ref.tags.add(ResourceLocation.parse(t));
        byId.put(id, ref);
        byValue.put(value, ref);
        return ref;
    }

    /** the entries carrying a tag */
    public List<Holder<T>> tagged(TagKey<T> tag) {
        List<Holder<T>> out = new ArrayList<>();
        for (Holder.Reference<T> ref : byId.values()) if (ref.tags.contains(tag.f_203868_())) out.add(ref);
        return out;
    }

    /** a HolderSet backed by a tag of this registry */
    public HolderSet<T> tag(String tagId) {
        TagKey<T> tag = TagKey.m_203882_(key, ResourceLocation.parse(tagId));
        return HolderSet.named(tag, () -> tagged(tag));
    }

    /**
     * Gives a snapshot that later registrations don't change, unlike Minecraft, whose key set is a
     * live unmodifiable view of the registry.
     */
    @Override public Set<ResourceLocation> m_6566_() { return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet())); }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        Map<ResourceKey<T>, T> m = new LinkedHashMap<>();
        for (Holder.Reference<T> ref : byId.values()) m.put(ref.key(), ref.m_203334_());
        return Collections.unmodifiableSet(m.entrySet());
    }

    @Override public T m_7745_(ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref == null ? null : ref.m_203334_();
    }

    @Override public ResourceLocation m_7981_(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().m_135782_();
    }

    @Override public Holder.Reference<T> getHolder(ResourceLocation id) { return byId.get(id); }

    @Override
    public Iterator<T> iterator() {
        List<T> values = new ArrayList<>();
        for (Holder.Reference<T> ref : byId.values()) values.add(ref.m_203334_());
        return values.iterator();
    }
}
