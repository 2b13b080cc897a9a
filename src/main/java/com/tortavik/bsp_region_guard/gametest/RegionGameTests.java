/*
 * Exercises the region engine in-world. Each test creates regions through RegionStore, changes
 * them, hands each changed region back with touch, and then checks lookups through RegionStore.at
 * and decisions through RegionQuery. Every body runs inside finish, which removes the named
 * regions in a finally block and only afterwards marks the test passed, so a failed check still
 * leaves the store empty of that test's regions. The store and its global region are shared
 * between tests, so each test uses its own region ids, and the global test puts its flag back.
 */
package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.flag.FlagLocation;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionQuery;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * In-world tests for the region engine. Each test builds regions in an
 * empty structure template at a position translated from the test's own
 * corner (so nothing depends on where the test slots are placed) and
 * cleans up after itself.
 */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class RegionGameTests {

    /** Structure template every test runs in. */
    private static final String EMPTY = "empty";

    /**
     * Looks the store up again on every call instead of caching it, so each step sees whatever
     * store the helper's level holds at that moment.
     */
    private static RegionStore store(GameTestHelper h) {
        return RegionStore.get(h.m_177100_());
    }

    /** Defines a protected cuboid between {@code a} and {@code b} (template-local, inclusive). */
    private static Region define(GameTestHelper h, String id, BlockPos a, BlockPos b, int priority) {
        // Corners are translated from template-local to absolute positions before Cuboid.of, and
        // the type is always PROTECTED. The region is added right away, so callers that change
        // flags or parents afterwards must touch it again.
        var r = new Region(id, h.m_177100_().m_46472_(),
                Cuboid.of(h.m_177449_(a), h.m_177449_(b)), RegionType.PROTECTED);
        r.setPriority(priority);
        store(h).add(r);
        return r;
    }

    /**
     * Ignores remove's boolean result, so listing an id that is already gone, as the
     * parent-removal test does, is harmless here.
     */
    private static void cleanup(GameTestHelper h, String... ids) {
        for (String id : ids) store(h).remove(id);
    }

    /** Runs {@code body}, then removes the listed regions before declaring success. */
    private static void finish(GameTestHelper h, Runnable body, String... ids) {
        // The finally guarantees cleanup even when a check inside body throws. Success is reported
        // only if body returned normally, since an exception skips the success call.
        try {
            body.run();
        } finally {
            cleanup(h, ids);
        }
        h.m_177412_();
    }

    /**
     * Template-local corners (2,1,2) to (6,4,6) give a 5x4x5 inclusive box, so x=6 is inside and
     * x=7 is the first block outside.
     */
    @GameTest(m_177046_ = EMPTY)
    public void region_is_found_inside_and_not_outside(GameTestHelper h) {
        finish(h, () -> {
            var r = define(h, "t_contain", new BlockPos(2, 1, 2), new BlockPos(6, 4, 6), 0);

            List<Region> inside = store(h).at(h.m_177449_(new BlockPos(4, 2, 4)));
            h.m_246336_(inside.contains(r), "region found at a position inside it");

            // Inclusive bounds: both corners are covered.
            List<Region> edge = store(h).at(h.m_177449_(new BlockPos(6, 4, 6)));
            h.m_246336_(edge.contains(r), "both corners are inclusive");

            // One block past the edge is outside the cuboid.
            List<Region> outside = store(h).at(h.m_177449_(new BlockPos(7, 2, 4)));
            // The negative check: (7,2,4) is one step past the x=6 face, so at must not return the
            // region there.
            h.m_277053_(outside.contains(r), "region not found one block outside");

            // Far away, nothing is there.
            h.m_246336_(store(h).nothingAt(h.m_177449_(new BlockPos(20, 1, 20)).m_123341_() + 5000, 5000), "a far column is empty");
        }, "t_contain");
    }

    /**
     * Checks that changing a region's bounds and then touching it updates the spatial index
     * instead of leaving a stale entry.
     */
    @GameTest(m_177046_ = EMPTY)
    public void redefine_moves_the_region_in_the_index(GameTestHelper h) {
        finish(h, () -> {
            var r = define(h, "t_move", new BlockPos(1, 1, 1), new BlockPos(3, 3, 3), 0);
            var oldInside = h.m_177449_(new BlockPos(2, 2, 2));
            var newInside = h.m_177449_(new BlockPos(12, 2, 12));
            h.m_246336_(store(h).at(oldInside).contains(r), "found at the old place");

            // Redefine its bounds, then touch so the store re-indexes it.
            r.setBounds(Cuboid.of(h.m_177449_(new BlockPos(11, 1, 11)),
                    h.m_177449_(new BlockPos(13, 3, 13))));
            store(h).touch(r);

            // If touch did not drop the old index entry, at(oldInside) would still list the
            // region, because (2,2,2) lies inside the old box (1..3) but outside the new one
            // (11..13).
            h.m_277053_(store(h).at(oldInside).contains(r), "gone from the old place");
            h.m_246336_(store(h).at(newInside).contains(r), "found at the new place");
            // Expects exactly 2 after one add and one touch. Any change to how add, setBounds or
            // touch move the version count breaks this check.
            h.m_246336_(r.version() == 2, "version counts the add and the touch");
        }, "t_move");
    }

    /**
     * Two identical boxes at priority 0 hold opposite PVP values, so the result shows how a tie
     * between them is settled.
     */
    @GameTest(m_177046_ = EMPTY)
    public void deny_beats_allow_at_the_same_priority_and_higher_priority_wins(GameTestHelper h) {
        finish(h, () -> {
            var a = define(h, "t_prio_a", new BlockPos(1, 1, 1), new BlockPos(8, 8, 8), 0);
            var b = define(h, "t_prio_b", new BlockPos(1, 1, 1), new BlockPos(8, 8, 8), 0);
            a.setFlag(Flags.PVP, State.ALLOW);
            b.setFlag(Flags.PVP, State.DENY);
            // Each region is touched after its flag changes, which keeps this test in the
            // mutate-then-touch order the other tests use.
            store(h).touch(a);
            store(h).touch(b);

            var p = h.m_177449_(new BlockPos(4, 4, 4));
            h.m_277053_(RegionQuery.allows(h.m_177100_(), p, Flags.PVP), "deny beats allow at one priority");

            // Raise only the allow region: it now outranks the deny.
            a.setPriority(5);
            // After raising a to priority 5, the query at p must follow a's ALLOW over b's DENY,
            // which sits at 0.
            store(h).touch(a);
            h.m_246336_(RegionQuery.allows(h.m_177100_(), p, Flags.PVP), "the higher priority allow wins");

            // Default (no value anywhere): allowed.
            var outside = h.m_177449_(new BlockPos(20, 1, 20));
            // (20,1,20) is outside both 1..8 boxes, so no region supplies PVP and the default
            // decides.
            h.m_246336_(RegionQuery.allows(h.m_177100_(), outside, Flags.PVP), "default allow outside");
        }, "t_prio_a", "t_prio_b");
    }

    /**
     * The parent spans 1..10 in x and z and the child 3..5, so (4,4,4) is in both and (8,4,8) only
     * in the parent.
     */
    @GameTest(m_177046_ = EMPTY)
    public void child_inherits_from_parent_and_speaks_for_it(GameTestHelper h) {
        finish(h, () -> {
            var parent = define(h, "t_parent", new BlockPos(1, 1, 1), new BlockPos(10, 8, 10), 0);
            var child = define(h, "t_child", new BlockPos(3, 1, 3), new BlockPos(5, 8, 5), 0);
            parent.setFlag(Flags.MOB_SPAWNING, State.DENY);
            parent.setFlag(Flags.PVP, State.DENY);
            // Linking the parent only takes effect in the store after the touch that follows, as
            // in the other mutations.
            child.setParentId(parent.id());
            child.setFlag(Flags.PVP, State.ALLOW);
            store(h).touch(parent);
            store(h).touch(child);

            var inChild = h.m_177449_(new BlockPos(4, 4, 4));
            List<Region> here = store(h).at(inChild);
            // Expects at to drop the parent where its child matches. Inheritance at inChild must
            // therefore come through the parent link, not through the parent being listed.
            h.m_246336_(here.contains(child) && !here.contains(parent), "the parent is left out where the child applies");

            // Child unset inherits the parent's deny; the child's own allow overrides the parent.
            h.m_277053_(RegionQuery.allows(h.m_177100_(), inChild, Flags.MOB_SPAWNING), "child inherits the parent's deny");
            h.m_246336_(RegionQuery.allows(h.m_177100_(), inChild, Flags.PVP), "the child's own value overrides the parent");

            // The parent still applies outside the child.
            var outsideChild = h.m_177449_(new BlockPos(8, 4, 8));
            // PVP DENY on the parent applies at (8,4,8), where the child's ALLOW does not reach.
            h.m_277053_(RegionQuery.allows(h.m_177100_(), outsideChild, Flags.PVP), "the parent still applies outside the child");
        }, "t_child", "t_parent");
    }

    @GameTest(m_177046_ = EMPTY)
    public void build_is_for_members_unless_set_explicitly(GameTestHelper h) {
        // Both players come from the helper, and membership is keyed by the UUID from m_20148_.
        // The member and stranger checks therefore depend on the two having different ids.
        Player member = h.m_177368_();
        Player stranger = h.m_177368_();
        finish(h, () -> {
            var r = define(h, "t_build", new BlockPos(1, 1, 1), new BlockPos(8, 8, 8), 0);
            r.addMember(member.m_20148_());
            store(h).touch(r);

            var in = h.m_177449_(new BlockPos(4, 4, 4));
            var out = h.m_177449_(new BlockPos(20, 4, 20));

            // Inside the member's region: members may build, others may not.
            h.m_246336_(RegionQuery.allows(h.m_177100_(), in, Flags.BLOCK_BREAK, member), "a member may break");
            h.m_277053_(RegionQuery.allows(h.m_177100_(), in, Flags.BLOCK_BREAK, stranger), "a stranger may not");

            // Outside every build-protection: anyone may build.
            h.m_246336_(RegionQuery.allows(h.m_177100_(), out, Flags.BLOCK_BREAK, stranger), "anyone may build where nothing protects");

            // A BUILD override applies to every build-family flag.
            r.setFlag(Flags.BUILD, State.ALLOW);
            store(h).touch(r);
            // BLOCK_BREAK has no value of its own here, so the explicit BUILD ALLOW lets even a
            // non-member break.
            h.m_246336_(RegionQuery.allows(h.m_177100_(), in, Flags.BLOCK_BREAK, stranger), "block-break falls back to an explicit build allow");

            // BUILD deny with no flag of its own also stops members.
            r.setFlag(Flags.BUILD, State.DENY);
            store(h).touch(r);
            // With BUILD set to DENY and BLOCK_PLACE unset, membership no longer grants placing.
            h.m_277053_(RegionQuery.allows(h.m_177100_(), in, Flags.BLOCK_PLACE, member), "an explicit build deny stops members too");

            // But a flag set on its own beats the BUILD fallback...
            r.setFlag(Flags.BLOCK_PLACE, State.ALLOW);
            store(h).touch(r);
            // BLOCK_PLACE ALLOW is read before the BUILD fallback, so the member may place again
            // despite BUILD DENY.
            h.m_246336_(RegionQuery.allows(h.m_177100_(), in, Flags.BLOCK_PLACE, member), "a flag set on its own beats the build fallback");
            // ...and only that flag: break still sees the BUILD deny.
            h.m_277053_(RegionQuery.allows(h.m_177100_(), in, Flags.BLOCK_BREAK, member), "other build-family flags still see the deny");
        }, "t_build");
    }

    @GameTest(m_177046_ = EMPTY)
    public void passthrough_region_does_not_protect(GameTestHelper h) {
        Player stranger = h.m_177368_();
        finish(h, () -> {
            var r = define(h, "t_pass", new BlockPos(1, 1, 1), new BlockPos(8, 8, 8), 0);
            // PASSTHROUGH ALLOW turns off the region's build protection but not its other flags,
            // as the GREETING lookup below checks.
            r.setFlag(Flags.PASSTHROUGH, State.ALLOW);
            r.setFlag(Flags.GREETING, "hello");
            store(h).touch(r);

            var in = h.m_177449_(new BlockPos(4, 4, 4));
            // Inside: strangers build freely.
            h.m_246336_(RegionQuery.allows(h.m_177100_(), in, Flags.BLOCK_BREAK, stranger), "a passthrough region lets strangers build");
            // Its other flags still apply.
            h.m_246336_("hello".equals(RegionQuery.value(h.m_177100_(), in, Flags.GREETING)), "but its other flags still apply");
        }, "t_pass");
    }

    @GameTest(m_177046_ = EMPTY)
    public void global_region_applies_everywhere_and_is_overridden(GameTestHelper h) {
        finish(h, () -> {
            // The global region is shared and never listed for cleanup, so the inner finally
            // clears its PVP value with a null flag and touches it again. Without that, later
            // tests would see PVP denied everywhere.
            var global = store(h).global();
            global.setFlag(Flags.PVP, State.DENY);
            store(h).touch(global);
            try {
                var r = define(h, "t_global_r", new BlockPos(1, 1, 1), new BlockPos(4, 4, 4), 0);
                r.setFlag(Flags.PVP, State.ALLOW);
                store(h).touch(r);

                // Everywhere else, the global deny applies.
                h.m_277053_(RegionQuery.allows(h.m_177100_(), h.m_177449_(new BlockPos(20, 1, 20)), Flags.PVP), "the global deny applies in the open");
                // Inside the region the local allow overrides it.
                h.m_246336_(RegionQuery.allows(h.m_177100_(), h.m_177449_(new BlockPos(2, 2, 2)), Flags.PVP), "a region overrides the global value");
            } finally {
                // Clean the global flag back out.
                global.setFlag(Flags.PVP, null);
                store(h).touch(global);
            }
        }, "t_global_r");
    }

    /**
     * Both boxes cover 1..8 with priorities 0 and 3. For non-state flags the highest-priority
     * region that sets a value wins, and lower regions fill in flags the higher one leaves unset.
     */
    @GameTest(m_177046_ = EMPTY)
    public void non_state_flags_take_the_top_priority_value(GameTestHelper h) {
        finish(h, () -> {
            var low = define(h, "t_msg_low", new BlockPos(1, 1, 1), new BlockPos(8, 8, 8), 0);
            var high = define(h, "t_msg_high", new BlockPos(1, 1, 1), new BlockPos(8, 8, 8), 3);
            low.setFlag(Flags.DENY_MESSAGE, "low");
            low.setFlag(Flags.HEAL_DELAY, 7);
            high.setFlag(Flags.DENY_MESSAGE, "high");
            store(h).touch(low);
            store(h).touch(high);

            var in = h.m_177449_(new BlockPos(4, 4, 4));
            h.m_246336_("high".equals(RegionQuery.denyMessage(h.m_177100_(), in)), "the higher priority message wins");
            // A flag set only on the lower region still comes through.
            h.m_246336_(Integer.valueOf(7).equals(RegionQuery.value(h.m_177100_(), in, Flags.HEAL_DELAY)), "a flag only the lower region sets still comes through");

            var outside = h.m_177449_(new BlockPos(20, 1, 20));
            // With no region setting a deny message at (20,1,20), denyMessage returns the fixed
            // default text.
            h.m_246336_("You can't do that here.".equals(RegionQuery.denyMessage(h.m_177100_(), outside)), "default message outside");
        }, "t_msg_low", "t_msg_high");
    }

    @GameTest(m_177046_ = EMPTY)
    public void region_survives_a_save_and_load(GameTestHelper h) {
        finish(h, () -> {
            // Built directly and never added to the store, so finish is given no ids and nothing
            // needs removing.
            var r = new Region("t_save", h.m_177100_().m_46472_(),
                    Cuboid.of(h.m_177449_(new BlockPos(1, 1, 1)), h.m_177449_(new BlockPos(5, 5, 5))),
                    RegionType.CLAIM);
            r.setName("Saved plot");
            r.setPriority(4);
            r.setParentId("t_save_parent");
            UUID owner = UUID.randomUUID();
            UUID member = UUID.randomUUID();
            r.addOwner(owner);
            r.addMember(member);
            r.addRank("Gold");
            r.setFlag(Flags.PVP, State.DENY);
            r.setFlag(Flags.GREETING, "Welcome");
            r.setFlag(Flags.HEAL_AMOUNT, 2);
            r.setFlag(Flags.HEAL_MIN_HEALTH, 4.5);
            r.setFlag(Flags.EXIT_OVERRIDE, true);
            r.setFlag(Flags.DENY_SPAWN, Set.of("minecraft:creeper", "minecraft:zombie"));
            r.setFlag(Flags.TELEPORT, FlagLocation.of(h.m_177100_(), 1.5, 64.0, -3.5, 90.0F, 10.0F));
            r.setFlag(Flags.GAME_MODE, GameType.ADVENTURE);
            // typeData is a free-form tag saved with the region, and the price key checks that it
            // round-trips.
            r.typeData().m_128405_("price", 1200);

            // A flag id the registry does not know survives via the raw tag.
            CompoundTag tag = r.save();
            // Writes an extra key into the saved flags compound after save, so load must keep
            // entries it cannot match to a registered flag.
            tag.m_128469_("flags").m_128359_("othermod-flag", "kept");
            var back = Region.load(tag);

            h.m_246336_(back.id().equals("t_save") && back.name().equals("Saved plot"), "id and name");
            h.m_246336_(back.type() == RegionType.CLAIM && back.priority() == 4 && "t_save_parent".equals(back.parentId()), "type, priority, parent");
            h.m_246336_(back.bounds().equals(r.bounds()), "bounds");
            // The rank was added as "Gold" and is queried as "gold", so this passes only if rank
            // lookup ignores case. It also checks that a member does not become an owner.
            h.m_246336_(back.isOwner(owner) && back.isMember(member) && !back.isOwner(member) && back.hasRank("gold"), "people and ranks");
            h.m_246336_(back.flag(Flags.PVP) == State.DENY, "state flag");
            h.m_246336_("Welcome".equals(back.flag(Flags.GREETING)), "string flag");
            h.m_246336_(Integer.valueOf(2).equals(back.flag(Flags.HEAL_AMOUNT)), "int flag");
            h.m_246336_(Double.valueOf(4.5).equals(back.flag(Flags.HEAL_MIN_HEALTH)), "double flag");
            h.m_246336_(Boolean.TRUE.equals(back.flag(Flags.EXIT_OVERRIDE)), "boolean flag");
            h.m_246336_(Set.of("minecraft:creeper", "minecraft:zombie").equals(back.flag(Flags.DENY_SPAWN)), "set flag");
            FlagLocation loc = back.flag(Flags.TELEPORT);
            // Only x, z, yaw and dimension are compared, so y and pitch can change through save
            // and load without failing here.
            h.m_246336_(loc != null && loc.x() == 1.5 && loc.z() == -3.5 && loc.yaw() == 90.0F
                    && loc.dimension().equals(h.m_177100_().m_46472_()), "location flag");
            h.m_246336_(back.flag(Flags.GAME_MODE) == GameType.ADVENTURE, "game mode flag");
            h.m_246336_(back.typeData().m_128451_("price") == 1200, "type data");
            // The unknown-to-us flag round-tripped verbatim.
            h.m_246336_("kept".equals(back.save().m_128469_("flags").m_128461_("othermod-flag")), "an unknown flag is kept through save and load");
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void removing_a_parent_detaches_its_children(GameTestHelper h) {
        finish(h, () -> {
            var parent = define(h, "t_rm_parent", new BlockPos(1, 1, 1), new BlockPos(8, 8, 8), 0);
            var child = define(h, "t_rm_child", new BlockPos(2, 2, 2), new BlockPos(4, 4, 4), 0);
            child.setParentId(parent.id());
            store(h).touch(child);

            // remove must return true for an existing id and, in the same call, clear parentId on
            // every child pointing at it. The child is checked without being touched again.
            h.m_246336_(store(h).remove(parent.id()), "parent removed");
            h.m_246336_(child.parentId() == null, "child no longer points at the missing parent");
            // (6,6,6) is inside the parent's 1..8 box but outside the child's 2..4, so only the
            // parent could have appeared there.
            h.m_277053_(store(h).at(h.m_177449_(new BlockPos(6, 6, 6))).contains(parent), "the removed region is out of the index");
        }, "t_rm_child", "t_rm_parent");
    }
}
