// Stand-in for net.minecraft.core.RegistryAccess (Minecraft 1.20.1): the registries of a server or client level.
package net.minecraft.core;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    /** registry */
    <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key);

    /** registryOrThrow */
    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        // A missing registry throws NoSuchElementException here, unlike Minecraft, which throws
        // IllegalStateException with the same message.
        return this.<E>m_6632_(key).orElseThrow(() -> new NoSuchElementException("Missing registry: " + key));
    }

    interface Frozen extends RegistryAccess {
    }

    /** host: a fixed set of registries */
    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<?>, Registry<?>> registries = new ConcurrentHashMap<>();

        public <E> ImmutableRegistryAccess add(ResourceKey<? extends Registry<E>> key, Registry<E> registry) {
            registries.put(key, registry);
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) registries.get(key));
        }
    }
}
