package com.tortavik.bsp_region_guard.flag;

import java.util.List;

import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * A region flag: a named, typed piece of data.
 *
 * <p>A flag knows how to {@link #parse} itself from player input,
 * {@link #format} itself for display, and round-trip to NBT via
 * {@link #save}/{@link #load}.
 */
public abstract class Flag<T> {
    private final String name;
    private final @Nullable T defaultValue;
    private String category = "Other";
    private String hint = "";

    /** Names are commandline-friendly: lowercase words joined by dashes. */
    protected Flag(String name, @Nullable T defaultValue) {
        if (!name.matches("[a-z0-9][a-z0-9-]*")) {
            throw new IllegalArgumentException("flag names are lower-case words joined with '-': " + name);
        }
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public final String name() {
        return name;
    }

    /** The value used when none is set; may be null. */
    public @Nullable T defaultValue() {
        return defaultValue;
    }

    /** Parse player input (e.g. {@code "4.0"}); throw {@link IllegalArgumentException} with a message on bad input. */
    public abstract T parse(String input, FlagContext context);

    /** Human-readable form of a value. */
    public abstract String format(T value);

    /** Serialize a value to a tag. */
    public abstract Tag save(T value);

    /** Deserialize, or return {@code null} for an absent/invalid value. */
    public abstract @Nullable T load(Tag tag);

    public String category() {
        return category;
    }

    /** One line of help text. */
    public String hint() {
        return hint;
    }

    /** Attach category and hint metadata; returns this flag. */
    public <F extends Flag<T>> F describe(String category, String hint) {
        this.category = category;
        this.hint = hint;
        return (F) this;
    }

    /** Tab-completion values for this flag, if it has a small fixed set. */
    public List<String> suggestions() {
        return List.of();
    }

    /** Unchecked cast of a stored value to this flag's type. */
    @SuppressWarnings("unchecked")
    public final T cast(Object value) {
        return (T) value;
    }

    @Override
    public final String toString() {
        return name;
    }
}
