// Stand-in for com.mojang.datafixers.util.Either (DataFixerUpper): a left or a right value.
package com.mojang.datafixers.util;

import java.util.Optional;
import java.util.function.Consumer;

/**
 * Only left values can be made in this stub; DataFixerUpper's Either also has a right factory and
 * map methods.
 */
public abstract class Either<L, R> {
    private Either() {}

    public abstract Optional<L> left();

    public abstract Optional<R> right();

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>() {
            public Optional<L> left() {
                return Optional.of(value);
            }

            public Optional<R> right() {
                return Optional.empty();
            }
        };
    }

    public Either<L, R> ifLeft(Consumer<? super L> consumer) {
        left().ifPresent(consumer);
        return this;
    }

    public Either<L, R> ifRight(Consumer<? super R> consumer) {
        right().ifPresent(consumer);
        return this;
    }
}
