/*
 * Flag holding a whole number, with a default set by the caller or null. Parsing trims spaces and
 * uses Integer.parseInt, so ' -3 ' gives -3, while '2.5' or a value past int range throws
 * IllegalArgumentException. Saving writes an int tag; loading accepts any numeric tag and returns
 * null otherwise.
 */
package com.tortavik.bsp_region_guard.flag;

import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

public final class IntFlag extends Flag<Integer> {

    public IntFlag(String name, @Nullable Integer defaultValue) {
        super(name, defaultValue);
    }

    @Override
    public Integer parse(String input, FlagContext context) {
        try {
            return Integer.parseInt(input.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("'" + input + "' is not a whole number");
        }
    }

    @Override
    public String format(Integer value) {
        return value.toString();
    }

    @Override
    public Tag save(Integer value) {
        return IntTag.m_128679_(value);
    }

    @Override
    public @Nullable Integer load(Tag tag) {
        return tag instanceof NumericTag n ? n.m_7047_() : null;
    }
}
