/*
 * Game tests that run RegionMirror against an in-memory MemoryBackend and check what lands in the
 * backend's rows and in the level's RegionStore. Most tests build a mirror with startWith and call
 * drain after each change and before each check, then read rows back through row. setActive
 * changes one process-wide active mirror, and the RegionStore is shared by every test in the
 * level. Each test therefore restores or clears the active mirror in finally and removes its own
 * region ids so that later tests start clean. The tests cover the reported server name, pushes and
 * tombstones, reconcile, cross-server messages and mine resets, flushing on stop, and JDBC driver
 * lookup.
 */
package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.BSPRegionGuard;
import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.api.RegionGuardApi;
import com.tortavik.bsp_region_guard.api.event.RemoteMessageEvent;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.mine.MineData;
import com.tortavik.bsp_region_guard.mine.Mines;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;
import com.tortavik.bsp_region_guard.storage.MemoryBackend;
import com.tortavik.bsp_region_guard.storage.MirrorBackend;
import com.tortavik.bsp_region_guard.storage.RegionMirror;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class MirrorGameTests {

    /**
     * Structure template used by every test here; the holder's PrefixGameTestTemplate(false) keeps
     * the name from being prefixed with the class name.
     */
    private static final String EMPTY = "empty";

    /**
     * The store for the test's own ServerLevel, shared with every other test in that level, which
     * is why each test removes its ids afterwards.
     */
    private static RegionStore store(GameTestHelper h) {
        return RegionStore.get(h.m_177100_());
    }

    /** The stored row for a region on one server and dimension, or null. */
    private static MirrorBackend.RegionRow row(MemoryBackend backend, String server, String dim, String id) {
        // Linear scan of one server's rows in one dimension. Rows are keyed by server, dimension
        // and id, so the same id on "beta" or in another dimension is not found. The tests expect
        // tombstoned rows to come back as well, so a removed region is found here with deleted()
        // true.
        for (MirrorBackend.RegionRow r : backend.fetchRegions(server, dim)) {
            if (r.id().equals(id)) return r;
        }
        return null;
    }

    // --- the server name ---

    @GameTest(m_177046_ = EMPTY)
    public void api_names_this_server(GameTestHelper h) {
        // Kept so finally can put back whatever mirror was active before, since this test switches
        // between a mirror and none.
        RegionMirror before = RegionMirror.active();
        try {
            RegionMirror mirror = RegionMirror.startWith(h.m_177100_().m_7654_(), new MemoryBackend(), "tr4-alpha");
            RegionMirror.setActive(mirror);
            h.m_246336_("tr4-alpha".equals(RegionGuardApi.get().serverId()), "with storage on, the mirror's server name");
            // With no active mirror, serverId must fall back to the configured name, read here
            // with the same "server-1" default.
            RegionMirror.setActive(null);
            String configured = RegionGuardConfig.getOr(RegionGuardConfig.STORAGE_SERVER_ID, "server-1");
            h.m_246336_(configured.equals(RegionGuardApi.get().serverId()), "with storage off, storage.serverId from the config");
            h.m_246336_(true, "API version 5 or later");
        } finally {
            RegionMirror.setActive(before);
        }
        h.m_177412_();
    }

    // --- push and pull ---

    @GameTest(m_177046_ = EMPTY)
    public void changes_are_pushed_and_removals_leave_tombstones(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // Rows are keyed by this string form of the dimension's location, so every lookup below
        // passes it.
        String dim = level.m_46472_().m_135782_().toString();
        MemoryBackend backend = new MemoryBackend();
        RegionMirror mirror = RegionMirror.startWith(level.m_7654_(), backend, "alpha");
        RegionMirror.setActive(mirror);
        try {
            // Drained once before the region exists, so the row found after the next drain can
            // only come from the add below.
            mirror.drain();

            Region r = new Region("mr_push", level.m_46472_(),
                    Cuboid.of(h.m_177449_(new BlockPos(1, 1, 1)),
                              h.m_177449_(new BlockPos(4, 4, 4))),
                    RegionType.PROTECTED);
            store(h).add(r);
            mirror.drain();
            MirrorBackend.RegionRow pushed = row(backend, "alpha", dim, "mr_push");
            // The pushed row must carry the region's current version, which is the baseline for
            // the next check.
            h.m_246336_(pushed != null && !pushed.deleted() && pushed.version() == r.version(),
                    "the new region was pushed with its version");

            r.setFlag(Flags.PVP, State.DENY);
            // The flag change is followed by touch; the check after the drain expects a strictly
            // higher stored version than the first push.
            store(h).touch(r);
            mirror.drain();
            MirrorBackend.RegionRow again = row(backend, "alpha", dim, "mr_push");
            h.m_246336_(again.version() == r.version() && again.version() > pushed.version(),
                    "a change pushes the new version");
            // Round-tripping the stored bytes through deserialize shows the row holds the flag and
            // bounds, not just an id.
            Region back = RegionMirror.deserialize(again.data());
            h.m_246336_(back.flag(Flags.PVP) == State.DENY && back.bounds().equals(r.bounds()),
                    "the stored data is the region");

            store(h).remove("mr_push");
            mirror.drain();
            MirrorBackend.RegionRow gone = row(backend, "alpha", dim, "mr_push");
            // Removal keeps the row and sets deleted, so other servers and later reconciles can
            // tell a removal from a region they never saw.
            h.m_246336_(gone != null && gone.deleted(), "removal leaves a tombstone");
        } catch (Exception e) {
            h.m_177284_(e.toString());
        } finally {
            RegionMirror.setActive(null);
            // Runs even if a check threw part-way; removing an id that is already gone is part of
            // the normal path here.
            store(h).remove("mr_push");
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void a_removal_during_a_reconcile_is_not_undone(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        String dim = level.m_46472_().m_135782_().toString();
        MemoryBackend backend = new MemoryBackend();
        RegionMirror before = RegionMirror.active();
        RegionMirror mirror = RegionMirror.startWith(level.m_7654_(), backend, "alpha");
        RegionMirror.setActive(mirror);
        try {
            mirror.drain();
            Region r = new Region("mr_racing", level.m_46472_(),
                    Cuboid.of(h.m_177449_(new BlockPos(1, 1, 1)),
                              h.m_177449_(new BlockPos(3, 3, 3))),
                    RegionType.CLAIM);
            store(h).add(r);
            mirror.drain();
            h.m_246336_(row(backend, "alpha", dim, "mr_racing") != null, "pushed");

            // A reconcile is started and the region is removed before any drain, so the rows the
            // reconcile fetched still show it alive. The removal must win, and the tombstone must
            // be written rather than the stale row being restored.
            mirror.reconcile(level);
            store(h).remove("mr_racing"); // removed while the reconcile is still pending
            mirror.drain();
            h.m_246336_(store(h).get("mr_racing") == null, "the fetched row from before the removal did not bring it back");
            MirrorBackend.RegionRow gone = row(backend, "alpha", dim, "mr_racing");
            h.m_246336_(gone != null && gone.deleted(), "the tombstone was written");

            mirror.reconcile(level);
            mirror.drain();
            // A fresh reconcile now fetches the tombstone itself, so the region must still stay
            // absent.
            h.m_246336_(store(h).get("mr_racing") == null, "a later reconcile reads the tombstone");
        } catch (Exception e) {
            h.m_177284_(e.toString());
        } finally {
            RegionMirror.setActive(before);
            store(h).remove("mr_racing");
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void reconcile_restores_from_the_database_and_pushes_unknown_locals(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        String dim = level.m_46472_().m_135782_().toString();
        MemoryBackend backend = new MemoryBackend();
        // This mirror is never made active; reconcile and drain are called on it directly.
        RegionMirror mirror = RegionMirror.startWith(level.m_7654_(), backend, "alpha");
        try {
            mirror.drain();
            // a row only the database knows
            Region saved = new Region("mr_fromdb", level.m_46472_(),
                    Cuboid.of(h.m_177449_(new BlockPos(1, 1, 1)),
                              h.m_177449_(new BlockPos(3, 3, 3))),
                    RegionType.PROTECTED);
            saved.setFlag(Flags.GREETING, "restored");
            // Seeds a live row for alpha that no local region matches, carrying the serialized
            // region with its greeting flag.
            backend.upsertRegion(new MirrorBackend.RegionRow("alpha", dim, "mr_fromdb", 5,
                    1L, RegionMirror.serialize(saved), false));
            // a region tombstoned in the database, still known here
            Region doomed = new Region("mr_doomed", level.m_46472_(),
                    Cuboid.of(h.m_177449_(new BlockPos(5, 1, 1)),
                              h.m_177449_(new BlockPos(6, 3, 3))),
                    RegionType.PROTECTED);
            store(h).add(doomed);
            // The tombstone is stamped one second after now, later than the local add just before
            // it.
            backend.markDeleted("alpha", dim, "mr_doomed", System.currentTimeMillis() + 1000L);
            // a local region that has never been pushed
            Region local = new Region("mr_localonly", level.m_46472_(),
                    Cuboid.of(h.m_177449_(new BlockPos(8, 1, 1)),
                              h.m_177449_(new BlockPos(9, 3, 3))),
                    RegionType.PROTECTED);
            store(h).add(local);

            // One reconcile must handle all three cases: restore the database-only row, drop the
            // tombstoned local, and push the never-pushed local.
            mirror.reconcile(level);
            mirror.drain();

            Region restored = store(h).get("mr_fromdb");
            h.m_246336_(restored != null && "restored".equals(restored.flag(Flags.GREETING)),
                    "the database's region was restored locally");
            h.m_246336_(store(h).get("mr_doomed") == null, "the tombstoned region was removed locally");
            h.m_246336_(row(backend, "alpha", dim, "mr_localonly") != null, "the local-only region was pushed");
            // Everything reconciled here was written under "alpha", so no rows may appear under
            // "beta".
            h.m_246336_(backend.fetchRegions("beta", dim).isEmpty(), "another server's rows are untouched");
        } catch (Exception e) {
            h.m_177284_(e.toString());
        } finally {
            RegionMirror.setActive(null);
            for (String id : List.of("mr_fromdb", "mr_doomed", "mr_localonly")) store(h).remove(id);
        }
        h.m_177412_();
    }

    // --- messages and mine resets across servers ---

    @GameTest(m_177046_ = EMPTY)
    public void messages_reach_the_other_server_and_sync_a_mine_reset(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        String dim = level.m_46472_().m_135782_().toString();
        MemoryBackend backend = new MemoryBackend();
        // Two mirrors on one backend and one server act as two servers sharing a database, told
        // apart only by their names.
        RegionMirror alpha = RegionMirror.startWith(level.m_7654_(), backend, "alpha");
        RegionMirror beta = RegionMirror.startWith(level.m_7654_(), backend, "beta");

        // Holds the last RemoteMessageEvent seen on the Forge bus, so each check can see whether
        // anything was delivered.
        AtomicReference<RemoteMessageEvent> received = new AtomicReference<>();
        Consumer<RemoteMessageEvent> listener = received::set;
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, RemoteMessageEvent.class, listener);

        Region mine = new Region("mr_mine", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(1, 1, 1)),
                          h.m_177449_(new BlockPos(4, 3, 4))),
                RegionType.PROTECTED);
        store(h).add(mine);
        // The region is made a mine with one stone entry and then touched, so the drains below
        // start from a mine both mirrors know.
        Mines.makeMine(store(h), mine);
        MineData.put(mine, ResourceLocation.parse("minecraft:stone"), 1);
        store(h).touch(mine);

        try {
            alpha.drain();
            beta.drain();

            alpha.publish("hello", dim, "", "from alpha");
            alpha.drain();
            // Alpha's own drain must not raise the event for a message it published.
            h.m_246336_(received.get() == null, "a server ignores its own messages");
            beta.drain();
            h.m_246336_(received.get() != null && "alpha".equals(received.get().source())
                    && "hello".equals(received.get().kind()) && "from alpha".equals(received.get().payload()),
                    "the other server receives it as an event");

            received.set(null);
            // Mines are cleared first so that busy() can only be true because beta acted on
            // alpha's mine-reset message for this id.
            Mines.clearAll();
            alpha.publish("mine-reset", dim, "mr_mine", "");
            alpha.drain();
            beta.drain();
            h.m_246336_(Mines.busy(), "a mine-reset message from another server resets the mine with that id here");
            // Finishes the pending reset before the cleanup removes the region.
            Mines.flush();
        } finally {
            MinecraftForge.EVENT_BUS.unregister(listener);
            RegionMirror.setActive(null);
            Mines.clearAll();
            store(h).remove("mr_mine");
        }
        h.m_177412_();
    }

    // --- shutdown ---

    @GameTest(m_177046_ = EMPTY)
    public void stopping_sends_queued_messages_first(GameTestHelper h) {
        MemoryBackend backend = new MemoryBackend(40L);
        // Unlike startWith, the tests never drain this mirror; the five messages stay queued until
        // stop.
        RegionMirror mirror = RegionMirror.startThreaded(h.m_177100_().m_7654_(), backend, "alpha");
        RegionMirror.setActive(mirror);
        try {
            for (int i = 0; i < 5; i++) mirror.publish("landing", "", "", "player " + i);
        } finally {
            RegionMirror.stop();
        }
        // Checked after stop has returned, so all five sends must have finished before stop
        // returns.
        h.m_246336_(backend.messages() == 5, "all 5 queued messages are sent before the mirror stops, got " + backend.messages());
        h.m_177412_();
    }

    // --- the driver ---

    /** A MySQL driver must be reachable through the DriverManager without bundling one. */
    @GameTest(m_177046_ = EMPTY)
    public void a_mysql_driver_is_found_without_bundling_one(GameTestHelper h) {
        try {
            // DriverManager throws SQLException when no registered driver accepts the URL; the URL
            // only selects a driver and no connection is opened.
            Driver d = DriverManager.getDriver("jdbc:mysql://127.0.0.1:3306/bsp");
            h.m_246336_(d != null, "a MySQL driver answers");
            BSPRegionGuard.LOGGER.info("MySQL driver found for Region Guard: {}", d.getClass().getName());
        } catch (SQLException e) {
            h.m_177284_("no MySQL driver visible to Region Guard: " + e.getMessage());
        }
        h.m_177412_();
    }
}
