// Stand-in for Forge's LazyOptional: how capabilities are handed out. No item carries a capability here,
// so the one there is, empty(), holds nothing.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Consumer;

public final class LazyOptional<T> {
    private static final LazyOptional<Object> EMPTY = new LazyOptional<>();

    private LazyOptional() {
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    public Optional<T> resolve() {
        return Optional.empty();
    }

    public void ifPresent(Consumer<? super T> consumer) {
    }
}
