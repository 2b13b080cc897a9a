/*
 * Builds the banned-blocks card for a player. For each rule it collects the ids the BannedBlocks
 * scanner lists at a position. From the scanner's named sources it picks the region responsible by
 * walking each covering region's parent chain. here() reads at the player's own position. region()
 * finds a region by id, tries the player's own level before the server's other levels, and reads
 * at the integer midpoint of the region's bounds.
 */
package com.tortavik.bsp_region_guard.protection;

import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.network.BannedListPacket;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The banned-list viewer's data: what the banned-blocks scanner sees at a
 * position, packaged for the card, which region bans the blocks there,
 * and a region's middle as the position its whole list is read at.
 */
public final class BannedList {
    private BannedList() {}

    /** What the banned-blocks scanner sees at {@code pos}: the listed
     *  ids under every rule, for the card. */
    public static Map<BannedBlocks.Rule, List<String>> at(ServerLevel level, BlockPos pos) {
        // An EnumMap keeps the rules in declaration order, and every rule gets an entry, possibly
        // an empty list, so the card always carries all rules.
        Map<BannedBlocks.Rule, List<String>> out = new EnumMap<>(BannedBlocks.Rule.class);
        for (BannedBlocks.Rule rule : BannedBlocks.Rule.values()) {
            // Only the keys of the scanner's map go on the card; its values are the source ids
            // that banning() matches against region ids.
            out.put(rule, new ArrayList<>(BannedBlocks.entries(level, pos, rule).keySet()));
        }
        return out;
    }

    /** Whether any list holds anything. */
    public static boolean any(Map<BannedBlocks.Rule, List<String>> lists) {
        return lists.values().stream().anyMatch(l -> !l.isEmpty());
    }

    /** The region whose rules ban blocks here: the first region at
     *  {@code pos}, or one of its ancestors (up to 32 levels up), that the
     *  scanner names as a source. Null when nothing is banned here. */
    @Nullable
    static Region banning(RegionStore store, ServerLevel level, BlockPos pos) {
        // Sources are pooled across all rules, so a region counts as banning if the scanner names
        // it under any rule.
        Set<String> banners = new HashSet<>();
        for (BannedBlocks.Rule rule : BannedBlocks.Rule.values()) {
            banners.addAll(BannedBlocks.entries(level, pos, rule).values());
        }
        // When nothing is banned here, the region lookup is skipped entirely.
        if (banners.isEmpty()) return null;
        // Covering regions are tried in the order store.at returns them; the first one whose own
        // id or ancestor id is a source wins.
        for (Region r : store.at(pos)) {
            Region current = r;
            // The 32-step cap ends the walk even if a parent chain is longer than that or loops
            // back on itself.
            for (int i = 0; i < 32 && current != null; i++,
                    current = store.parentOf(current)) {
                if (banners.contains(current.id())) return current;
            }
        }
        return null;
    }

    // The middle of a region's bounds, the position its whole-region list
    // is read at; null for the global region or one without corners.
    @Nullable
    public static BlockPos middle(Region r) {
        if (r.isGlobal() || !r.hasCorners()) return null;
        Cuboid b = r.bounds();
        // Integer division truncates toward zero: x bounds -5..0 give -2, and 0..5 give 2.
        return new BlockPos((b.minX() + b.maxX()) / 2,
                (b.minY() + b.maxY()) / 2,
                (b.minZ() + b.maxZ()) / 2);
    }

    /** The card for whatever bans at the player's position, naming the
     *  banning region unless it is the world default or nothing. */
    public static BannedListPacket here(
            ServerPlayer player, int purpose) {
        ServerLevel level = player.m_284548_();
        BlockPos pos = player.m_20183_();
        RegionStore store = RegionStore.get(level);
        Region named = banning(store, level, pos);
        // No banning region, or the global one, leaves the id and name empty so the card does not
        // name the world default.
        boolean world = named == null || named.isGlobal();
        return new BannedListPacket(
                purpose,
                world ? "" : named.id(),
                world ? "" : named.name(),
                at(level, pos));
    }

    /** The card for region {@code id} read at its middle, looked up in
     *  every world. Null when the region is unknown or has no middle. */
    @Nullable
    public static BannedListPacket region(
            ServerPlayer player, String id, int purpose) {
        // The player's own world first: the same id can exist in another
        // world with different bounds.
        List<ServerLevel> levels = new ArrayList<>();
        levels.add(player.m_284548_());
        // Every other level is appended after the player's own; the reference check keeps the own
        // level from being tried twice.
        for (ServerLevel l : player.f_8924_.m_129785_()) {
            if (l != player.m_284548_()) levels.add(l);
        }
        for (ServerLevel level : levels) {
            Region r = RegionStore.get(level).get(id);
            // A region found without a middle (global or without corners) does not end the search;
            // the next level, where the same id may have bounds, is tried.
            BlockPos mid = r == null ? null : middle(r);
            if (mid != null) {
                return new BannedListPacket(
                        purpose, r.id(), r.name(), at(level, mid));
            }
        }
        return null;
    }
}
