/*
 * Handles a flag that holds free text, or text limited to a fixed list of choices that also serve
 * as its suggestions; the value is shown as it is and saved as a string tag.
 */
package com.tortavik.bsp_region_guard.flag;

import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/** A string flag. Optional fixed {@code choices} restrict the input and become the suggestions. */
public final class StringFlag extends Flag<String> {
    private final List<String> choices;

    public StringFlag(String name, @Nullable String defaultValue, String... choices) {
        super(name, defaultValue);
        this.choices = List.of(choices);
    }

    @Override
    public String parse(String input, FlagContext context) {
        // Choices are matched after lowering the input, so with choices on and off, the input ON
        // is accepted.
        if (!choices.isEmpty() && !choices.contains(input.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("'" + input + "' must be one of " + String.join(", ", choices));
        }
        // Without choices the input keeps its case; with choices the lowered form is stored, so ON
        // becomes on.
        return choices.isEmpty() ? input : input.toLowerCase(Locale.ROOT);
    }

    @Override
    public String format(String value) {
        return value;
    }

    @Override
    public Tag save(String value) {
        return StringTag.m_129297_(value);
    }

    @Override
    @Nullable
    public String load(Tag tag) {
        return (tag instanceof StringTag s) ? s.m_7916_() : null;
    }

    @Override
    public List<String> suggestions() {
        return choices;
    }
}
