// Stand-in for net.minecraft.core.Holder (Minecraft 1.20.1): a registry entry with its key and tags.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    /** value */
    T m_203334_();

    /** unwrapKey */
    Optional<ResourceKey<T>> m_203543_();

    /** is(tag) */
    boolean m_203656_(TagKey<T> tag);

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        final Set<ResourceLocation> tags = ConcurrentHashMap.newKeySet();

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Returns the key even when it is null, unlike Minecraft, whose key() throws an
         * IllegalStateException for an unbound reference.
         */
        public ResourceKey<T> key() { return key; }

        @Override public T m_203334_() { return value; }

        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.ofNullable(key); }

        @Override public boolean m_203656_(TagKey<T> tag) { return tags.contains(tag.f_203868_()); }

        @Override public String toString() { return "Reference{" + (key == null ? value : key.m_135782_()) + "}"; }
    }
}
