/*
 * Handles a flag holding a sorted set of strings with no default, parsed from a typed list, shown
 * joined by commas and saved as a list tag of strings.
 */
package com.tortavik.bsp_region_guard.flag;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/** A case-sensitive set of strings, entered separated by commas or whitespace. */
public final class StringSetFlag extends Flag<Set<String>> {
    public StringSetFlag(String name) {
        super(name, null);
    }

    @Override
    public Set<String> parse(String input, FlagContext context) {
        Set<String> out = new TreeSet<>();
        // A run of commas and whitespace counts as one separator, and a leading separator leaves
        // an empty first piece that the filter drops; the TreeSet sorts and removes duplicates, so
        // " b, a a" becomes {a, b} and is formatted as a,b.
        Arrays.stream(input.split("[,\\s]+"))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .forEach(out::add);
        if (out.isEmpty()) {
            throw new IllegalArgumentException("give at least one entry, separated by commas");
        }
        return out;
    }

    @Override
    public String format(Set<String> value) {
        return String.join(",", value);
    }

    @Override
    public Tag save(Set<String> value) {
        ListTag list = new ListTag();
        value.forEach(s -> list.add(StringTag.m_129297_(s)));
        return list;
    }

    @Override
    @Nullable
    public Set<String> load(Tag tag) {
        // Only a list tag is read; any other tag type gives null.
        if (tag instanceof ListTag list) {
            Set<String> out = new TreeSet<>();
            for (Tag t : list) {
                out.add(t.m_7916_());
            }
            return out;
        }
        return null;
    }
}
