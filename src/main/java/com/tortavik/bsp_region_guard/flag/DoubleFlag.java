/*
 * Flag for decimal numbers, parsed from trimmed player text and stored in NBT as doubles.
 */
package com.tortavik.bsp_region_guard.flag;

import java.math.BigDecimal;

import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/** A decimal-number flag. */
public final class DoubleFlag extends Flag<Double> {
    public DoubleFlag(String name, @Nullable Double defaultValue) {
        super(name, defaultValue);
    }

    @Override
    public Double parse(String input, FlagContext context) {
        try {
            return Double.parseDouble(input.trim());
        } catch (NumberFormatException e) {
            // Rethrown with a message a player can read; forms like "1e3" or "Infinity" still
            // parse.
            throw new IllegalArgumentException("'" + input + "' is not a number");
        }
    }

    /**
     * Infinity and NaN fail the % 1 test and use toString; 1e20 prints as 100000000000000000000,
     * not 1.0E20.
     */
    @Override
    public String format(Double value) {
        // Drop the trailing ".0" so whole numbers read naturally.
        return value % 1 == 0 ? new BigDecimal(value).toPlainString() : value.toString();
    }

    @Override
    public Tag save(Double value) {
        return DoubleTag.m_128500_(value);
    }

    @Override
    public @Nullable Double load(Tag tag) {
        // Any numeric tag loads, so an integer tag holding 3 gives 3.0.
        return tag instanceof NumericTag n ? n.m_7061_() : null;
    }
}
