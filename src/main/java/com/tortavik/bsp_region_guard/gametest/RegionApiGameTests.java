/*
 * Runs the region API inside a live level as a set of game tests, checking what callers see and
 * what they are refused. Each test registers regions straight into the level's RegionStore, then
 * reads them back as RegionView, WorldView or FlagInfo records, or edits them through the
 * RegionAdmin surface and the /rg helpers in RegionEdits, and checks the outcome. Every admin edit
 * passes an edit version read from the region just before the call, so a test that makes several
 * edits rereads it each time. RegionChangedEvent and ClaimAbandonedEvent are captured by listeners
 * registered once on the Forge bus into two static lists that every test shares. Each test removes
 * its own regions in a finally block, and tests that flip CLAIMS_IN_PVP_WORLDS put the old value
 * back there too.
 */
package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.api.Border;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.api.FlagInfo;
import com.tortavik.bsp_region_guard.api.RegionAdmin;
import com.tortavik.bsp_region_guard.api.RegionGuardApi;
import com.tortavik.bsp_region_guard.api.RegionView;
import com.tortavik.bsp_region_guard.api.WorldView;
import com.tortavik.bsp_region_guard.api.event.ClaimAbandonedEvent;
import com.tortavik.bsp_region_guard.api.event.RegionChangedEvent;
import com.tortavik.bsp_region_guard.claim.ClaimData;
import com.tortavik.bsp_region_guard.claim.OwnerFlags;
import com.tortavik.bsp_region_guard.command.RegionEdits;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.flag.FlagContext;
import com.tortavik.bsp_region_guard.flag.FlagRegistry;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.IntFlag;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.mine.MineData;
import com.tortavik.bsp_region_guard.mine.Mines;
import com.tortavik.bsp_region_guard.protection.TotemRule;
import com.tortavik.bsp_region_guard.protection.WorldBorders;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionChanges;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The typed Region API in a live level: views of every kind, flag reports,
 * change events, and the admin surface's version rules. Each test removes
 * the regions it made.
 */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class RegionApiGameTests {

    private static final String EMPTY = "empty";

    /** A flag another mod registered, to prove flags() includes it. */
    static final IntFlag OTHER_MODS_FLAG = FlagRegistry.register(
            new IntFlag("rgapi-test-count", 3))
            .describe("Other mod", "a flag another mod registered");

    /** Events seen by the listeners registered in listen(). */
    private static final List<RegionChangedEvent> EVENTS = new ArrayList<>();
    /**
     * Unlike EVENTS, this list is never drained by id, so the tests that read it clear it first
     * and then search it with anyMatch.
     */
    private static final List<ClaimAbandonedEvent> ABANDONED = new ArrayList<>();
    /**
     * Shared by every test instance; read and set only inside the synchronized listen(), so the
     * two listeners are registered once per run.
     */
    private static boolean listening = false;

    /**
     * Looks the store up through RegionStore.get on every call instead of keeping it, so each test
     * works on the store for its own level.
     */
    private static RegionStore store(GameTestHelper h) {
        return RegionStore.get(h.m_177100_());
    }

    /**
     * Every admin call in this class passes "test" as the actor and gets a Result back; refusals
     * come back as a Result whose ok() is false, not as exceptions.
     */
    private static RegionAdmin admin() {
        return RegionGuardApi.get().admin();
    }

    /**
     * Each corner triple is a small offset such as (1, 1, 1) and goes through h.m_177449_ before
     * Cuboid.of joins the two; every call here gives the smaller corner first.
     */
    private static Cuboid box(GameTestHelper h, int x1, int y1, int z1,
                              int x2, int y2, int z2) {
        return Cuboid.of(h.m_177449_(new BlockPos(x1, y1, z1)),
                h.m_177449_(new BlockPos(x2, y2, z2)));
    }

    /**
     * Puts a region straight into the store, past every RegionAdmin rule, so a test can set up
     * states the admin API would refuse, such as a plot for sale with no price. The tests read
     * fields of the returned object after admin edits, so they rely on the store keeping this same
     * instance.
     */
    private static Region add(GameTestHelper h, String id, RegionType type, Cuboid box) {
        // The region's world key comes from the test level, so views and admin calls on that level
        // find it.
        Region r = new Region(id, h.m_177100_().m_46472_(), box, type);
        // Every helper-made region starts at priority 1; the priority and preview tests compare
        // against that value, for example a plot at 0 nested inside one at 1.
        r.setPriority(1);
        // The change is recorded at add, so a create and later edits in the same tick reach
        // listeners as one CREATED event.
        store(h).add(r);
        return r;
    }

    /**
     * Registering a second time would record each event twice and break every size() == 1 check,
     * so the static flag turns later calls into no-ops.
     */
    private static synchronized void listen() {
        if (listening) return;
        listening = true;
        // Appends under the EVENTS lock, the same lock eventsFor takes while it drains, so a post
        // never lands in the middle of a removeIf.
        MinecraftForge.EVENT_BUS.addListener(
                (RegionChangedEvent e) -> { synchronized (EVENTS) { EVENTS.add(e); } });
        // Records every abandoned claim; the refund and ownerless-claim tests clear this list just
        // before the removal they check.
        MinecraftForge.EVENT_BUS.addListener(
                (ClaimAbandonedEvent e) -> { synchronized (ABANDONED) { ABANDONED.add(e); } });
    }

    /** Takes the recorded events for this level and id, in posting order. */
    private static List<RegionChangedEvent> eventsFor(GameTestHelper h, String id) {
        // Post the pending changes before looking.
        RegionChanges.flush(h.m_177100_().m_7654_());

        // Flushing first makes the changes from this tick post now, so the list holds one event
        // per coalesced change rather than waiting for the tick to end.
        List<RegionChangedEvent> out;
        synchronized (EVENTS) {
            out = new ArrayList<>();
            // Matching events are removed as they are copied, so a second call for the same id
            // returns only newer ones. The identity check on the level keeps events from other
            // test levels apart. After a rename, a call for "api_ev" takes the REMOVED and leaves
            // the CREATED for "api_ev2" to a later call.
            EVENTS.removeIf(e -> {
                if (e.regionId().equals(id) && e.level() == h.m_177100_()) {
                    out.add(e);
                    return true;
                }
                return false;
            });
        }
        // The order is posting order, because removeIf walks EVENTS from the front.
        return out;
    }

    /** Remove every test region so the tests stay independent. */
    private static void cleanUp(GameTestHelper h, String... ids) {
        // An id that was never made, or was already removed or renamed away, fails the has check
        // and is skipped, so a finally block can list every id the test might have used.
        for (String id : ids) {
            if (store(h).has(id)) store(h).remove(id);
        }
    }

    /**
     * Returns the first view with that id, or null; some checks test for null first and others
     * assume the region is listed.
     */
    private static RegionView find(List<RegionView> all, String id) {
        return all.stream().filter(v -> v.id().equals(id)).findFirst().orElse(null);
    }

    // ------------------------------------------------------------------
    // Views of every kind.
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public void the_api_lists_one_region_of_each_kind(GameTestHelper h) {
        // The same level is passed to the view and admin calls and also keys the regions made by
        // add.
        ServerLevel level = h.m_177100_();
        // A random UUID stands for an owner with no player behind it; views report owners by id.
        UUID owner = UUID.randomUUID();
        try {
            // Holds a state flag and a string-set flag, so the view's flag map shows both ways of
            // turning a value into text.
            Region prot = add(h, "api_prot", RegionType.PROTECTED, box(h, 1, 1, 1, 2, 2, 2));
            prot.setFlag(Flags.TNT, State.DENY);
            prot.setFlag(Flags.ALLOWED_RANKS, Set.of("knight", "squire"));
            // Direct setter calls on a Region are followed by touch, as everywhere in this class
            // when a region is changed outside the admin API.
            store(h).touch(prot);

            // A plot for sale carrying a price and one value in its "owners" list.
            Region plot = add(h, "api_plot", RegionType.PLOT_FOR_SALE, box(h, 3, 1, 1, 4, 2, 2));
            ClaimData.set(plot, "price", 250L);
            OwnerFlags.set(plot, "owners", Flags.LIGHTER, State.DENY);
            store(h).touch(plot);

            // A claim with one owner and what was paid for it, read back through
            // claim().boughtFor().
            Region claim = add(h, "api_claim", RegionType.CLAIM, box(h, 5, 1, 1, 6, 2, 2));
            claim.addOwner(owner);
            ClaimData.set(claim, "boughtFor", 80L);
            store(h).touch(claim);

            // An open area 3 by 2 by 3 blocks with a cost of 2 per block.
            Region open = add(h, "api_open", RegionType.OPEN_FOR_BUYING, box(h, 1, 1, 4, 3, 2, 6));
            ClaimData.set(open, "costPerBlock", 2L);
            store(h).touch(open);

            // The fill has a single entry of weight 1000, the full total that mineFill requires in
            // the mine admin test.
            Region mine = add(h, "api_mine", RegionType.MINE, box(h, 5, 1, 4, 6, 2, 5));
            MineData.setFill(mine, List.of(new MineData.Entry(
                    ResourceLocation.parse("minecraft:stone"), 1000)));
            MineData.setIntervalSeconds(mine, 600);
            store(h).touch(mine);
            // Make the shell, so the mine names it and the shell is
            // listed as the mine's.
            Mines.makeShell(level, store(h), mine, 1);

            // Make sure the world default exists.
            store(h).global();

            // Lists every region of the level, the world default included.
            List<RegionView> all = RegionGuardApi.get().regions().all(level);

            RegionView p = find(all, "api_prot");
            // hasCorners is checked next to a non-null bounds, which the world default lacks.
            h.m_246336_(p != null && p.type().equals("protected") && p.bounds() != null
                    && p.hasCorners(), "the protected region is listed with its box");
            // Flag values come back as the text /rg flag prints, so DENY reads "deny".
            h.m_246336_("deny".equals(p.flags().get("tnt")),
                    "a set flag as /rg flag prints it: " + p.flags());
            h.m_246336_(!p.flags().containsKey("pvp"), "an unset flag is absent");
            // Set.of gives no fixed order, so the check asks only for one member and a comma, not
            // for "knight,squire" exactly.
            String ranks = p.flags().get("allowed-ranks");
            h.m_246336_(ranks != null && ranks.contains("knight") && ranks.contains(","),
                    "a string set is comma-joined: " + ranks);
            // Only the kinds that carry extra data fill claim(), mine(), world() or lists(); a
            // protected region has all four empty.
            h.m_246336_(p.claim() == null && p.mine() == null && p.world() == null
                    && p.lists().isEmpty(), "a protected region has no per-kind part");

            RegionView s = find(all, "api_plot");
            h.m_246336_(s.claim() != null && s.claim().price() == 250L, "a plot's price");
            // lists() maps a list name to that list's flag map, so "owners" then "lighter" gives
            // the value set through OwnerFlags.
            h.m_246336_("deny".equals(s.lists().get("owners").get("lighter")),
                    "a plot's OWNERS list: " + s.lists());

            RegionView c = find(all, "api_claim");
            h.m_246336_(c.type().equals("claim") && c.claim().boughtFor() == 80L
                    && c.owners().size() == 1 && c.owners().get(0).id().equals(owner),
                    "a claim's owner and what was paid");
            // The test never sets a "memberSet" list, so a claim's view carries it by itself.
            h.m_246336_(c.lists().containsKey("memberSet"),
                    "a claim has the owner's member choices");

            RegionView o = find(all, "api_open");
            // costPerBlock comes back as the 2L stored through ClaimData.
            h.m_246336_(o.claim() != null && o.claim().costPerBlock() == 2L,
                    "an open area's cost per block");

            RegionView m = find(all, "api_mine");
            // Fill entries come back with the block as the text id and the weight as stored.
            h.m_246336_(m.mine() != null && m.mine().intervalSeconds() == 600
                    && m.mine().fill().size() == 1
                    && m.mine().fill().get(0).block().equals("minecraft:stone")
                    && m.mine().fill().get(0).weight() == 1000, "a mine's fill and interval");
            // The shell's id is the mine's id followed by "_shell".
            h.m_246336_("api_mine_shell".equals(m.mine().shellId()),
                    "the mine names its shell");

            RegionView sh = find(all, "api_mine_shell");
            // shellOf names the mine, the reverse of the mine's shellId.
            h.m_246336_(sh != null && "api_mine".equals(sh.shellOf()),
                    "the shell is listed, marked as the mine's");

            // The world default has the id "__global__", kind "global", no bounds and a world
            // part.
            RegionView g = find(all, "__global__");
            h.m_246336_(g != null && g.type().equals("global") && g.bounds() == null
                    && g.world() != null, "the world default has null bounds and its world part");

            // view(id) gives the edit version; an unknown id gives null.
            h.m_246336_(RegionGuardApi.get().regions()
                    .view(level, "api_prot").version() == prot.editVersion(),
                    "view gives the edit version");
            // An id no region has gives null, not an exception.
            h.m_246336_(RegionGuardApi.get().regions()
                    .view(level, "api_nothing") == null, "an unknown id gives null");
            h.m_177412_();
        } finally {
            // The shell is listed here because makeShell made it as a region of its own; the world
            // default is never removed.
            cleanUp(h, "api_prot", "api_plot", "api_claim", "api_open", "api_mine",
                    "api_mine_shell");
        }
    }

    // ------------------------------------------------------------------
    // Flags: every registered flag, including other mods'.
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public void the_flag_list_has_every_flag_and_other_mods_flags(GameTestHelper h) {
        // The list comes from the live registry, so it includes OTHER_MODS_FLAG, which this class
        // registered when it loaded.
        List<FlagInfo> flags =
                RegionGuardApi.get().regions().flags();

        // Each lookup gives null when no flag has that name, and the checks test for null first.
        FlagInfo build = flags.stream().filter(f -> f.name().equals("build")).findFirst().orElse(null);
        FlagInfo tnt = flags.stream().filter(f -> f.name().equals("tnt")).findFirst().orElse(null);
        FlagInfo ranks = flags.stream().filter(f -> f.name().equals("allowed-ranks")).findFirst().orElse(null);
        FlagInfo drop = flags.stream().filter(f -> f.name().equals("item-drop")).findFirst().orElse(null);
        FlagInfo pvp = flags.stream().filter(f -> f.name().equals("pvp")).findFirst().orElse(null);
        FlagInfo other = flags.stream().filter(f -> f.name().equals(OTHER_MODS_FLAG.name()))
                .findFirst().orElse(null);

        // One FlagInfo per registered flag, nothing skipped and nothing doubled.
        h.m_246336_(flags.size() == FlagRegistry.all().size(),
                "every registered flag is listed");
        // def is the default as text; "build" is the state whose default text is "build", and
        // lists() says the flag takes per-list values.
        h.m_246336_(build != null && build.kind().equals("state")
                        && build.def().equals("build") && build.lists()
                        && build.group().equals("Protection"),
                "build: state, default build, lists, Protection");
        // A flag with lists() false takes one value, the case admin setFlag refuses with a list
        // name.
        h.m_246336_(tnt != null && tnt.def().equals("allow") && !tnt.lists()
                        && !tnt.about().isEmpty(), "tnt: default allow, one value, a description");
        h.m_246336_(ranks != null && ranks.kind().equals("string-set"),
                "allowed-ranks is a string set");
        // item-drop takes per-list values while pvp takes only one.
        h.m_246336_(drop != null && drop.lists() && pvp != null && !pvp.lists(),
                "item-drop has lists, pvp has one value");
        // The int default 3 comes back as the text "3", and the group is the first argument of
        // describe.
        h.m_246336_(other != null && other.kind().equals("int") && other.def().equals("3")
                        && other.group().equals("Other mod"), "another mod's flag is listed");
        h.m_177412_();
    }

    // ------------------------------------------------------------------
    // The world view: heights, PvP and the plot rule.
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY,
              m_177043_ = "rg-api-world")
    public void the_world_view_gives_heights_pvp_and_the_plot_rule(GameTestHelper h) {
        // The level whose world part is read; its dimension, heights and PvP state are compared
        // with the level's own values.
        ServerLevel level = h.m_177100_();
        // Saved first so the finally block can put back whatever the config held before.
        boolean claimsWere = RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.get();
        try {
            // With the switch off, the view follows the claim api.
            RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.set(false);
            // With the switch off, plotsAllowed must agree with claimsAllowedIn for the same
            // level.
            WorldView w = RegionGuardApi.get().regions().world(level);

            // The dimension is the level key's location as text. maxY is one below the level value
            // it is compared with because both heights are inclusive: if that value is 320, the
            // top block row is 319.
            h.m_246336_(w.dimension().equals(level.m_46472_().m_135782_().toString())
                    && w.minY() == level.m_141937_()
                    && w.maxY() == level.m_151558_() - 1,
                    "the world's heights, both inclusive");
            // The PvP flag is the one TotemRule.isPvpWorld gives for the level.
            h.m_246336_(w.pvpWorld() == TotemRule.isPvpWorld(level),
                    "whether it is a PvP world");
            // plotRule, shown in the message, names the reason for the yes or no.
            h.m_246336_(w.plotsAllowed()
                            == RegionGuardApi.get().claims()
                            .claimsAllowedIn(level),
                    "plots allowed as the claim api says: " + w.plotRule());

            // In a PvP world without plots, the switch allows them.
            if (w.pvpWorld() && !w.plotsAllowed()) {
                RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.set(true);
                // A fresh view is read after the config change, so its answer reflects the switch
                // as set at the call.
                WorldView after = RegionGuardApi.get()
                        .regions().world(level);
                // The reason then reads "config_allows".
                h.m_246336_(after.plotsAllowed()
                                && after.plotRule().equals("config_allows"),
                        "the config switch allows plots: " + after.plotRule());
            }
            h.m_177412_();
        } finally {
            // Runs whether the checks pass or not, so later tests see the config as before.
            RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.set(claimsWere);
        }
    }

    // ------------------------------------------------------------------
    // Change events, coalesced per tick.
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public void the_change_event_fires_once_per_change(GameTestHelper h) {
        // Registered before anything happens, so the first create is caught.
        listen();
        try {
            // Throws away anything still recorded for this id so the counts below start from zero.
            eventsFor(h, "api_ev"); // drain anything left from other tests

            // Create + a flag set in the same tick -> ONE CREATED, the
            // final state.
            Region r = add(h, "api_ev", RegionType.PROTECTED, box(h, 1, 1, 1, 3, 3, 3));
            // The flag is set in the same tick as the add, so it is folded into the create.
            r.setFlag(Flags.TNT, State.DENY);
            store(h).touch(r);
            // One CREATED whose version equals the edit version after the flag set, so the event
            // reports the final state.
            List<RegionChangedEvent> made = eventsFor(h, "api_ev");
            h.m_246336_(made.size() == 1
                            && made.get(0).change() == RegionChangedEvent.Change.CREATED
                            && made.get(0).version() == r.editVersion(),
                    "one CREATED for a create and a flag set in the same tick: " + made.size());

            // Two flag changes in the same tick -> ONE CHANGED.
            RegionAdmin.Result res = admin().setFlag(h.m_177100_(), "api_ev",
                    r.editVersion(), "test", "pvp", "deny", null);
            // The admin call returns ok() with a message that is shown only when the check fails.
            h.m_246336_(res.ok(), "flag set: " + res.message());
            // The second change goes through the /rg path.
            RegionEdits.flag(store(h), r, Flags.FIRE_SPREAD, "deny",
                    new FlagContext(h.m_177100_(), null));
            // Both changes, one through the API and one through the /rg path, came in one tick, so
            // they are merged into one CHANGED; timerOnly is false because they were edits.
            List<RegionChangedEvent> changed = eventsFor(h, "api_ev");
            h.m_246336_(changed.size() == 1
                            && changed.get(0).change() == RegionChangedEvent.Change.CHANGED
                            && !changed.get(0).timerOnly(),
                    "one CHANGED for two flag changes in a tick, from the api and from /rg");

            // Rename is one REMOVED for the old id and one CREATED for
            // the new id.
            RegionAdmin.Result renamed = admin().rename(h.m_177100_(), "api_ev",
                    r.editVersion(), "test", "api_ev2");
            h.m_246336_(renamed.ok() && "api_ev2".equals(renamed.regionId()),
                    "renamed: " + renamed.message());
            // Each id is drained separately; the old one should hold only a REMOVED.
            List<RegionChangedEvent> gone = eventsFor(h, "api_ev");
            List<RegionChangedEvent> came = eventsFor(h, "api_ev2");
            h.m_246336_(gone.size() == 1 && gone.get(0).change()
                            == RegionChangedEvent.Change.REMOVED,
                    "the old id is REMOVED");
            // renamedFrom on the CREATED names the old id, so a listener can link the two events.
            h.m_246336_(came.size() == 1 && came.get(0).change()
                            == RegionChangedEvent.Change.CREATED
                            && "api_ev".equals(came.get(0).renamedFrom()),
                    "the new id is CREATED, renamed from the old one");

            // Remove: one REMOVED.
            Region now = store(h).get("api_ev2");
            RegionAdmin.Result removed = admin().remove(h.m_177100_(), "api_ev2",
                    now.editVersion(), "test");
            // After a plain removal no region is left, so the result carries no id; compare the
            // refund test, where the plot stays and the id comes back.
            h.m_246336_(removed.ok() && removed.regionId() == null,
                    "removed: " + removed.message());
            List<RegionChangedEvent> rem = eventsFor(h, "api_ev2");
            h.m_246336_(rem.size() == 1 && rem.get(0).change()
                    == RegionChangedEvent.Change.REMOVED, "one REMOVED");
            h.m_177412_();
        } finally {
            cleanUp(h, "api_ev", "api_ev2");
        }
    }

    @GameTest(m_177046_ = EMPTY)
    public void a_mine_timer_keeps_the_edit_version(GameTestHelper h) {
        // The listener must be in place before the reset so the timer event is recorded.
        listen();
        ServerLevel level = h.m_177100_();
        try {
            // A mine with one fill entry and no shell.
            Region mine = add(h, "api_timer", RegionType.MINE, box(h, 2, 1, 2, 3, 2, 3));
            MineData.setFill(mine, List.of(new MineData.Entry(
                    ResourceLocation.parse("minecraft:stone"), 1000)));
            // Schedules a reset 300 seconds ahead; the events this and the add post are drained on
            // the next line.
            Mines.schedule(store(h), mine, 300);
            eventsFor(h, "api_timer");

            // A region keeps two counters: the edit version that admin calls check and the storage
            // version, which is saved with the region.
            int edit = mine.editVersion();
            int stored = mine.version();
            // The reset changes blocks only, so it must raise the storage version and leave the
            // edit version as it was.
            Mines.resetQuietly(level, store(h), mine);

            // The reset moved the storage version but not the edit version.
            h.m_246336_(mine.editVersion() == edit && mine.version() > stored,
                    "a reset moves the storage version, not the edit version");
            // The reset is one CHANGED marked timerOnly, carrying the same edit version as before.
            List<RegionChangedEvent> ev = eventsFor(h, "api_timer");
            h.m_246336_(ev.size() == 1 && ev.get(0).timerOnly()
                            && ev.get(0).version() == edit,
                    "CHANGED, marked timer only");

            // An edit carrying the version read before the reset still
            // goes through.
            RegionAdmin.Result interval = admin().mineInterval(level, "api_timer",
                    edit, "test", 120);
            h.m_246336_(interval.ok(), "an edit with the version read before the reset still goes through");
            h.m_177412_();
        } finally {
            // Mines.flush runs before the regions are removed, in both mine tests.
            Mines.flush();
            cleanUp(h, "api_timer");
        }
    }

    // ------------------------------------------------------------------
    // The version check and the rules the admin API keeps.
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public void admin_edits_check_the_version_and_the_rules(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        try {
            // Two boxes side by side on x (1 to 3 and 4 to 6), so either can be the other's parent
            // without overlap.
            Region a = add(h, "api_a", RegionType.PROTECTED, box(h, 1, 1, 1, 3, 3, 3));
            Region b = add(h, "api_b", RegionType.PROTECTED, box(h, 4, 1, 1, 6, 3, 3));
            // Every edit below reads a fresh version except the stale check, which reuses this one
            // on purpose.
            int v = a.editVersion();

            // A fresh version is accepted and raises it.
            RegionAdmin.Result set = admin().setFlag(level, "api_a", v, "test",
                    "tnt", "deny", null);
            // An accepted edit raises the edit version by one: with v = 5 the result carries 6,
            // and the region's TNT flag is now DENY.
            h.m_246336_(set.ok() && set.version() == v + 1
                    && a.flag(Flags.TNT) == State.DENY, "flag set, version raised: " + set.message());

            // A stale version is refused and changes nothing.
            RegionAdmin.Result stale = admin().setFlag(level, "api_a", v, "test",
                    "tnt", "allow", null);
            // Reusing v after it was raised is refused with stale() set, and TNT stays DENY.
            h.m_246336_(!stale.ok() && stale.stale()
                    && a.flag(Flags.TNT) == State.DENY, "a stale version is refused and nothing changes");

            // A null value clears the flag.
            RegionAdmin.Result cleared = admin().setFlag(level, "api_a",
                    set.version(), "test", "tnt", null, null);
            // set.version() is the version the first edit left, so it is current here; a null
            // value removes the flag instead of setting it.
            h.m_246336_(cleared.ok() && a.flag(Flags.TNT) == null, "flag cleared");

            // A text flag.
            h.m_246336_(admin().setFlag(level, "api_a", a.editVersion(), "test",
                    "greeting", "Hello there", null).ok(), "a text flag");

            // Unknown flags and lists on regions that don't have them.
            h.m_246336_(!admin().setFlag(level, "api_a", a.editVersion(), "test",
                    "no-such-flag", "allow", null).ok(), "an unknown flag is refused");
            // A list name on a region kind that has no such list is refused, even for a flag that
            // takes lists.
            h.m_246336_(!admin().setFlag(level, "api_a", a.editVersion(), "test",
                    "build", "allow", "members").ok(),
                    "a protected region has no members list");

            // Nesting: loops and the world default.
            h.m_246336_(admin().setParent(level, "api_a", a.editVersion(), "test",
                    "api_b").ok(), "a's parent is b");
            // a already has b as its parent, so making a the parent of b would close a loop; it is
            // refused and b keeps no parent.
            RegionAdmin.Result loop = admin().setParent(level, "api_b", b.editVersion(),
                    "test", "api_a");
            h.m_246336_(!loop.ok() && b.parentId() == null, "a parent loop is refused: " + loop.message());
            // The world default cannot be a parent.
            h.m_246336_(!admin().setParent(level, "api_b", b.editVersion(), "test",
                    "__global__").ok(), "the world default can't be a parent");
            // No region can take the world default's id through the API.
            h.m_246336_(!admin().rename(level, "api_b", b.editVersion(), "test",
                    "__global__").ok(), "nothing is renamed to the world default");
            // The /rg rename path keeps the same rule.
            h.m_246336_(!RegionEdits.rename(
                    store(h), b, "__global__").ok(), "nor by /rg rename");
            // setName changes the display name, not the id.
            h.m_246336_(admin().setName(level, "api_b", b.editVersion(), "test",
                    "Market Square").ok() && b.id().equals("api_b")
                    && b.name().equals("Market Square"), "setName keeps the id");

            // Priority and shape, with the world's height enforced.
            h.m_246336_(admin().setPriority(level, "api_b", b.editVersion(), "test", 7).ok()
                    && b.priority() == 7, "priority");
            // The level's height value is used to build a box whose top is five above it.
            int top = level.m_151558_();
            // Only the top changes; the other five faces are b's own.
            Cuboid tall = new Cuboid(b.bounds().minX(), b.bounds().minY(), b.bounds().minZ(),
                    b.bounds().maxX(), top + 5, b.bounds().maxZ());
            // The box is refused and b keeps its old bounds, still below that height.
            h.m_246336_(!admin().redefine(level, "api_b", b.editVersion(), "test",
                    tall).ok() && b.bounds().maxY() < top,
                    "a box beyond the world's height is refused");

            // A protected region can't become a mine, nor a plot for sale
            // without a price.
            h.m_246336_(!admin().setType(level, "api_b", b.editVersion(), "test",
                    "mine").ok(), "protected can't become a mine through setType");
            // A protected region with no price stored cannot become a plot for sale.
            h.m_246336_(!admin().setType(level, "api_b", b.editVersion(), "test",
                    "plot_for_sale").ok(), "a plot for sale needs a price first");

            // The world default is never removed and keeps its kind.
            RegionView g = RegionGuardApi.get()
                    .regions().view(level, "__global__");
            // The view should exist because the store keeps a world default; when it is null, the
            // version is read from the store instead.
            int gv = g == null ? store(h).global().editVersion() : g.version();
            // Refused, and the store still has its world default afterwards.
            h.m_246336_(!admin().remove(level, "__global__", gv, "test").ok()
                    && store(h).hasGlobal(), "the world default is never removed");
            // The /rg remove path refuses it the same way.
            h.m_246336_(!RegionEdits
                    .remove(store(h), store(h).global()).ok(), "nor by /rg remove");
            // The world default keeps its kind.
            h.m_246336_(!admin().setType(level, "__global__", gv, "test",
                    "protected").ok(), "the world default keeps its kind");
            // The world border is set, then put back as it was.
            Border before = WorldBorders.of(level);
            try {
                // The border is set through the world default's edit version, since the call names no
                // region id.
                RegionAdmin.Result border = admin().border(level,
                        store(h).global().editVersion(), "test", new Border(0, 0, 4000));
                h.m_246336_(border.ok() && WorldBorders.of(level) != null
                                && WorldBorders.of(level).size() == 4000,
                        "the border is set: " + border.message());
            } finally {
                // Puts the border back as it was before this test.
                WorldBorders.set(level, before);
            }
            h.m_177412_();
        } finally {
            cleanUp(h, "api_a", "api_b");
        }
    }

    @GameTest(m_177046_ = EMPTY)
    public void admin_sets_a_claims_lists_and_people_offline(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // Three random UUIDs for people with no player online, so every member and owner change
        // here works by UUID alone.
        UUID owner = UUID.randomUUID();
        UUID friend = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        try {
            // A claim with one owner, so the "last owner" rule applies below.
            Region claim = add(h, "api_cl", RegionType.CLAIM, box(h, 1, 1, 1, 4, 3, 4));
            claim.addOwner(owner);
            store(h).touch(claim);

            // Per-list values for a claim's members and owners.
            RegionAdmin.Result members = admin().setFlag(level, "api_cl",
                    claim.editVersion(), "test", "chest-access",
                    "deny", "members");
            // With a list name, the value goes into that list of the claim, read here through
            // OwnerFlags.values.
            h.m_246336_(members.ok() && "deny".equals(
                    OwnerFlags.values(claim, "members").get("chest-access")),
                    "a claim's members value: " + members.message());
            // The same goes for the claim's owners list.
            h.m_246336_(admin().setFlag(level, "api_cl", claim.editVersion(), "test",
                    "lighter", "deny", "owners").ok(), "a claim's owners value");
            // A flag with one value takes no list.
            h.m_246336_(!admin().setFlag(level, "api_cl", claim.editVersion(), "test",
                    "pvp", "deny", "members").ok(), "pvp has one value");

            // Offline members, by UUID.
            h.m_246336_(admin().addMember(level, "api_cl", claim.editVersion(), "test",
                    friend).ok() && claim.members().contains(friend),
                    "an offline member added by UUID");

            // The last owner of a claim can't be removed.
            RegionAdmin.Result last = admin().removeOwner(level, "api_cl",
                    claim.editVersion(), "test", owner);
            // Removing the only owner is refused and the owner stays.
            h.m_246336_(!last.ok() && claim.isOwner(owner),
                    "the last owner of a claim stays: " + last.message());
            // Once a second owner is added, the first owner is no longer the last.
            h.m_246336_(admin().addOwner(level, "api_cl", claim.editVersion(), "test",
                    second).ok(), "a second owner");
            // Now the first owner can go.
            h.m_246336_(admin().removeOwner(level, "api_cl", claim.editVersion(), "test",
                    owner).ok() && !claim.isOwner(owner),
                    "then the first may go");

            // A claim keeps its kind and is not put up for sale by staff.
            h.m_246336_(!admin().setType(level, "api_cl", claim.editVersion(), "test",
                    "protected").ok(), "a claim keeps its kind");
            // Staff cannot put a claim up for sale through the API.
            h.m_246336_(!admin().sale(level, "api_cl", claim.editVersion(), "test",
                    50L).ok(), "a claim is not put up for sale by staff");
            h.m_177412_();
        } finally {
            cleanUp(h, "api_cl");
        }
    }

    @GameTest(m_177046_ = EMPTY,
              m_177042_ = 200)
    public void admin_changes_a_mines_fill_interval_and_shell(GameTestHelper h) {
        // The mine starts with no fill; every setting below comes through admin calls.
        ServerLevel level = h.m_177100_();
        try {
            Region mine = add(h, "api_mn", RegionType.MINE, box(h, 3, 1, 3, 5, 3, 5));

            // Fill weights must sum to 1000.
            RegionAdmin.Result fill = admin().mineFill(level, "api_mn",
                    mine.editVersion(), "test",
                    List.of(new RegionView.Fill("minecraft:stone", 900),
                            new RegionView.Fill("minecraft:iron_ore", 100)),
                    "minecraft:stone");
            // Weights 900 + 100 = 1000 are accepted, and both entries are stored.
            h.m_246336_(fill.ok() && MineData.fill(mine).size() == 2,
                    "fill set: " + fill.message());
            // A single entry of 500 totals 500, not 1000, and is refused.
            h.m_246336_(!admin().mineFill(level, "api_mn", mine.editVersion(), "test",
                    List.of(new RegionView.Fill("minecraft:stone", 500)), null).ok(),
                    "50% is refused");

            // The interval is stored and the next reset scheduled.
            RegionAdmin.Result every = admin().mineInterval(level, "api_mn",
                    mine.editVersion(), "test", 300);
            // Setting the interval stores 300 and schedules the next reset, so nextResetAt is
            // above zero.
            h.m_246336_(every.ok() && MineData.intervalSeconds(mine) == 300
                    && MineData.nextResetAt(mine) > 0, "interval set");

            // The reset spawn, in the mine's own world.
            h.m_246336_(admin().mineSpawn(level, "api_mn", mine.editVersion(), "test",
                    new RegionView.Location(level.m_46472_().m_135782_().toString(),
                            1.5, 80.0, 2.5, 0, 0)).ok()
                    && MineData.spawn(mine) != null, "reset spawn set");

            // A shell of size 2.
            h.m_246336_(admin().mineShell(level, "api_mn", mine.editVersion(), "test", 2).ok()
                    && store(h).has("api_mn_shell"), "a shell made");

            // Reset now.
            h.m_246336_(admin().resetMine(level, "api_mn", "test").ok(), "reset now");

            // A shell is neither removed nor renamed alone; it goes with
            // its mine.
            Region shell = store(h).get("api_mn_shell");
            // Removing the shell on its own is refused, and it stays in the store.
            h.m_246336_(!admin().remove(level, "api_mn_shell", shell.editVersion(),
                    "test").ok() && store(h).has("api_mn_shell"),
                    "a shell alone is not removed");
            // Renaming it alone is refused too.
            h.m_246336_(!admin().rename(level, "api_mn_shell", shell.editVersion(),
                    "test", "other").ok(), "a shell is not renamed alone");
            // Removing the mine also removes its shell.
            h.m_246336_(admin().remove(level, "api_mn", mine.editVersion(), "test").ok()
                    && !store(h).has("api_mn") && !store(h).has("api_mn_shell"),
                    "removing the mine takes its shell");
            h.m_177412_();
        } finally {
            // Flushed before cleanup, as in the timer test.
            Mines.flush();
            cleanUp(h, "api_mn", "api_mn_shell");
        }
    }

    // ------------------------------------------------------------------
    // Staff removing a claim through the API refunds its owner.
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY,
              m_177043_ = "rg-api-claim-removal")
    public void staff_removing_a_claim_refunds_the_owner(GameTestHelper h) {
        // Needed for ABANDONED, which this test reads.
        listen();
        ServerLevel level = h.m_177100_();
        // A mock player from TestPlayers stands in as the owner so the owner's bank balance can be
        // read.
        ServerPlayer owner = TestPlayers.mockServerPlayer(h);
        try {
            Region claim = add(h, "api_rf", RegionType.CLAIM, box(h, 1, 1, 1, 4, 3, 4));
            // The owner is stored by the UUID that owner.m_20148_() gives, the same UUID the event
            // check compares with.
            claim.addOwner(owner.m_20148_());
            // Bought from a plot, with its original price.
            claim.typeData().m_128359_("origin", "plot");
            ClaimData.set(claim, "originalPrice", 100L);
            ClaimData.set(claim, "boughtFor", 100L);
            store(h).touch(claim);

            // The balance before removal is the base for the refund check.
            long before = BspCore
                    .balance(owner);

            // Cleared so only this removal's event can match.
            synchronized (ABANDONED) { ABANDONED.clear(); }
            RegionAdmin.Result gone = admin().remove(level, "api_rf",
                    claim.editVersion(), "test");
            h.m_246336_(gone.ok(), "removed: " + gone.message());

            // Half the price goes back to the owner's bank.
            h.m_246336_(BspCore
                    .balance(owner) == before + 50L,
                    "half the price back to the owner's bank: "
                            + (BspCore
                            .balance(owner) - before));

            // The plot goes back on sale at its price, with no owners.
            h.m_246336_(claim.type() == RegionType.PLOT_FOR_SALE
                            && claim.owners().isEmpty()
                            && ClaimData.price(claim) == 100L,
                    "an admin plot goes back on sale");

            // The plot stays, so the result names it with its new version.
            h.m_246336_("api_rf".equals(gone.regionId())
                            && gone.version() == claim.editVersion(),
                    "the plot is still there, with its new version");

            // Listeners are told, with the refund and the owner.
            synchronized (ABANDONED) {
                // The event is marked as a system removal and carries the 50 refund and the owner.
                h.m_246336_(ABANDONED.stream().anyMatch(e ->
                                e.claimId().equals("api_rf") && e.system()
                                        && e.refund() == 50L
                                        && e.getEntity().m_20148_()
                                        .equals(owner.m_20148_())),
                        "ClaimAbandonedEvent: system, the refund, the owner");
            }
            h.m_177412_();
        } finally {
            cleanUp(h, "api_rf");
            // Runs even when a check fails.
            owner.m_146870_();
        }
    }

    // ------------------------------------------------------------------
    // Names and ids: the shell's id, a name that follows the id, and the
    // world default's id.
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public void renames_keep_shells_names_and_the_world_default_safe(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        try {
            Region mine = add(h, "api_rn", RegionType.MINE, box(h, 2, 1, 2, 3, 2, 3));
            // Regions here are made with add and makeShell, so the shell is in place before the
            // rename checks.
            Mines.makeShell(level, store(h), mine, 1); // "api_rn_shell"

            // An id too long for the shell's is refused.
            RegionAdmin.Result refused = admin().rename(level, "api_rn",
                    mine.editVersion(), "test", "a".repeat(28));
            h.m_246336_(!refused.ok() && store(h).has("api_rn")
                            && store(h).has("api_rn_shell"),
                    "an id too long for the shell's is refused, nothing half done: "
                            + refused.message());
            // The /rg rename path refuses a 30-character id the same way and leaves the shell
            // where it was.
            h.m_246336_(!RegionEdits.rename(
                    store(h), mine, "B".repeat(30)).ok()
                    && store(h).has("api_rn_shell"), "/rg rename refuses it too");
            // Create checks the same length for a new mine: 27 characters plus "_shell" makes 33.
            h.m_246336_(!admin().create(level, new RegionAdmin.NewRegion("m".repeat(27),
                            box(h, 5, 1, 5, 6, 2, 6), "mine", 0, null, null, 0, 0,
                            0, 0, List.of(), 0), "test").ok(),
                    "a mine id too long for a shell is refused at create");

            // A name that was the id follows the new id.
            Region plain = add(h, "api_rn_plain", RegionType.PROTECTED,
                    box(h, 5, 1, 5, 6, 2, 6));
            // The plain region was made without a name, so its name is its id; after the rename
            // the name is the new id too.
            RegionAdmin.Result moved = admin().rename(level, "api_rn_plain",
                    plain.editVersion(), "test", "api_rn_moved");
            // Looked up under the new id, since the old one no longer exists.
            Region now = store(h).get("api_rn_moved");
            h.m_246336_(moved.ok() && now != null
                            && now.name().equals("api_rn_moved"),
                    "a name that was the id follows the new id: "
                            + (now == null ? "-" : now.name()));

            // The world default's id can't be defined.
            h.m_246336_(!RegionEdits.create(
                    level, "__global__", box(h, 1, 3, 1, 2, 4, 2), 0).ok(),
                    "/rg define __global__ is refused");
            // Defining "__global__" through /rg is refused, as create and rename refuse it.
            h.m_177412_();
        } finally {
            cleanUp(h, "api_rn", "api_rn_shell", "api_rn_plain", "api_rn_moved");
        }
    }

    // ------------------------------------------------------------------
    // Priorities: a plot stays above the region it sits in, a mine above
    // its shell.
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public void plot_and_mine_priorities_keep_their_order(GameTestHelper h) {
        // Priorities are set partly by add (1) and partly by hand (5).
        ServerLevel level = h.m_177100_();
        try {
            // The outer area stays at priority 1 from add.
            Region outer = add(h, "api_pr_out", RegionType.OPEN_FOR_BUYING,
                    box(h, 1, 1, 1, 6, 3, 6));
            // The plot sits fully inside the outer area and is raised to 5 below.
            Region inner = add(h, "api_pr_in", RegionType.PLOT_FOR_SALE,
                    box(h, 2, 1, 2, 3, 2, 3));
            inner.setPriority(5);
            store(h).touch(inner);

            // A plot is never behind the region it sits inside.
            h.m_246336_(!admin().setPriority(level, "api_pr_in",
                            inner.editVersion(), "test", outer.priority()).ok()
                            && inner.priority() == 5,
                    "a plot inside another can't drop to its priority");

            // A higher priority is fine.
            h.m_246336_(admin().setPriority(level, "api_pr_in",
                    inner.editVersion(), "test", 9).ok(), "higher is fine");

            // A mine sits above its shell, and a shell below its mine, at
            // every priority change.
            Region mine = add(h, "api_pr_mine", RegionType.MINE, box(h, 1, 5, 1, 2, 6, 2));
            Mines.makeShell(level, store(h), mine, 1); // "api_pr_mine_shell"
            Region shell = store(h).get("api_pr_mine_shell");
            // The mine may not drop to its shell's priority.
            h.m_246336_(!admin().setPriority(level, "api_pr_mine", mine.editVersion(),
                            "test", shell.priority()).ok(),
                    "a mine stays above its shell");
            // The shell may not rise to its mine's priority.
            h.m_246336_(!admin().setPriority(level, "api_pr_mine_shell", shell.editVersion(),
                            "test", mine.priority()).ok(),
                    "a shell stays below its mine");
            h.m_177412_();
        } finally {
            // The shell id is listed because makeShell made it as a separate region.
            cleanUp(h, "api_pr_in", "api_pr_out", "api_pr_mine", "api_pr_mine_shell");
        }
    }

    // ------------------------------------------------------------------
    // Rename chains and a region replaced by id.
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public void events_follow_rename_chains_and_storage_replacing_a_region(GameTestHelper h) {
        // The listener must be in place before the moves.
        listen();
        try {
            Region r = add(h, "api_ch_a", RegionType.PROTECTED, box(h, 1, 1, 1, 2, 2, 2));
            // Drains the create so only rename events remain.
            eventsFor(h, "api_ch_a");

            // A→B→C inside one tick: B is never told, so C is CREATED
            // renamed from A.
            Region b = RegionEdits
                    .moveId(store(h), r, "api_ch_b");
            // Both moves happen in one tick, before any flush, so the middle id never reaches
            // listeners.
            RegionEdits
                    .moveId(store(h), b, "api_ch_c");
            List<RegionChangedEvent> c = eventsFor(h, "api_ch_c");
            // "api_ch_b" is drained after "api_ch_c" and must be empty.
            h.m_246336_(eventsFor(h, "api_ch_b").isEmpty(),
                    "the id between is never told");
            // The CREATED for C names A as its source, as if A had been renamed straight to C.
            h.m_246336_(c.size() == 1
                            && c.get(0).change() == RegionChangedEvent.Change.CREATED
                            && "api_ch_a".equals(c.get(0).renamedFrom()),
                    "A to B to C in a tick is C renamed from A");

            // A replacement via remove + add for one id is a CHANGED.
            Region now = store(h).get("api_ch_c");
            // seen is the edit version a caller could hold before the replacement.
            int seen = now.editVersion();
            // The copy is saved to a tag and its edit version is set back to 1, as an older stored
            // copy would have.
            CompoundTag older = now.save();
            older.m_128405_("editVersion", 1);
            // The loaded region has edit version 1 until keepEditVersionAtLeast raises it from the
            // live region's version.
            Region fromDb = Region.load(older);
            fromDb.keepEditVersionAtLeast(now.editVersion());
            // Remove then add under one id in the same tick.
            store(h).remove("api_ch_c");
            store(h).add(fromDb);
            // The pair is merged into one CHANGED, not a REMOVED and a CREATED.
            List<RegionChangedEvent> replaced = eventsFor(h, "api_ch_c");
            h.m_246336_(replaced.size() == 1
                            && replaced.get(0).change() == RegionChangedEvent.Change.CHANGED,
                    "remove and add in a tick is CHANGED");
            // The replacement's edit version is above the one seen before.
            h.m_246336_(fromDb.editVersion() > seen,
                    "the replaced region's edit version is above the one callers saw");
            h.m_177412_();
        } finally {
            cleanUp(h, "api_ch_a", "api_ch_b", "api_ch_c");
        }
    }

    // ------------------------------------------------------------------
    // The admin API is server-thread only, and null ids are refused.
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public void the_admin_api_refuses_other_threads_and_empty_ids(GameTestHelper h)
            throws InterruptedException {
        try {
            Region r = add(h, "api_th", RegionType.PROTECTED, box(h, 1, 1, 1, 2, 2, 2));
            // Read on the test thread and used by the other thread, so the only reason for refusal
            // is the thread.
            int v = r.editVersion();

            // Not the server thread: a refused Result, nothing changed.
            RegionAdmin.Result[] out = new RegionAdmin.Result[1];
            // A one-slot array lets the lambda hand the Result back, since it cannot assign a
            // local variable.
            Thread t = new Thread(() -> out[0] = admin().setFlag(h.m_177100_(),
                    "api_th", v, "test", "tnt", "deny", null));
            t.start();
            // Waits at most 5000 ms; if the thread has not finished, out[0] stays null and the
            // check fails showing "-".
            t.join(5000);
            // The Result is a refusal and TNT stays unset.
            h.m_246336_(out[0] != null && !out[0].ok()
                            && r.flag(Flags.TNT) == null,
                    "a call from another thread is refused: "
                            + (out[0] == null ? "-" : out[0].message()));

            // A null id is a Result, not a NullPointerException.
            h.m_246336_(!admin().setFlag(h.m_177100_(), null, v, "test",
                            "tnt", "deny", null).ok(),
                    "a null id is refused, not thrown");
            // view with a null id gives null, like an unknown id.
            h.m_246336_(RegionGuardApi.get()
                    .regions().view(h.m_177100_(), null) == null,
                    "view(null) is null");

            // A null fill row is refused, not thrown.
            List<RegionView.Fill> withNull = new ArrayList<>();
            // Built as an ArrayList because List.of does not accept null elements.
            withNull.add(null);
            // Preview checks the fill rows and answers with a refused Result, not an exception.
            h.m_246336_(!admin().preview(h.m_177100_(), new RegionAdmin.NewRegion(
                            "api_th_m", box(h, 3, 1, 3, 4, 2, 4), "mine", 0,
                            null, null, 0L, 0L, 0, 0, withNull, 0)).ok(),
                    "an empty fill row is refused, not thrown");
            h.m_177412_();
        } finally {
            cleanUp(h, "api_th");
        }
    }

    // ------------------------------------------------------------------
    // Staff removing an outlined ownerless claim must tell listeners too.
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY,
              m_177043_ = "rg-api-claim-removal-2")
    public void an_ownerless_claim_removed_by_staff_still_tells_listeners(GameTestHelper h) {
        // Needed for ABANDONED, which this test reads.
        listen();
        try {
            // A claim with no owner and none of the plot data the refund test set.
            Region claim = add(h, "api_no_owner", RegionType.CLAIM, box(h, 1, 1, 1, 3, 2, 3));
            synchronized (ABANDONED) { ABANDONED.clear(); }

            RegionAdmin.Result gone = admin().remove(h.m_177100_(),
                    "api_no_owner", claim.editVersion(), "test");
            // Unlike the refund test's claim, this one is gone afterwards.
            h.m_246336_(gone.ok() && !store(h).has("api_no_owner"),
                    "an outlined claim with no owner is removed");
            synchronized (ABANDONED) {
                // The event is still posted and marked as a system removal, though there is no
                // owner to refund.
                h.m_246336_(ABANDONED.stream().anyMatch(e ->
                                e.claimId().equals("api_no_owner") && e.system()),
                        "ClaimAbandonedEvent still posted, so Land Offices refresh");
            }
            h.m_177412_();
        } finally {
            cleanUp(h, "api_no_owner");
        }
    }

    // ------------------------------------------------------------------
    // Creation from two corners, each kind.
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY,
              m_177043_ = "rg-api-create")
    public void admin_creates_each_kind_from_two_corners(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // Saved so the finally block restores it.
        boolean claimsWere = RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.get();
        // Turned on so plots for sale and open areas can be made even when the test world is a PvP
        // world.
        RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.set(true);
        try {
            // NewRegion's fields in order: id, box, kind, priority, parent, name, price, cost per
            // block, min size, max size, fill, interval. Here priority 3 and the name "Town hall".
            RegionAdmin.Result prot = admin().create(level, new RegionAdmin.NewRegion(
                    "api_new_p", box(h, 1, 1, 1, 2, 2, 2), "protected", 3,
                    null, "Town hall", 0, 0, 0, 0, List.of(), 0), "test");
            // Read back from the store to check what create stored.
            Region p = store(h).get("api_new_p");
            h.m_246336_(prot.ok() && p != null
                            && p.type() == RegionType.PROTECTED && p.priority() == 3
                            && p.name().equals("Town hall"), "protected: " + prot.message());
            // The Result carries the new region's edit version, ready for the next edit.
            h.m_246336_(prot.version() == p.editVersion(),
                    "the result carries the version");

            // A mine with a parent, a fill, an interval. No shell unless
            // asked for.
            RegionAdmin.Result mine = admin().create(level, new RegionAdmin.NewRegion(
                    "api_new_m", box(h, 3, 1, 1, 4, 2, 2), "mine", 2, "api_new_p",
                    null, 0, 0, 0, 0,
                    List.of(new RegionView.Fill("minecraft:stone", 1000)),
                    600), "test");
            // BLOCK_BREAK is ALLOW though the request never set it, so create gives a mine that
            // flag.
            Region m = store(h).get("api_new_m");
            h.m_246336_(mine.ok() && m.type() == RegionType.MINE
                            && MineData.fill(m).size() == 1
                            && MineData.intervalSeconds(m) == 600
                            && "api_new_p".equals(m.parentId())
                            && m.flag(Flags.BLOCK_BREAK) == State.ALLOW,
                    "mine with fill, interval, parent: " + mine.message());
            // A mine made without asking for a shell gets none.
            h.m_246336_(!store(h).has("api_new_m_shell"),
                    "no shell unless asked for");

            // A plot for sale with its price.
            RegionAdmin.Result plot = admin().create(level, new RegionAdmin.NewRegion(
                    "api_new_s", box(h, 5, 1, 1, 6, 2, 2), "plot_for_sale", 1,
                    null, null, 120, 0, 0, 0, List.of(), 0), "test");
            // The price 120 was given in the seventh field.
            Region s = store(h).get("api_new_s");
            h.m_246336_(plot.ok() && s.type() == RegionType.PLOT_FOR_SALE
                            && ClaimData.price(s) == 120, "plot for sale: " + plot.message());

            // An open area with its cost and size band.
            RegionAdmin.Result open = admin().create(level, new RegionAdmin.NewRegion(
                    "api_new_o", box(h, 1, 1, 4, 6, 2, 6), "open_for_buying", 1,
                    null, null, 0, 3, 2, 5, List.of(), 0), "test");
            // Cost 3, min size 2 and max size 5 come from the eighth to tenth fields.
            Region o = store(h).get("api_new_o");
            h.m_246336_(open.ok() && o.type() == RegionType.OPEN_FOR_BUYING
                            && ClaimData.costPerBlock(o) == 3
                            && ClaimData.minSize(o) == 2
                            && ClaimData.maxSize(o) == 5, "open area: " + open.message());

            // A claim and a second world default are refused.
            h.m_246336_(!admin().create(level, new RegionAdmin.NewRegion(
                    "api_new_c", box(h, 1, 3, 1, 2, 4, 2), "claim", 1,
                    null, null, 0, 0, 0, 0, List.of(), 0), "test").ok()
                    && !store(h).has("api_new_c"), "a claim is refused");
            // A second region with the world default's id is refused.
            h.m_246336_(!admin().create(level, new RegionAdmin.NewRegion(
                    "__global__", box(h, 1, 3, 1, 2, 4, 2), "global", 0,
                    null, null, 0, 0, 0, 0, List.of(), 0), "test").ok(),
                    "a second world default is refused");
            // A taken id is refused.
            h.m_246336_(!admin().create(level, RegionAdmin.NewRegion.protectedRegion(
                            "api_new_p", box(h, 1, 3, 1, 2, 4, 2), 0), "test").ok(),
                    "a taken id is refused");
            h.m_177412_();
        } finally {
            // The config goes back first, then the regions; "api_new_c" is listed in case create
            // stored it after all.
            RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.set(claimsWere);
            cleanUp(h, "api_new_p", "api_new_m", "api_new_s", "api_new_o", "api_new_c");
        }
    }

    // ------------------------------------------------------------------
    // Preview has the same gates as create, and creates nothing.
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY,
              m_177043_ = "rg-api-preview")
    public void preview_refuses_and_makes_nothing(GameTestHelper h) {
        // Everything here is checked through preview, create and the /rg define path.
        ServerLevel level = h.m_177100_();
        boolean claimsWere = RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.get();
        // Turned on so the plot-for-sale checks are not refused for being in a PvP world.
        RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.set(true);
        try {
            // A new plot across the walls of a plot for sale.
            add(h, "api_pv_market", RegionType.PLOT_FOR_SALE, box(h, 1, 1, 1, 4, 3, 4));
            // The market covers x and z 1 to 4, the new plot 3 to 6, so they overlap at 3 to 4 and
            // the new one crosses the market's walls.
            RegionAdmin.NewRegion across = new RegionAdmin.NewRegion(
                    "api_pv_new", box(h, 3, 1, 3, 6, 3, 6), "plot_for_sale", 5,
                    null, null, 10, 0, 0, 0, List.of(), 0);
            // Preview runs the checks without storing anything.
            RegionAdmin.Result check = admin().preview(level, across);
            // The message names the region it crosses, and nothing is stored.
            h.m_246336_(!check.ok() && check.message().contains("api_pv_market")
                            && !store(h).has("api_pv_new"),
                    "a plot across another is refused: " + check.message());
            // create refuses the same request the same way.
            h.m_246336_(!admin().create(level, across, "test").ok()
                            && !store(h).has("api_pv_new"),
                    "create refuses it the same way");

            // Nested inside it, the priority has to be above.
            RegionAdmin.NewRegion inside = new RegionAdmin.NewRegion(
                    "api_pv_new", box(h, 2, 1, 2, 3, 2, 3), "plot_for_sale", 0,
                    null, null, 10, 0, 0, 0, List.of(), 0);
            // Fully inside the market but at priority 0, below the market's 1, so it is refused.
            h.m_246336_(!admin().preview(level, inside).ok(),
                    "inside a plot, the priority must be above it");

            // The world's height, in define and in preview.
            int top = level.m_151558_();
            // Built by hand so its height can run from y 0 to top + 10; x and z come from the same
            // offset corners box would use.
            Cuboid tall = new Cuboid(h.m_177449_(new BlockPos(1, 1, 1)).m_123341_(), 0,
                    h.m_177449_(new BlockPos(1, 1, 1)).m_123343_(),
                    h.m_177449_(new BlockPos(2, 1, 2)).m_123341_(), top + 10,
                    h.m_177449_(new BlockPos(2, 1, 2)).m_123343_());
            // Preview refuses the tall box.
            h.m_246336_(!admin().preview(level, RegionAdmin.NewRegion.protectedRegion(
                    "api_pv_tall", tall, 0)).ok(),
                    "a box beyond the world's height is refused");
            // /rg define refuses it too and stores nothing.
            h.m_246336_(!RegionEdits.create(
                    level, "api_pv_tall", tall, 0).ok() && !store(h).has("api_pv_tall"),
                    "/rg define checks the height too");

            // A good one says yes and changes nothing.
            RegionAdmin.NewRegion good = RegionAdmin.NewRegion.protectedRegion(
                    "api_pv_good", box(h, 5, 1, 5, 6, 2, 6), 0);
            // A box clear of the other regions passes.
            RegionAdmin.Result fine = admin().preview(level, good);
            // A passing preview still makes nothing.
            h.m_246336_(fine.ok() && !store(h).has("api_pv_good"),
                    "a good preview says yes and makes nothing: " + fine.message());
            h.m_177412_();
        } finally {
            // Restored before cleanup, even if a check failed.
            RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.set(claimsWere);
            cleanUp(h, "api_pv_market", "api_pv_new", "api_pv_tall", "api_pv_good");
        }
    }
}
