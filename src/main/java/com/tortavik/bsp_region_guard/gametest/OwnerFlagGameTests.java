/*
 * Game tests that check how a claim's role lists (owners, members, memberSet) combine with its
 * plain flags, the global region, a parent town and an overlapping region when RegionQuery.allows
 * answers for a player. Each test builds regions in the shared RegionStore and calls touch after
 * edits. It probes one block through may, then restores or removes everything in finally, because
 * the store outlives the test. The second test also reloads regions from NBT without the format
 * key to drive the migration of old saves.
 */
package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.claim.ClaimFlags;
import com.tortavik.bsp_region_guard.claim.Claims;
import com.tortavik.bsp_region_guard.claim.OwnerFlags;
import com.tortavik.bsp_region_guard.command.RegionEdits;
import com.tortavik.bsp_region_guard.flag.FlagContext;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.flag.StateFlag;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionQuery;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class OwnerFlagGameTests {

    private static final String EMPTY = "empty";

    /**
     * Looks up the store for the test's ServerLevel on every call; nothing in this class caches
     * it, so setup, checks and cleanup all go through this lookup.
     */
    private static RegionStore store(GameTestHelper h) {
        return RegionStore.get(h.m_177100_());
    }

    /**
     * Adds a cuboid between the mapped positions (1,1,1) and (6,6,6) at priority 1 under the given
     * id; the caller must remove that id in finally, since the store keeps it.
     */
    private static Region plot(GameTestHelper h, String id, RegionType type) {
        Region r = new Region(id, h.m_177100_().m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(1, 1, 1)), h.m_177449_(new BlockPos(6, 6, 6))), type);
        r.setPriority(1);
        store(h).add(r);
        return r;
    }

    /**
     * Always probes the mapped block (3,2,3), inside the plot's 1..6 range on every axis and also
     * inside the 3..4 nobuild column of the third test.
     */
    private static boolean may(GameTestHelper h, net.minecraft.server.level.ServerPlayer p, StateFlag flag) {
        return RegionQuery.allows(h.m_177100_(), h.m_177449_(new BlockPos(3, 2, 3)), flag, p);
    }

    /** Build and container flags for owners differ from members. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "owner-flags")
    public void owners_build_under_a_world_that_denies_building(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        Region global = store(h).global();
        // Kept so finally can put the world's build value back for the other tests that share the
        // global region.
        State oldBuild = global.flag(Flags.BUILD);
        // Three fresh players: only the first two are added to the claim below, so the third has
        // no role and stands for any stranger.
        ServerPlayer owner = TestPlayers.mockServerPlayer(h);
        ServerPlayer member = TestPlayers.mockServerPlayer(h);
        ServerPlayer visitor = TestPlayers.mockServerPlayer(h);
        Region claim = plot(h, "of_claim", RegionType.CLAIM);
        try {
            // With building denied world-wide, the owner and member can only get block break and
            // place through the claim's own role rules.
            global.setFlag(Flags.BUILD, State.DENY);
            store(h).touch(global);
            claim.addOwner(owner.m_20148_());
            claim.addMember(member.m_20148_());
            store(h).touch(claim);

            // The visitor has no role values, so its check falls through to the world's deny while
            // owner and member inherit their allow.
            h.m_246336_(may(h, owner, Flags.BLOCK_BREAK) && may(h, owner, Flags.BLOCK_PLACE),
                    "inherit on OWNERS: the owner builds although the world denies it");
            h.m_246336_(may(h, member, Flags.BLOCK_BREAK), "inherit on MEMBERS: same as owners");
            h.m_277053_(may(h, visitor, Flags.BLOCK_BREAK), "visitors get the world default's deny");

            // an admin value on OWNERS also caps members
            h.m_246336_(RegionEdits.listFlag(store(h), claim, "owners", Flags.LIGHTER, "deny",
                    new FlagContext(level, null)).ok(), "set on OWNERS");
            // The lighter deny on the owners list caps members as well, so both roles are refused
            // even though the member list holds nothing.
            h.m_277053_(may(h, owner, Flags.LIGHTER) || may(h, member, Flags.LIGHTER),
                    "denied for owners, so for members too");

            // a member value may narrow the owners' value, never re-allow it
            h.m_277053_(Claims.INSTANCE.setMemberFlag(owner, "of_claim", "lighter", "allow").ok(),
                    "the owner can't open it for members");

            // Chest access has no owners value yet, so the owner may narrow it for members while
            // keeping it for himself.
            h.m_246336_(Claims.INSTANCE.setMemberFlag(owner, "of_claim", "chest-access", "deny").ok(),
                    "the owner sets a member value");
            h.m_277053_(may(h, member, Flags.CHEST_ACCESS), "members may not open chests now");
            h.m_246336_(may(h, owner, Flags.CHEST_ACCESS), "the owner still may");
            // a stranger owns nothing here
            h.m_277053_(Claims.INSTANCE.setMemberFlag(visitor, "of_claim", "build", "allow").ok(),
                    "a visitor can't set member values");

            // the visitors' value doesn't override the members' own value
            claim.setFlag(Flags.CHEST_ACCESS, State.ALLOW);
            // A plain claim allow for chest access now opens it to visitors, but the member's deny
            // set by the owner still takes precedence for members.
            store(h).touch(claim);
            h.m_246336_(may(h, visitor, Flags.CHEST_ACCESS), "visitors may open chests");
            h.m_277053_(may(h, member, Flags.CHEST_ACCESS),
                    "members follow the owner's choice, not the visitors' list");

            // an owners deny beats a member allow
            RegionEdits.listFlag(store(h), claim, "owners", Flags.BLOCK_PLACE, "deny", new FlagContext(level, null));
            // Written straight into memberSet rather than through setMemberFlag, so an allow the
            // owner could not set is in place and the owners deny is shown to win over it.
            OwnerFlags.set(claim, "memberSet", Flags.BLOCK_PLACE, State.ALLOW);
            store(h).touch(claim);
            h.m_277053_(may(h, owner, Flags.BLOCK_PLACE) || may(h, member, Flags.BLOCK_PLACE),
                    "an owners deny caps members");

            // an unset owners value follows the visitors' value
            claim.setFlag(Flags.ITEM_DROP, State.DENY);
            // ITEM_DROP has no owners entry here, so the owner gets the claim's plain deny like a
            // visitor.
            store(h).touch(claim);
            h.m_277053_(may(h, owner, Flags.ITEM_DROP), "item-drop: owners follow visitors when not set");
            // Once the owners list holds allow, the owner and members with no own value both pass
            // while visitors keep the plain deny.
            RegionEdits.listFlag(store(h), claim, "owners", Flags.ITEM_DROP, "allow", new FlagContext(level, null));
            h.m_246336_(may(h, owner, Flags.ITEM_DROP) && may(h, member, Flags.ITEM_DROP), "allowed for owners, members follow");
            h.m_277053_(may(h, visitor, Flags.ITEM_DROP), "visitors still may not");

            // reset forgets member choices, keeps the admin's list
            OwnerFlags.resetMembers(claim);
            // resetMembers clears memberSet only; the lighter deny put on the owners list earlier
            // must still be there.
            h.m_246336_(OwnerFlags.values(claim, "memberSet").isEmpty()
                    && OwnerFlags.own(claim, "owners", Flags.LIGHTER) == State.DENY,
                    "member choices gone, the admin's lists kept");
            // world events have a single value, no owners list
            h.m_277053_(RegionEdits.listFlag(store(h), claim, "owners", Flags.FIRE_SPREAD, "deny",
                    new FlagContext(level, null)).ok(), "world events have one value");
            h.m_177412_();
        } finally {
            // Restores the captured build value and touches the global region even when a check
            // above has thrown.
            global.setFlag(Flags.BUILD, oldBuild);
            store(h).touch(global);
            // the store is shared, so clean up even when an assertion throws
            store(h).remove("of_claim");
        }
    }

    /** Round-trips a region through NBT without the format mark,
     *  as a save written before owner flags. */
    private static Region fromOldSave(GameTestHelper h, Region r) {
        // Serialises the region, then drops ownerFlagsFormat so the loaded copy reads like a save
        // from before owner flags.
        CompoundTag tag = r.save();
        tag.m_128473_("ownerFlagsFormat"); // a save without the key, as before
        Region old = Region.load(tag);
        // The loaded region is the one put in the store, so callers reassign their variable to the
        // return value.
        store(h).add(old);
        return old;
    }

    /** Old saves keep their build denies for owners when migrated. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "owner-flags")
    public void old_plots_keep_their_build_denies_for_owners(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // A protected parent around the plot; its block-break deny is inherited by the sale plot
        // and must reach its owners list after migration.
        Region town = new Region("of_town", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(0, 0, 0)), h.m_177449_(new BlockPos(20, 10, 10))),
                RegionType.PROTECTED);
        town.setFlag(Flags.BLOCK_BREAK, State.DENY);
        store(h).add(town);
        try {
            Region sale = new Region("of_sale", level.m_46472_(),
                    Cuboid.of(h.m_177449_(new BlockPos(1, 1, 1)), h.m_177449_(new BlockPos(6, 6, 6))),
                    RegionType.PLOT_FOR_SALE);
            sale.setFlag(Flags.BLOCK_PLACE, State.DENY); // the old plot's build rule
            sale.setFlag(Flags.PVP, State.DENY);          // a NON-build deny — must NOT carry over
            // Linking to the town is what lets the inherited block-break deny be copied alongside
            // the plot's own block-place deny.
            sale.setParentId("of_town");
            Region claim = new Region("of_old", level.m_46472_(),
                    Cuboid.of(h.m_177449_(new BlockPos(8, 1, 1)), h.m_177449_(new BlockPos(12, 6, 6))),
                    RegionType.CLAIM);
            // Marks chest-access as a buyer-chosen flag in the claim's type data; migration keeps
            // that deny for strangers only, while the unmarked use deny counts as the admin's and
            // is copied to owners.
            claim.typeData().m_128359_("playerFlags", "chest-access");
            claim.setFlag(Flags.CHEST_ACCESS, State.DENY); // a buyer's flag: stays for strangers
            claim.setFlag(Flags.USE, State.DENY);          // an admin's deny: copied to owners
            // load both through NBT, as a world reload does
            sale = fromOldSave(h, sale);
            claim = fromOldSave(h, claim);

            h.m_246336_(OwnerFlags.own(sale, "owners", Flags.BLOCK_PLACE) == State.DENY,
                    "a plot for sale keeps its build deny for owners");
            h.m_246336_(OwnerFlags.own(sale, "owners", Flags.BLOCK_BREAK) == State.DENY,
                    "and the deny it inherited from its town");
            h.m_246336_(OwnerFlags.own(sale, "owners", Flags.PVP) == null,
                    "only build flags are copied");
            h.m_246336_(OwnerFlags.own(claim, "owners", Flags.USE) == State.DENY,
                    "the admin's deny on a claim is copied");
            h.m_246336_(OwnerFlags.own(claim, "owners", Flags.CHEST_ACCESS) == null,
                    "the buyer's own deny stays for strangers only");
            // the migration runs only once
            h.m_277053_(sale.beforeOwnerFlags() || OwnerFlags.migrate(store(h), sale), "it runs once");

            // A fresh save must write back the format key that fromOldSave removed.
            h.m_246336_(sale.save().m_128441_("ownerFlagsFormat"), "saves carry the mark");
            // toggling the migrated buyer flag turns it off
            RegionEdits.buyerFlag(store(h), claim, Flags.CHEST_ACCESS);
            // buyerFlag toggles: chest-access was on from the migrated type data, so one call
            // turns it off and the list is empty; the next call on use turns that on, giving
            // exactly [use].
            h.m_246336_(ClaimFlags.allowedFor(store(h), claim).isEmpty(), "no flags for the buyer: " + ClaimFlags.allowedFor(store(h), claim));
            RegionEdits.buyerFlag(store(h), claim, Flags.USE);
            h.m_246336_(ClaimFlags.allowedFor(store(h), claim).equals(List.of("use")), "one chip on");

            // member choices reset when the land goes back on sale
            OwnerFlags.set(claim, "memberSet", Flags.BUILD, State.DENY);
            // Switched on for the change back to plot_for_sale, whose ok() is checked, and
            // switched off again in finally.
            RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.set(true);
            h.m_246336_(RegionEdits.type(level, store(h), claim, "plot_for_sale").ok(),
                    "back on sale");
            h.m_246336_(OwnerFlags.values(claim, "memberSet").isEmpty(),
                    "member choices reset when set back to a plot for sale");
            h.m_177412_();
        } finally {
            // the store is shared, so clean up even when an assertion throws
            store(h).remove("of_sale");
            store(h).remove("of_old");
            store(h).remove("of_town");
            // Resets the config switch even when a check above has thrown.
            RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.set(false);
        }
    }

    /** An owner's member choice beats an admin start value, and an
     *  overlapping region's deny still counts unless its priority is lower. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "owner-flags")
    public void owner_choices_and_neighbours_still_count(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer owner = TestPlayers.mockServerPlayer(h);
        ServerPlayer member = TestPlayers.mockServerPlayer(h);
        Region claim = plot(h, "of_claim2", RegionType.CLAIM);
        // A protected column from (3,1,3) to (4,6,4) holding the probe block; it is only added to
        // the store later, so the first checks see the claim alone.
        Region nobuild = new Region("of_nobuild", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(3, 1, 3)), h.m_177449_(new BlockPos(4, 6, 4))), RegionType.PROTECTED);
        try {
            claim.addOwner(owner.m_20148_());
            claim.addMember(member.m_20148_());
            // An admin start value on the members list allowing block-break, which the owner's
            // build choice below has to override for members.
            OwnerFlags.set(claim, "members", Flags.BLOCK_BREAK, State.ALLOW);
            store(h).touch(claim);
            // Passes no where other calls pass deny.
            h.m_246336_(Claims.INSTANCE.setMemberFlag(owner, "of_claim2", "build", "no").ok(), "yes/no work like allow/deny");
            h.m_277053_(may(h, member, Flags.BLOCK_BREAK), "the owner's build off beats the admin's block-break start");
            h.m_246336_(may(h, owner, Flags.BLOCK_BREAK), "the owner still builds");

            // At equal priority the nobuild deny counts alongside the claim, so even the owner is
            // refused at the probe block.
            nobuild.setPriority(1); // same priority as the claim
            nobuild.setFlag(Flags.BUILD, State.DENY);
            store(h).add(nobuild);
            h.m_277053_(may(h, owner, Flags.BLOCK_BREAK), "a same-priority deny stops owners");
            // At 0 it sits below the claim's priority of 1, and the claim alone decides, so the
            // owner builds again.
            nobuild.setPriority(0); // below the claim's priority
            store(h).touch(nobuild);
            h.m_246336_(may(h, owner, Flags.BLOCK_BREAK), "a lower-priority one doesn't");
            h.m_177412_();
        } finally {
            store(h).remove("of_claim2");
            store(h).remove("of_nobuild");
        }
    }
}
