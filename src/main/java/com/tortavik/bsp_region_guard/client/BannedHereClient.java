/*
 * Sends three kinds of banned-list requests to the server (purpose 0 for here, 1 to open a
 * region's list, 2 for a region's count) and routes each reply by its purpose in receive. Replies
 * for here are held in the here field, count replies go to callbacks stored in WAITING, and list
 * replies open a BannedHereScreen over the screen saved in OPEN_OVER. resolve turns a reply's raw
 * lists into sorted item entries and keeps the last result for reuse.
 */
package com.tortavik.bsp_region_guard.client;

import com.tortavik.bsp_region_guard.network.BannedListPacket;
import com.tortavik.bsp_region_guard.network.BannedListRequestPacket;
import com.tortavik.bsp_region_guard.network.RegionNetwork;
import com.tortavik.bsp_region_guard.protection.BannedBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The player's half of the "banned here" feature: asks the server, caches its
 * answers and shows them.
 */
public final class BannedHereClient {
    private BannedHereClient() {}

    /**
     * Only replaced by a purpose-0 reply; askHere sets it to null while waiting.
     */
    @Nullable private static BannedListPacket here;

    @Nullable public static BannedListPacket here() {
        return here;
    }

    /** One banned item with the rules that ban it. */
    public record Banned(ItemStack stack, ResourceLocation id, String name, String mod, EnumSet<BannedBlocks.Rule> rules) {}

    /** Callbacks waiting for a region's banned item count, keyed by region. */
    private static final Map<String, List<IntConsumer>> WAITING = new HashMap<>();

    /** The screen each region's list was opened over, keyed by region. */
    private static final Map<String, Screen> OPEN_OVER = new HashMap<>();

    /** The answer the cached list was resolved for. */
    @Nullable private static BannedListPacket cachedFor;

    /** Ask what is banned here; the held answer is cleared until the new one arrives. */
    public static void askHere() {
        here = null;
        RegionNetwork.CHANNEL.sendToServer(BannedListRequestPacket.here(BannedListPacket.STATUS));
    }

    /** Ask for a region's banned list, to be shown over the given screen. */
    public static void openRegion(String regionId, @Nullable Screen parent) {
        OPEN_OVER.put(regionId, parent);
        RegionNetwork.CHANNEL.sendToServer(new BannedListRequestPacket(BannedListPacket.OPEN, regionId));
    }

    /** Ask how many items a region bans; the answer goes to the callback. */
    public static void count(String regionId, IntConsumer answer) {
        // Each call sends its own request, even while an earlier one for the same region is still
        // waiting.
        WAITING.computeIfAbsent(regionId, k -> new ArrayList<>()).add(answer);
        RegionNetwork.CHANNEL.sendToServer(new BannedListRequestPacket(BannedListPacket.INFO, regionId));
    }

    /** Cache the answer, hand a count to its waiters, or open the list screen. */
    public static void receive(BannedListPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        switch (msg.purpose()) {
            case BannedListPacket.STATUS -> here = msg;
            case BannedListPacket.INFO -> {
                List<IntConsumer> answers = WAITING.remove(msg.regionId());
                if (answers != null) {
                    // The count is the number of resolved registry items, not the number of raw
                    // list entries.
                    int n = resolve(msg).size();
                    answers.forEach(a -> a.accept(n));
                }
            }
            // Covers purpose 1 and any unknown purpose.
            default -> {
                // Nothing opens when mc.f_91074_ is null or the current screen is a ChatScreen;
                // the saved parent stays in OPEN_OVER for a later reply.
                if (mc.f_91074_ == null || mc.f_91080_ instanceof ChatScreen) return;
                Screen parent = OPEN_OVER.containsKey(msg.regionId()) ? OPEN_OVER.remove(msg.regionId()) : mc.f_91080_;
                mc.m_91152_(new BannedHereScreen(parent, msg));
            }
        }
    }

    private static List<Banned> cached = List.of();

    /**
     * The answer's lists resolved against the item registry, sorted by mod and
     * then item name. The last result is reused while the lists are unchanged.
     */
    public static List<Banned> resolve(BannedListPacket msg) {
        // Reuse depends only on the lists being equal, not on the region id or any().
        if (cachedFor != null && cachedFor.lists().equals(msg.lists())) return cached;
        Map<BannedBlocks.Rule, Map<String, String>> entries = new EnumMap<>(BannedBlocks.Rule.class);
        for (Map.Entry<BannedBlocks.Rule, List<String>> e : msg.lists().entrySet()) {
            Map<String, String> m = new LinkedHashMap<>();
            // Keys are lower-cased, so entries differing only in case collapse into one; every
            // value is the reply's region id.
            for (String s : e.getValue()) m.put(s.toLowerCase(Locale.ROOT), msg.regionId());
            entries.put(e.getKey(), m);
        }

        Map<String, String> modNames = new HashMap<>();
        List<Banned> out = new ArrayList<>();
        // When any() is false, the result is empty but it is still cached below.
        if (msg.any()) {
            Map<String, String> every = new LinkedHashMap<>();
            // Merged so a single registry pass finds every item that any rule matches; each rule
            // is then tested on its own.
            entries.values().forEach(every::putAll);
            for (ItemStack stack : BannedBlocks.itemsMatching(every)) {
                ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                // Items with no registry key are skipped.
                if (id == null) continue;
                EnumSet<BannedBlocks.Rule> rules = EnumSet.noneOf(BannedBlocks.Rule.class);
                for (Map.Entry<BannedBlocks.Rule, Map<String, String>> e : entries.entrySet()) {
                    if (BannedBlocks.match(e.getValue(), stack) != null) rules.add(e.getKey());
                }
                if (rules.isEmpty()) continue;
                // Display names are looked up once per namespace, and the namespace itself is used
                // when no mod container is found.
                String mod = modNames.computeIfAbsent(id.m_135827_(), ns -> ModList.get().getModContainerById(ns)
                        .map(c -> c.getModInfo().getDisplayName()).orElse(ns));
                out.add(new Banned(stack, id, stack.m_41786_().getString(), mod, rules));
            }
            // The comparison ignores case, first by mod and then by item name.
            out.sort(Comparator.comparing((Banned b) -> b.mod().toLowerCase(Locale.ROOT))
                    .thenComparing(b -> b.name().toLowerCase(Locale.ROOT)));
        }
        cachedFor = msg;
        cached = out;
        return out;
    }
}
