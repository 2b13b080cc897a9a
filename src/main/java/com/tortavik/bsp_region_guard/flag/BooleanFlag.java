/*
 * Flag for on/off settings: player text is read by parse, shown by format, and stored in NBT as a
 * byte tag.
 */
package com.tortavik.bsp_region_guard.flag;

import java.util.List;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/** A {@code true}/{@code false} flag. */
public final class BooleanFlag extends Flag<Boolean> {
    public BooleanFlag(String name, @Nullable Boolean defaultValue) {
        super(name, defaultValue);
    }

    @Override
    public Boolean parse(String input, FlagContext context) {
        // Matching ignores case and takes three spellings per side, so "ON" and "No" work but "1"
        // or "0" fail.
        return switch (input.toLowerCase()) {
            case "true", "yes", "on" -> true;
            case "false", "no", "off" -> false;
            default -> throw new IllegalArgumentException("'" + input + "' is not true or false");
        };
    }

    @Override
    public String format(Boolean value) {
        return value.toString();
    }

    @Override
    public Tag save(Boolean value) {
        return ByteTag.m_128273_(value);
    }

    @Override
    public @Nullable Boolean load(Tag tag) {
        // Any nonzero byte reads back as true; a tag of another type counts as unset.
        return tag instanceof ByteTag b ? b.m_7063_() != 0 : null;
    }

    @Override
    public List<String> suggestions() {
        return List.of("true", "false");
    }
}
