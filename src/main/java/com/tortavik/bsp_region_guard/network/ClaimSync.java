/*
 * Server side of the plot screen. open checks that claims are allowed in the player's level, picks
 * a claim to preselect, then sends the region list, that claim's detail and a ClaimOpenPacket with
 * its allowed flags and the player's claim limit. apply routes each ClaimActionPacket: TOOL and
 * SELECT run without the ownership check, every other action needs Claims.mayManage, and applied
 * changes end with refresh resending the detail and the list.
 */
package com.tortavik.bsp_region_guard.network;

import com.tortavik.bsp_region_guard.api.ClaimResult;
import com.tortavik.bsp_region_guard.claim.ClaimFlags;
import com.tortavik.bsp_region_guard.claim.Claims;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Server side of the plot screen: build what it shows, and apply what it asks.
 */
public final class ClaimSync {

    private ClaimSync() {}

    public static void open(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        if (!Claims.INSTANCE.claimsAllowedIn(level)) {
            player.m_5661_(Component.m_237113_("Claims are not allowed in this world."), true);
            return;
        }
        RegionStore store = RegionStore.get(level);

        // Pre-select the plot you stand in if it is yours, otherwise your first.
        String select = null;
        // store.at can return several regions; the first CLAIM the player owns, in the order at
        // returns them, is chosen.
        for (Region r : store.at(player.m_20183_())) {
            if (r.type() == RegionType.CLAIM && r.isOwner(player.m_20148_())) {
                select = r.id();
                break;
            }
        }
        List<String> mine = Claims.INSTANCE.claimsOf(level, player.m_20148_());
        // With no owned claim here and none at all, select stays null and the screen opens with
        // nothing selected and an empty flag list.
        if (select == null && !mine.isEmpty()) {
            select = mine.get(0);
        }

        // Sent in every case, before the detail and the open packet, even when nothing is
        // selected.
        RegionSync.sendList(player, null, false);
        // The chosen id can still be missing from the store; then no detail is sent and the flag
        // list is empty.
        Region claim = select == null ? null : store.get(select);
        if (claim != null) {
            RegionSync.sendDetail(player, claim);
        }
        RegionNetwork.sendTo(player, new ClaimOpenPacket(
                select, claim == null ? List.of() : ClaimFlags.allowedFor(store, claim),
                Claims.INSTANCE.claimLimit(player)));
    }

    public static void handle(ServerPlayer player, ClaimActionPacket msg) {
        // A null or empty outcome sends nothing here, as with SELECT, or ENLARGE whose callback
        // reports later.
        String outcome = apply(player, msg);
        if (outcome != null && !outcome.isEmpty()) {
            player.m_5661_(Component.m_237113_(outcome), true);
        }
    }

    /**
     * The message to show the player, or {@code null} if there is none to show now.
     */
    @Nullable
    public static String apply(ServerPlayer player, ClaimActionPacket msg) {
        ServerLevel level = player.m_284548_();
        RegionStore store = RegionStore.get(level);
        // An empty claimId gives null, which TOOL ignores, SELECT skips silently and every other
        // action rejects with the ownership message.
        Region claim = msg.claimId().isEmpty() ? null : store.get(msg.claimId());

        // {@link #TOOL} needs no plot to manage; handled before the ownership gate below.
        if (msg.action().equals(ClaimActionPacket.TOOL)) {
            net.minecraft.world.item.ItemStack wand =
                    new net.minecraft.world.item.ItemStack(com.tortavik.bsp_region_guard.registry.ModItems.REGION_WAND.get());
            // When m_36054_ does not accept the stack, the same stack is passed to m_36176_.
            if (!player.m_150109_().m_36054_(wand)) {
                player.m_36176_(wand, false);
            }
            return "Plot tool given: left-click one corner, right-click the other.";
        }

        // Selecting is allowed on anything you are a member of and on plots up
        // for sale or buying; everything else needs the right to manage the plot.
        if (msg.action().equals(ClaimActionPacket.SELECT)) {
            // Anyone may view a plot typed PLOT_FOR_SALE or OPEN_FOR_BUYING; other types need
            // membership. A refused select sends nothing and returns null, so the player sees no
            // message.
            if (claim != null && (claim.isMember(player.m_20148_())
                    || claim.type() == com.tortavik.bsp_region_guard.region.RegionType.PLOT_FOR_SALE
                    || claim.type() == com.tortavik.bsp_region_guard.region.RegionType.OPEN_FOR_BUYING)) {
                RegionSync.sendDetail(player, claim);
                RegionNetwork.sendTo(player, new ClaimOpenPacket(
                        claim.id(), com.tortavik.bsp_region_guard.claim.ClaimFlags.allowedFor(store, claim),
                        Claims.INSTANCE.claimLimit(player)));
            }
            return null;
        }
        // Past this gate claim is non-null and manageable by the player, which every case below
        // relies on.
        if (claim == null || !Claims.mayManage(player, claim)) {
            return "That is not a claim of yours.";
        }

        ClaimResult result;
        switch (msg.action()) {
            case ClaimActionPacket.FLAG -> result = Claims.INSTANCE.setPlayerFlag(player, claim.id(), msg.a(), msg.b());
            case ClaimActionPacket.MEMBER_FLAG -> result = Claims.INSTANCE.setMemberFlag(player, claim.id(), msg.a(), msg.b());
            // Returns teleport's message directly and skips the refresh at the end.
            case ClaimActionPacket.TELEPORT -> { return RegionSync.teleport(player, level, store, claim); }
            case ClaimActionPacket.ENLARGE -> {
                // Enlarge the managed plot to what the plot tool outlines.
                com.tortavik.bsp_region_guard.selection.Selection sel =
                        com.tortavik.bsp_region_guard.selection.Selections.of(player);
                com.tortavik.bsp_region_guard.api.Cuboid ground = sel.cuboid();
                // Rejects both a missing outline and one made in a different dimension from the
                // player's current level.
                if (ground == null || !level.m_46472_().equals(sel.dimension())) {
                    return "Outline the larger plot with the plot tool first.";
                }
                String id = claim.id();
                // Players who do not buy by command get the land office opened with the outlined
                // ground instead, and the claim is not changed here.
                if (!Claims.buysByCommand(player)) {
                    com.tortavik.bsp_region_guard.compat.BspCore.openLandOffice(player, ground);
                    return null;
                }
                // The callback reports the result and refreshes; refresh looks the claim up again
                // by id, so it sees the store as it is once the enlargement settles.
                Claims.INSTANCE.enlarge(player, id, ground, r -> {
                    player.m_5661_(Component.m_237113_(r.message()), true);
                    // Refresh once the enlargement has settled.
                    refresh(player, store, id);
                });
                return null;  // the callback answers
            }
            case ClaimActionPacket.ADD_MEMBER, ClaimActionPacket.REMOVE_MEMBER -> {
                // The name is trimmed before lookup; an unknown name or the player's own UUID ends
                // the action without any change.
                UUID who = RegionSync.resolvePlayer(player, msg.a().trim());
                if (who == null) {
                    return "No player called '" + msg.a().trim() + "' is known to this server.";
                }
                if (who.equals(player.m_20148_())) {
                    return "You are the owner already.";
                }
                // addMember and removeMember report whether membership changed, and touch runs
                // either way, so the store is told even when nothing changed.
                boolean changed = msg.action().equals(ClaimActionPacket.ADD_MEMBER)
                        ? claim.addMember(who) : claim.removeMember(who);
                // Tell the store the claim's members changed.
                store.touch(claim);
                result = ClaimResult.ok(changed ? "Done." : "Nothing changed.", claim.id(), 0L);
            }
            case ClaimActionPacket.ABANDON -> result = Claims.INSTANCE.abandon(player, claim.id());
            default -> { return "Unknown action " + msg.action(); }
        }
        // Every case that did not return has set result, so refresh runs once and the result's
        // message goes back to handle.
        refresh(player, store, claim.id());
        return result.message();
    }

    /** Re-sends the claim's detail and the region list. */
    private static void refresh(ServerPlayer player, RegionStore store, String claimId) {
        // The claim may no longer be in the store; then only the list is resent.
        Region after = store.get(claimId);
        if (after != null) {
            RegionSync.sendDetail(player, after);
        }
        RegionSync.sendList(player, null, false);
    }

}
