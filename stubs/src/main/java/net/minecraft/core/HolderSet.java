// Stand-in for net.minecraft.core.HolderSet (Minecraft 1.20.1): a set of registry entries, given by a tag or directly.
package net.minecraft.core;

import com.mojang.datafixers.util.Either;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    /** unwrap: the tag, or the direct list */
    Either<TagKey<T>, List<Holder<T>>> m_203440_();

    List<Holder<T>> contents();

    default boolean contains(Holder<T> holder) {
        for (Holder<T> h : contents()) {
            if (h == holder || h.m_203334_() == holder.m_203334_()) return true;
        }
        return false;
    }

    default int size() { return contents().size(); }

    @Override
    default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    /** a set backed by a tag; its members are looked up when asked */
    static <T> HolderSet<T> named(TagKey<T> tag, Supplier<List<Holder<T>>> members) {
        return new HolderSet<T>() {
            @Override public Either<TagKey<T>, List<Holder<T>>> m_203440_() { return Either.left(tag); }
            @Override public List<Holder<T>> contents() { return members.get(); }
        };
    }
}
