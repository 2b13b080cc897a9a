package com.tortavik.bsp_region_guard.protection;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.compat.Curios;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.StateFlag;
import com.tortavik.bsp_region_guard.flag.StringSetFlag;
import com.tortavik.bsp_region_guard.network.BannedPopupPacket;
import com.tortavik.bsp_region_guard.network.RegionNetwork;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionQuery;
import com.tortavik.bsp_region_guard.region.RegionStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Per-region lists of banned items and blocks ({@link Flags#DENY_PLACE}, {@link Flags#DENY_USE},
 * {@link Flags#DENY_BREAK}, {@link Flags#DENY_CARRY}). Entries are ids ({@code minecraft:stone}),
 * whole namespaces ({@code @namespace} or {@code namespace:*}) or item/block tags
 * ({@code #forge:ingots}).
 *
 * <p>Parent regions' lists are merged in, and carry bans also apply to placing, using and breaking.
 */
public final class BannedBlocks {
    private static final int NEST_DEPTH = 3;
    static final int CARRY_CHECK_TICKS = 20;

    private BannedBlocks() {}

    /** Which rule a protection hook enforces: its list flag, the flag that exempts from it, and its verb. */
    public enum Rule {
        PLACE(Flags.DENY_PLACE, Flags.BLOCK_PLACE, "placed"),
        USE(Flags.DENY_USE, Flags.USE, "used"),
        BREAK(Flags.DENY_BREAK, Flags.BLOCK_BREAK, "broken"),
        CARRY(Flags.DENY_CARRY, Flags.ENTRY, "brought");

        public final StringSetFlag flag;
        final StateFlag exemptAs;
        final String verb;

        Rule(StringSetFlag flag, StateFlag exemptAs, String verb) {
            this.flag = flag;
            this.exemptAs = exemptAs;
            this.verb = verb;
        }
    }

    public static Map<String, String> entries(ServerLevel level, BlockPos pos, Rule rule) {
        RegionStore store = RegionStore.get(level);
        var out = new java.util.LinkedHashMap<String, String>();
        var seen = new java.util.HashSet<String>();
        for (Region r : store.at(pos)) {
            Region a = r; // walk up; lists merge (dedup), not stop-at-first
            for (int i = 0; i < 32 && a != null && seen.add(a.id()); i++, a = store.parentOf(a)) {
                add(out, a, rule.flag);
                if (rule != Rule.CARRY) {
                    add(out, a, Flags.DENY_CARRY); // carry bans also apply to place, use and break
                }
            }
        }
        return out;
    }

    private static void add(Map<String, String> out, Region r, StringSetFlag flag) {
        Set<String> v = r.flag(flag);
        if (v != null) {
            for (String e : v) {
                out.putIfAbsent(e.toLowerCase(java.util.Locale.ROOT), r.id());
            }
        }
    }

    @Nullable
    public static String match(Map<String, String> entries, ItemStack stack) {
        if (stack.m_41619_() || entries.isEmpty()) {
            return null;
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        Block block = stack.m_41720_() instanceof BlockItem bi ? bi.m_40614_() : null;
        for (String e : entries.keySet()) {
            if (e.startsWith("#")) {
                ResourceLocation tag = ResourceLocation.m_135820_(e.substring(1));
                if (tag != null
                        && (stack.m_204117_(ItemTags.create(tag))
                                || block != null && block.m_49966_().m_204336_(BlockTags.create(tag)))) {
                    return e;
                }
            } else if (idMatches(e, id)
                    || block != null && idMatches(e, ForgeRegistries.BLOCKS.getKey(block))) {
                return e;
            }
        }
        return null;
    }

    /** Checks the block itself (ids and block tags), then its item form. */
    @Nullable
    public static String match(Map<String, String> entries, BlockState state) {
        if (entries.isEmpty()) {
            return null;
        }
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        for (String e : entries.keySet()) {
            if (e.startsWith("#")) {
                ResourceLocation tag = ResourceLocation.m_135820_(e.substring(1));
                if (tag != null && state.m_204336_(BlockTags.create(tag))) {
                    return e;
                }
            } else if (idMatches(e, id)) {
                return e;
            }
        }
        ItemStack asItem = new ItemStack(state.m_60734_().m_5456_());
        return asItem.m_41619_() ? null : match(entries, asItem);
    }

    /** Whether an entry names many items (a tag, {@code @mod} or {@code mod:*}) rather than one id. */
    public static boolean isGroupEntry(String entry) {
        return entry.startsWith("#") || entry.startsWith("@") || entry.endsWith(":*");
    }

    /** Every item one of the entries matches, by the same rules as {@link #match}; never air. */
    public static List<ItemStack> itemsMatching(Map<String, String> entries) {
        List<ItemStack> out = new ArrayList<>();
        for (Item item : ForgeRegistries.ITEMS) {
            ItemStack stack = new ItemStack(item);
            if (match(entries, stack) != null) {
                out.add(stack);
            }
        }
        return out;
    }

    /**
     * Item-search predicate: plain text matches the display name or the full id, and a
     * leading {@code @mod} keeps only ids whose namespace starts with it
     * ({@code @minecraft wool}).
     */
    public static boolean searchMatches(String query, ResourceLocation id, String name) {
        String q = query.trim().toLowerCase(java.util.Locale.ROOT);
        if (q.isEmpty()) {
            return true;
        }
        if (q.startsWith("@")) {
            int space = q.indexOf(' ');
            String mod = space < 0 ? q.substring(1) : q.substring(1, space);
            if (!id.m_135827_().startsWith(mod)) {
                return false;
            }
            q = space < 0 ? "" : q.substring(space + 1).trim();
            if (q.isEmpty()) {
                return true;
            }
        }
        return name.toLowerCase(java.util.Locale.ROOT).contains(q)
                || id.toString().contains(q);
    }

    static boolean idMatches(String entry, @Nullable ResourceLocation id) {
        if (id == null) {
            return false;
        }
        if (entry.startsWith("@")) {
            return id.m_135827_().equals(entry.substring(1));
        }
        if (entry.endsWith(":*")) {
            return id.m_135827_().equals(entry.substring(0, entry.length() - 2));
        }
        return entry.equals(id.toString());
    }

    /** Returns true and messages the player if the rule blocks what they're doing. */
    public static boolean refuses(
            ServerLevel level, BlockPos pos, Rule rule,
            @Nullable BlockState state, @Nullable ItemStack stack, Player player) {
        if (RegionQuery.bypasses(player) || RegionQuery.isExempt(level, pos, rule.exemptAs, player)) {
            return false;
        }
        Map<String, String> entries = entries(level, pos, rule);
        if (entries.isEmpty()) {
            return false;
        }
        String hit = state != null ? match(entries, state) : null;
        Component name = state != null ? state.m_60734_().m_49954_() : null;
        if (hit == null && stack != null) {
            hit = match(entries, stack);
            name = stack.m_41786_();
        }
        if (hit == null) {
            return false;
        }
        Protection.tellOnce(player,
                name.getString() + " can't be " + rule.verb + " in " + entries.get(hit) + ".");
        return true;
    }

    /** Whether carry bans apply to this player here: no bypass and not exempt from entry. */
    static boolean carryApplies(ServerLevel level, BlockPos pos, Player player) {
        return !RegionQuery.bypasses(player) && !RegionQuery.isExempt(level, pos, Flags.ENTRY, player);
    }

    /** True when carry bans apply here and the player carries something banned. */
    public static boolean carriesBanned(ServerLevel level, BlockPos pos, ServerPlayer player) {
        return carryApplies(level, pos, player) && !carried(level, pos, player).isEmpty();
    }

    /**
     * Every banned stack the player carries at this position: main inventory (including
     * items nested inside containers), the open menu's cursor stack, and Curios slots.
     */
    public static List<Carried> carried(ServerLevel level, BlockPos pos, ServerPlayer player) {
        Map<String, String> entries = entries(level, pos, Rule.CARRY);
        List<Carried> out = new ArrayList<>();
        if (entries.isEmpty()) {
            return out;
        }
        var found = new java.util.HashSet<String>();
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            scan(entries, inv.m_8020_(i), "", 0, out, found);
        }
        // Cursor stack: picking up in other windows must not bypass a region.
        scan(entries, player.f_36096_.m_142621_(), "", 0, out, found);
        // Curios slots
        for (ItemStack s : Curios.equipped(player)) {
            scan(entries, s, "in a Curios slot", 0, out, found);
        }
        return out;
    }

    /** A single stack (and its contents) checked the way {@link #carried} checks inventories;
     *  the first banned find, or null. */
    @Nullable
    public static Carried bannedIn(Map<String, String> entries, ItemStack stack) {
        List<Carried> out = new ArrayList<>();
        scan(entries, stack, "", 0, out, new java.util.HashSet<>());
        return out.isEmpty() ? null : out.get(0);
    }

    private static void scan(Map<String, String> entries, ItemStack stack, String where,
            int depth, List<Carried> out, Set<String> found) {
        if (stack.m_41619_()) {
            return;
        }
        String hit = match(entries, stack);
        if (hit != null) {
            String key = String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
            if (found.add(key)) { // one entry per item id
                out.add(new Carried(stack.m_41777_(), where, entries.get(hit)));
            }
        }
        if (depth >= NEST_DEPTH) {
            return;
        }
        // Look inside: stored NBT item lists and item-handler capabilities.
        String inside = "in " + stack.m_41786_().getString();
        CompoundTag tag = stack.m_41783_();
        if (tag != null) {
            if (tag.m_128425_("BlockEntityTag", Tag.TAG_COMPOUND)) {
                scanList(entries, tag.m_128469_("BlockEntityTag").m_128437_("Items", Tag.TAG_COMPOUND),
                        inside, depth, out, found);
            }
            scanList(entries, tag.m_128437_("Items", Tag.TAG_COMPOUND), inside, depth, out, found);
        }
        stack.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(h -> {
            for (int i = 0; i < h.getSlots(); i++) {
                scan(entries, h.getStackInSlot(i), inside, depth + 1, out, found);
            }
        });
    }

    /** Scans each stack of an NBT item list one nesting level deeper. */
    private static void scanList(Map<String, String> entries, ListTag list, String where,
            int depth, List<Carried> out, Set<String> found) {
        for (int i = 0; i < list.size(); i++) {
            scan(entries, ItemStack.m_41712_(list.m_128728_(i)), where, depth + 1, out, found);
        }
    }

    public static String carryMessage(List<Carried> carried) {
        Carried first = carried.get(0);
        String what = first.stack().m_41786_().getString()
                + (carried.size() > 1 ? " and " + (carried.size() - 1) + " more" : "");
        return "Remove " + what + " from your inventory to enter " + first.regionId() + ".";
    }

    /** Per-player time of the last carry popup, for rate limiting. */
    private static final java.util.Map<java.util.UUID, Long> LAST_POPUP = new java.util.HashMap<>();
    private static final long POPUP_GAP_MS = 5_000;

    /** The action-bar message plus a popup listing what was found and where, rate-limited per player. */
    static void tellCarried(ServerPlayer player, List<Carried> carried) {
        player.m_5661_(Component.m_237113_(carryMessage(carried)), true);
        long now = System.currentTimeMillis();
        Long last = LAST_POPUP.get(player.m_20148_());
        if (last != null && now - last < POPUP_GAP_MS) {
            return;
        }
        LAST_POPUP.put(player.m_20148_(), now);
        RegionNetwork.sendTo(player, popup(carried));
    }

    public static BannedPopupPacket popup(List<Carried> carried) {
        List<net.minecraft.world.item.ItemStack> items = new java.util.ArrayList<>();
        List<String> where = new java.util.ArrayList<>();
        for (Carried c : carried) {
            items.add(c.stack());
            where.add(c.where().isEmpty() ? "x " + c.stack().m_41613_() : c.where());
        }
        return new BannedPopupPacket(carried.get(0).regionId(), items, where);
    }

    /** Drops the player's popup rate-limit state. */
    public static void forget(java.util.UUID player) {
        LAST_POPUP.remove(player);
    }

    /** Moves a player carrying banned items out of the region; true if they were teleported. */
    static boolean moveOutIfCarrying(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        BlockPos pos = player.m_20183_();
        if (!carryApplies(level, pos, player)) {
            return false;
        }
        List<Carried> carried = carried(level, pos, player);
        if (carried.isEmpty()) {
            return false;
        }
        Region r = RegionStore.get(level).get(carried.get(0).regionId());
        Cuboid b = r == null ? null : r.bounds();
        RegionStore store = RegionStore.get(level);
        for (Region a = r; a != null; a = store.parentOf(a)) {
            if (a.bounds() != null && a.bounds().contains(pos)) {
                b = a.bounds(); // outermost containing region's bounds win
            }
        }
        tellCarried(player, carried);
        if (b == null) {
            return false;
        }
        Vec3 out = MovementTracker.nearestOutside(player.m_20182_(), b);
        // Place the player on a standing spot at the nearest point outside.
        Vec3 spot = WorldBorders.standingSpot(level, out.f_82479_, out.f_82481_, out.f_82480_);
        player.m_8999_(level, spot.f_82479_, spot.f_82480_, spot.f_82481_,
                player.m_146908_(), player.m_146909_());
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        return true;
    }

    /**
     * Container-menu click hook: refuses taking a carry-banned stack out of a slot that
     * isn't the player's own inventory while carry bans apply at the player's position.
     */
    public static boolean refusesClick(
            net.minecraft.world.inventory.AbstractContainerMenu menu, int slotId,
            int button, net.minecraft.world.inventory.ClickType type, Player player) {
        if (!(player instanceof ServerPlayer sp) || !RegionGuardConfig.getOr(RegionGuardConfig.MIXIN_CONTAINERS, true)) {
            return false;
        }
        ServerLevel level = sp.m_284548_();
        BlockPos pos = sp.m_20183_();
        RegionStore store = RegionStore.get(level);
        if (!store.hasGlobal() && store.nothingAt(pos.m_123341_(), pos.m_123343_())) {
            return false;
        }
        if (slotId < 0 || slotId >= menu.f_38839_.size() || !carryApplies(level, pos, sp)) {
            return false;
        }
        net.minecraft.world.inventory.Slot slot = menu.f_38839_.get(slotId);
        if (slot.f_40218_ == sp.m_150109_()) {
            return false; // clicks on the player's own inventory slots are not checked
        }
        Map<String, String> entries = entries(level, pos, Rule.CARRY);
        Carried hit = entries.isEmpty() ? null : bannedIn(entries, slot.m_7993_());
        if (hit == null) {
            return false;
        }
        sp.m_5661_(Component.m_237113_(
                hit.stack().m_41786_().getString()
                        + " can't be taken out here: it is not allowed in "
                        + hit.regionId() + "."), true);
        // Resync the client after the refused click.
        menu.m_150429_();
        return true;
    }

    /** One banned stack, where it was found (empty at top level, e.g. {@code in a Curios slot}) and the region banning it. */
    public record Carried(net.minecraft.world.item.ItemStack stack, String where, String regionId) {}
}
