/*
 * Reads and writes the mine settings kept in a Region's typeData compound, so every accessor works
 * on the same tag under the key constants declared here. Palette rows are stored as a list of
 * block/weight compounds and are always rewritten whole: put loads them through fill, edits the
 * list, and stores it again with setFill. Optional values such as the filler, spawn, interval and
 * back warp are removed from the tag rather than written empty, so their getters then give null,
 * zero or an empty string. MineFiller.plan consumes the rows and the filler id to build a refill.
 */
package com.tortavik.bsp_region_guard.mine;

import com.tortavik.bsp_region_guard.flag.FlagLocation;
import com.tortavik.bsp_region_guard.region.Region;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The typed data of a mine region: a weighted block palette, a filler block,
 * a reset schedule, a spawn location and a back warp.
 */
public final class MineData {

    /** ListTag of {block, weight}. */
    public static final String FILL = "fill";
    /** Reset interval in seconds; 0 = none. */
    public static final String INTERVAL = "intervalSeconds";
    /** Time of the next scheduled reset; 0 = unscheduled. */
    public static final String NEXT_RESET = "nextResetAt";
    /** CompoundTag: the mine's spawn location. */
    public static final String SPAWN = "mineSpawn";
    /** ResourceLocation string: the block that takes whatever the other
     *  palette rows leave. Unset or without a row falls back to the heaviest row. */
    public static final String FILLER = "mineFiller";
    /** String: the mine's back warp. Blank = no warp. */
    public static final String BACK_WARP = "mineBackWarp";
    public static final int MAX_WARP_LENGTH = 64;
    public static final int WHOLE = 1000;

    /** Most rows (block + weight) in one mine palette. */
    public static final int MAX_ROWS = 24;

    private MineData() {}

    /** One palette row. */
    public record Entry(ResourceLocation block, int weight) {
        /** The palette block, or null when the id no longer resolves. */
        public @Nullable Block resolve() {
            // containsKey is checked first, so an id that is no longer registered yields null
            // instead of whatever getValue returns for an unknown key.
            return ForgeRegistries.BLOCKS.containsKey(block) ? ForgeRegistries.BLOCKS.getValue(block) : null;
        }
    }

    // ---------------------------------------------------------------- fill

    public static List<Entry> fill(Region mine) {
        List<Entry> out = new ArrayList<>();
        // 10 is the NBT compound tag type, so only compound entries are read, which is what makes
        // the cast below hold.
        for (Tag t : mine.typeData().m_128437_(FILL, Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            // A string that m_135820_ can't parse gives null and the row is dropped; rows whose
            // weight is not positive are dropped as well, so fill never returns a non-positive
            // weight.
            ResourceLocation id = ResourceLocation.m_135820_(c.m_128461_("block"));
            if (id != null && c.m_128451_("weight") > 0) out.add(new Entry(id, c.m_128451_("weight")));
        }
        return out;
    }

    /**
     * Replaces the whole stored list in the given order without checking it; duplicates or zero
     * weights passed here are stored as they are, though fill drops the non-positive ones on the
     * next read.
     */
    public static void setFill(Region mine, List<Entry> entries) {
        ListTag list = new ListTag();
        for (Entry e : entries) {
            CompoundTag c = new CompoundTag();
            c.m_128359_("block", e.block().toString());
            c.m_128405_("weight", e.weight());
            list.add(c);
        }
        mine.typeData().m_128365_(FILL, list);
    }

    /** Sets one palette row's weight; any existing row for the block is replaced,
     *  and a weight of 0 or less just removes it. */
    public static void put(Region mine, ResourceLocation block, int weight) {
        List<Entry> entries = fill(mine);
        // Removing first keeps at most one row per block, and the new row goes to the end: rows
        // [stone 10, iron 2] with put(iron, 5) become [stone 10, iron 5], and put(stone, 0) then
        // leaves [iron 5].
        entries.removeIf(e -> e.block().equals(block));
        if (weight > 0) entries.add(new Entry(block, weight));
        setFill(mine, entries);
    }

    /** The filler block, or null (see {@link #FILLER}). */
    public static @Nullable ResourceLocation filler(Region mine) {
        String s = mine.typeData().m_128461_(FILLER);
        // An unset value reads as an empty string and gives null; a stored string that fails to
        // parse also gives null from m_135820_, as in fill.
        return s.isEmpty() ? null : ResourceLocation.m_135820_(s);
    }

    public static void setFiller(Region mine, @Nullable ResourceLocation block) {
        if (block == null) {
            mine.typeData().m_128473_(FILLER);
        } else {
            mine.typeData().m_128359_(FILLER, block.toString());
        }
    }

    /**
     * The sum is an int, so weights adding up past Integer.MAX_VALUE wrap around; an empty list
     * gives 0.
     */
    public static int totalWeight(List<Entry> entries) {
        int total = 0;
        for (Entry e : entries) total += e.weight();
        return total;
    }

    // ------------------------------------------------------------ schedule

    public static int intervalSeconds(Region mine) {
        return mine.typeData().m_128451_(INTERVAL);
    }

    public static void setIntervalSeconds(Region mine, int seconds) {
        // Turning the schedule off also drops the pending reset time, so no stale nextResetAt
        // survives; setting a positive interval leaves any existing nextResetAt untouched.
        if (seconds <= 0) {
            mine.typeData().m_128473_(INTERVAL);
            mine.typeData().m_128473_(NEXT_RESET);
        } else {
            mine.typeData().m_128405_(INTERVAL, seconds);
        }
    }

    public static long nextResetAt(Region mine) {
        return mine.typeData().m_128454_(NEXT_RESET);
    }

    public static void setNextResetAt(Region mine, long at) {
        mine.typeData().m_128356_(NEXT_RESET, at);
    }

    // --------------------------------------------------------------- spawn

    public static @Nullable FlagLocation spawn(Region mine) {
        // The key is checked first, so an absent spawn gives null without calling
        // FlagLocation.load.
        return mine.typeData().m_128441_(SPAWN) ? FlagLocation.load(mine.typeData().m_128469_(SPAWN)) : null;
    }

    public static void setSpawn(Region mine, @Nullable FlagLocation spawn) {
        if (spawn == null) mine.typeData().m_128473_(SPAWN);
        else mine.typeData().m_128365_(SPAWN, spawn.save());
    }

    /** The mine's back warp, or "" (see {@link #BACK_WARP}). */
    public static String backWarp(Region mine) {
        return mine.typeData().m_128461_(BACK_WARP);
    }

    public static void setBackWarp(Region mine, @Nullable String warp) {
        // Blank or whitespace-only input clears the warp; other input has surrounding spaces
        // trimmed first, so "  hub " is stored as "hub".
        if (warp == null || warp.isBlank()) mine.typeData().m_128473_(BACK_WARP);
        else mine.typeData().m_128359_(BACK_WARP, warp.trim());
    }
}
