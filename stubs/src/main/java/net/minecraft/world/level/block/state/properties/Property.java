// Stand-in for Minecraft's block-state Property: a name and the values it may take.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.Direction;

public final class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    private Property(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    public static Property<Boolean> bool(String name) { return new Property<>(name, List.of(false, true)); }

    public static Property<Integer> range(String name, int min, int max) {
        List<Integer> v = new ArrayList<>();
        for (int i = min; i <= max; i++) v.add(i);
        return new Property<>(name, v);
    }

    public static Property<Direction> directions(String name, Direction... allowed) {
        return new Property<>(name, List.of(allowed));
    }

    public String name() { return name; }

    public List<T> values() { return values; }

    /** The value as written in a saved state: lower-case names, plain numbers. */
    public static String text(Object value) {
        return value instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : String.valueOf(value);
    }

    /** The value written as text, or null when it is not one of this property's. */
    public T parse(String text) {
        for (T v : values) if (text(v).equals(text)) return v;
        return null;
    }

    @Override
    public String toString() { return name; }
}
