/*
 * Runs the server side of the plot map. `open` and `openCorners` push a state snapshot to a
 * player. `apply` checks admin rights, sends the requested action to `PlotMap` or `quickEdit`, and
 * always answers with a fresh snapshot from `state`. `state` sorts the level's regions from
 * largest footprint down and splits them into plots and other regions. It resolves owner names and
 * adds the per-player undo/redo counts, position, build height range and an optional backup list.
 */
package com.tortavik.bsp_region_guard.network;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.claim.PlotBlocks;
import com.tortavik.bsp_region_guard.claim.PlotMap;
import com.tortavik.bsp_region_guard.command.RegionEdits;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Server-side plumbing for {@link PlotMapStatePacket}/{@link PlotMapActionPacket}, kept out of either record. */
public final class PlotMapSync {

    /**
     * Only static methods; never instantiated.
     */
    private PlotMapSync() {
    }

    /** The admin's plot map of their *current* dimension. */
    public static void open(ServerPlayer player) {
        // Blank success message and empty `backupsOf`, so no backup list is loaded.
        RegionNetwork.sendTo(player, state(player, player.m_284548_(), true,
            new PlotMap.Result(true, "", false), ""));
    }

    /** Opens the plot map in corner-editing mode for {@code regionId} with {@code message} as the status line. */
    public static void openCorners(ServerPlayer player, String regionId, String message) {
        RegionNetwork.sendTo(player, cornersState(player, regionId, message));
    }

    /** The corner-editor state: the normal open state with {@code corners} set to {@code regionId}. */
    public static PlotMapStatePacket cornersState(ServerPlayer player, String regionId, String message) {
        PlotMapStatePacket base = state(player, player.m_284548_(), true,
        new PlotMap.Result(true, message, false), "");
        // `state` always sends `corners` as "", so every field is copied and only `corners` is
        // replaced with `regionId`. A new field in `PlotMapStatePacket` must be added to this copy
        // too.
        return new PlotMapStatePacket(base.open(), base.dimension(), base.editable(), base.plots(), base.undo(),
            base.redo(), base.ok(), base.message(), base.askOwner(), base.playerX(), base.playerZ(),
            base.backupsOf(), base.backups(), regionId, base.bottom(), base.top(), base.others());
    }

    /**
     * Perform {@code msg.action()} as {@code player} and return the refreshed state -- every outcome (success or
     * refusal) becomes the status line plus a freshly synced map.
     */
    public static PlotMapStatePacket apply(ServerPlayer player, PlotMapActionPacket msg) {
        ServerLevel own = player.m_284548_();
        // Non-admins get a refusal for their own world with `open` false, and no action runs.
        if (!BspCore.isAdmin(player)) {
            return state(player, own, false,
                new PlotMap.Result(false, "Only BSP-Core admins can use the plot map.", false), "");
        }
        // Built for every action, but only PASTE, MOVE, CORNERS and CREATE read it.
        Cuboid box = new Cuboid(msg.minX(), msg.minY(), msg.minZ(), msg.maxX(), msg.maxY(), msg.maxZ());
        PlotMap.Result outcome = switch (msg.action()) {
            case PlotMapActionPacket.VIEW -> {
                ResourceLocation id = ResourceLocation.m_135820_(msg.a());
                ServerLevel target = id == null ? null
                    : player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
                // A null id or a missing level yields the "No world" refusal; a found world yields
                // null, meaning nothing was done.
                yield target == null
                    ? new PlotMap.Result(false, "No world " + msg.a() + " on this server.", false)
                    : null;   // read-only; state() renders the chosen world
            }
            case PlotMapActionPacket.LOCK -> PlotMap.setLocked(player, msg.a(), true);
            case PlotMapActionPacket.UNLOCK -> PlotMap.setLocked(player, msg.a(), false);
            case PlotMapActionPacket.PASTE -> PlotMap.paste(player, msg.a(), msg.b(), msg.c(),
                box, msg.priority(), msg.blocks(), msg.rotation());
            case PlotMapActionPacket.MOVE -> PlotMap.move(player, msg.a(), box, msg.priority(),
                msg.flag(), msg.blocks(), msg.rotation());
            case PlotMapActionPacket.BACKUP -> PlotMap.backup(player, msg.a());
            // Does nothing itself; the list is loaded because `backupsOf` is set to `msg.a()`
            // below.
            case PlotMapActionPacket.BACKUPS -> new PlotMap.Result(true, "", false); // state() lists the backups
            case PlotMapActionPacket.RESTORE -> PlotMap.restore(player, msg.a());
            case PlotMapActionPacket.UNDO -> PlotMap.undo(player);
            case PlotMapActionPacket.REDO -> PlotMap.redo(player);
            case PlotMapActionPacket.CORNERS -> PlotMap.setCorners(player, msg.a(), box);
            case PlotMapActionPacket.CREATE -> {
                long cost;
                try {
                    // Blank gives 0, " 250 " gives 250 after trimming, and "abc" gives -1, which
                    // `create` receives.
                    cost = msg.c().isBlank() ? 0L : Long.parseLong(msg.c().trim());
                } catch (NumberFormatException e) {
                    cost = -1L;   // an unparsable price is passed on as -1
                }
                yield PlotMap.create(player, msg.a(), msg.b(), box, msg.priority(), cost);
            }
            case PlotMapActionPacket.DELETE -> PlotMap.delete(player, msg.a());
            case PlotMapActionPacket.RENAME, PlotMapActionPacket.PRIORITY, PlotMapActionPacket.TYPE,
                 PlotMapActionPacket.RESET, PlotMapActionPacket.SHELL -> quickEdit(player, msg);
            default -> new PlotMap.Result(false, "Unknown action " + msg.action(), false);
        };
        // The world is looked up again because the switch yields only a result. If the lookup
        // fails, `view` stays the player's own world while the outcome holds the refusal. The open
        // flag is true only for a VIEW whose `flag` is set; every other action sends false.
        boolean viewAction = msg.action().equals(PlotMapActionPacket.VIEW);
        ServerLevel view = own;
        if (viewAction) {
            ResourceLocation id = ResourceLocation.m_135820_(msg.a());
            ServerLevel target = id == null ? null
                : player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
            if (target != null) {
                view = target;
            }
        }
        // A view never acted -- treat its null outcome as a plain success so the status line stays clean.
        return state(player,
            viewAction ? view : own, viewAction && msg.flag(),
            outcome == null ? new PlotMap.Result(true, "", false) : outcome,
            switch (msg.action()) {
                // `backupsOf` decides which plot's backups `state` lists; an empty string means no
                // list.
                case PlotMapActionPacket.BACKUPS, PlotMapActionPacket.BACKUP -> msg.a();
                // For RESTORE the plot id is the text before the first "__", so "farm__2" gives
                // "farm". A name without "__" gives "" and no list.
                case PlotMapActionPacket.RESTORE -> msg.a().contains("__") ? msg.a().substring(0, msg.a().indexOf("__")) : "";
                default -> "";
            });
    }

    /**
     * Quick in-place edits: rename, priority, type, mine reset, mine shell -- through {@link RegionEdits}.
     * Operates on the region of that id in the player's own world.
     */
    private static PlotMap.Result quickEdit(ServerPlayer player, PlotMapActionPacket msg) {
        // Always edits the player's own world, even while another world is being viewed.
        ServerLevel level = player.m_284548_();
        var store = RegionStore.get(level);
        var region = store.get(msg.a());
        // Unknown ids and global regions are refused before any edit.
        if (region == null || region.isGlobal()) {
            return new PlotMap.Result(false, "No region called '" + msg.a() + "' in this world.", false);
        }
        RegionEdits.Result out = switch (msg.action()) {
            case PlotMapActionPacket.RENAME -> RegionEdits.rename(store, region, msg.b());
            case PlotMapActionPacket.PRIORITY -> RegionEdits.priority(store, region, msg.priority());
            case PlotMapActionPacket.TYPE -> RegionEdits.type(level, store, region, msg.b());
            case PlotMapActionPacket.RESET -> RegionEdits.mineReset(level, store, region);
            // Reached only for SHELL, since `apply` routes just these five actions here. The 5 is
            // passed as a fixed value.
            default -> RegionEdits.mineShell(level, store, region, 5);
        };
        // Quick edits never ask for owner confirmation.
        return new PlotMap.Result(out.ok(), out.message(), false);
    }

    /**
     * Shared by `open`, `cornersState` and `apply`. It builds the snapshot for `level`, with
     * `corners` always "".
     */
    static PlotMapStatePacket state(ServerPlayer player, ServerLevel level, boolean open,
                                                    PlotMap.Result result, String backupsOf) {
        List<PlotMapStatePacket.Plot> plots = new ArrayList<>();
        List<PlotMapStatePacket.Plot> others = new ArrayList<>();
        // Copied so it can be sorted. The key is the negated area, so ascending order puts the
        // largest first: 10x20 (-200) comes before 5x5 (-25).
        List<Region> regions = new ArrayList<>(RegionStore.get(level).all());
        // biggest footprint first
        regions.sort(Comparator.comparingLong(r ->
            r.bounds() == null ? 0L : -(long) r.bounds().sizeX() * r.bounds().sizeZ()));
        for (Region region : regions) {
            // Global regions and those without bounds or corners are left off the map.
            if (region.isGlobal() || region.bounds() == null || !region.hasCorners()) {
                continue;
            }
            var box = region.bounds();
            // Non-plot regions go to `others` with no owner and are always marked locked.
            if (!PlotMap.isPlot(region)) {
                others.add(new PlotMapStatePacket.Plot(region.id(), region.name(), region.type().key(),
                    region.priority(), box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ(),
                    "", true));
                continue;
            }
            // Uses the first owner the set yields. The name comes from the server's profile cache,
            // falling back to the first 8 characters of the UUID; with no owners it is "".
            String ownerName = region.owners().stream().findFirst()
                .map(uuid -> player.f_8924_.m_129927_().m_11002_(uuid)
                    .map(GameProfile::getName).orElse(uuid.toString().substring(0, 8)))
                .orElse("");
            plots.add(new PlotMapStatePacket.Plot(region.id(), region.name(), region.type().key(),
                region.priority(), box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ(), ownerName,
                PlotMap.locked(region)));
        }
        // Compares level identity, so any world other than the player's own is sent as read-only.
        boolean editable = level == player.m_284548_();
        // Backups are fetched only when `backupsOf` is non-empty. `top` is one less than the
        // level's max-height value.
        return new PlotMapStatePacket(open, level.m_46472_().m_135782_().toString(), editable, plots,
            PlotMap.undoCount(player), PlotMap.redoCount(player),
            result.ok(), result.message(), result.askOwner(), player.m_146903_(), player.m_146907_(),
            backupsOf, backupsOf.isEmpty() ? List.of() : PlotBlocks.backups(player.f_8924_, backupsOf), "",
            level.m_141937_(), level.m_151558_() - 1, others);
    }
}
