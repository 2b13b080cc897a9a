/*
 * Keeps a per-UUID ledger of copper still owed and stores it as saved data. refund either pays an
 * online player through BspCore.giveCoins or adds the amount to the ledger, and onLogin later
 * tries to pay the whole banked total, clearing the entry only when that payment succeeds. forget
 * and forgetAll remove entries and report how much was dropped. Every static entry point fetches
 * the shared instance through get. Every change to owed is followed by m_77762_, so the edits are
 * written by m_7176_ and read back by load.
 */
package com.tortavik.bsp_region_guard.claim;

import com.tortavik.bsp_region_guard.compat.BspCore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Coins the mod owes a player that couldn't be paid right away. Banked here and paid back the next time they
 * log in, whenever BSP Core is able to do the paying.
 *
 * Stored with the overworld's saved data, so there is one set of books per server.
 */
public final class PendingCoins extends SavedData {

    /**
     * Name passed to m_164861_ in get to identify this ledger's saved data.
     */
    private static final String NAME = "bsp_region_guard_pending_coins";

    /** owner → copper owed. */
    private final Map<UUID, Long> owed = new HashMap<>();

    public static PendingCoins get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(PendingCoins::load, PendingCoins::new, NAME);
    }

    /**
     * Give a player coins back: pay it now if they're online and BSP Core can take it, bank it otherwise.
     * Banked amounts add together instead of overwriting.
     */
    public static void refund(MinecraftServer server, UUID who, long copper) {
        // Zero or negative amounts return at once, so refund never adds a non-positive amount to
        // the ledger.
        if (copper <= 0) return;
        ServerPlayer player = server.m_6846_().m_11259_(who);
        // A null lookup (player offline) or a false result from giveCoins both fall through to
        // banking; a true result records nothing.
        if (player != null && BspCore.giveCoins(player, copper)) return;
        PendingCoins data = get(server);
        // merge stores copper for a new UUID and combines it with Claims::saturatedAdd for an
        // existing one, so refunds of 300 and then 200 end up in one entry rather than the second
        // replacing the first.
        data.owed.merge(who, copper, Claims::saturatedAdd);
        data.m_77762_();
    }

    /** What the mod owes this player right now (copper). */
    public static long owed(MinecraftServer server, UUID who) {
        // A player with no entry reads as 0.
        return get(server).owed.getOrDefault(who, 0L);
    }

    /**
     * Drop a player from the books entirely. Returns the copper that was dropped.
     */
    public static long forget(MinecraftServer server, UUID who) {
        PendingCoins data = get(server);
        Long removed = data.owed.remove(who);
        // With no entry, m_77762_ is not called and 0 is returned.
        if (removed == null) return 0L;
        data.m_77762_();
        return removed;
    }

    /** Drop every player matching {@code who} from the books; returns the copper dropped in total. */
    public static long forgetAll(MinecraftServer server, Predicate<UUID> who) {
        PendingCoins data = get(server);
        long burned = 0L;
        boolean changed = false;
        // Entries are removed through the iterator, because calling owed.remove inside this loop
        // would throw ConcurrentModificationException.
        Iterator<Map.Entry<UUID, Long>> it = data.owed.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            if (who.test(entry.getKey())) {
                burned = Claims.saturatedAdd(burned, entry.getValue());
                it.remove();
                changed = true;
            }
        }
        // m_77762_ is called only when at least one entry was removed.
        if (changed) data.m_77762_();
        return burned;
    }

    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PendingCoins data = get(player.f_8924_);
        Long total = data.owed.get(player.m_20148_());
        // A failed payment (bank full, or BSP Core absent) is kept for a later login.
        if (total != null && BspCore.giveCoins(player, total)) {
            // The entry is removed only after giveCoins returns true, so a failure leaves the full
            // amount waiting for the next login.
            data.owed.remove(player.m_20148_());
            data.m_77762_();
            player.m_213846_(Component.m_237113_("Region Guard paid you " + Prices.worthText(total)
                    + " back for a plot you gave up or lost."));
        }
    }

    private static PendingCoins load(CompoundTag tag) {
        PendingCoins data = new PendingCoins();
        CompoundTag owedTag = tag.m_128469_("owed");
        // Each key is an owner's UUID string, and its value is the copper long written by m_7176_.
        for (String key : owedTag.m_128431_()) {
            try {
                data.owed.put(UUID.fromString(key), owedTag.m_128454_(key));
            } catch (IllegalArgumentException ignored) {
                // not a uuid: skip the entry
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag owedTag = new CompoundTag();
        // Writes one long per owner, keyed by UUID string, which is the layout load reads back.
        owed.forEach((id, copper) -> owedTag.m_128356_(id.toString(), copper));
        tag.m_128365_("owed", owedTag);
        return tag;
    }
}
