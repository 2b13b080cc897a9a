/*
 * Exercises the plot-map editor on the server. Action packets built by draw and act go through
 * PlotMapSync.apply, and PlotMap's undo, redo and delete are called directly. Each test runs
 * inside run, which makes a mock admin and turns on claims in PvP worlds. Afterwards run restores
 * the admin list and the config, removes every listed region id, and forgets the admin's PlotMap
 * history. The checks read ok() on the returned state packet and the RegionStore contents, and
 * many steps rely on the store and undo stack left by the steps before them.
 */
package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.claim.PlotMap;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.mine.Mines;
import com.tortavik.bsp_region_guard.network.PlotMapActionPacket;
import com.tortavik.bsp_region_guard.network.PlotMapStatePacket;
import com.tortavik.bsp_region_guard.network.PlotMapSync;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

// The plot-map editor, tested through PlotMapSync.apply and PlotMap on the
// server, as an admin and as a non-admin.
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class MapEditorGameTests {

    private static final String EMPTY = "empty";

    private static RegionStore store(GameTestHelper h) {
        return RegionStore.get(h.m_177100_());
    }

    /**
     * x and z are one corner and w and d are the width and depth, inclusive at both ends, with
     * height always relative y 1 to 2; box(h, 1, 1, 4, 4) covers relative x 1..4 and z 1..4.
     */
    private static Cuboid box(GameTestHelper h, int x, int z, int w, int d) {
        return Cuboid.of(h.m_177449_(new BlockPos(x, 1, z)), h.m_177449_(new BlockPos(x + w - 1, 2, z + d - 1)));
    }

    // Runs the body as an admin with claims in PvP worlds on, then restores
    // the config and the admin list and removes the given regions.
    private interface Body { void run(ServerPlayer admin); }
    /**
     * setAdminNames returns the previous list, which is copied and put back in the finally block;
     * ids are checked with has first, so ids a test never made, or that an undo removed, are
     * skipped.
     */
    private static void run(GameTestHelper h, Body body, String... ids) {
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        // While the body runs, only this mock player's name is on the admin list.
        List<? extends String> previous = BspCore.setAdminNames(List.of(admin.m_36316_().getName()));
        // The current setting is read first so the finally block can put back whatever it was.
        boolean claimsWere = RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.get();
        RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.set(true);
        try {
            body.run(admin);
        } finally {
            RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.set(claimsWere);
            BspCore.setAdminNames(new ArrayList<>(previous));
            for (String id : ids) if (store(h).has(id)) store(h).remove(id);
            // Forgetting the admin's history keeps one test's undo stack from reaching into
            // another.
            PlotMap.forget(admin.m_20148_());
            admin.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * Builds a "create" packet: param carries the plot price, the corners go in min-then-max
     * order, and prio becomes the new region's priority.
     */
    private static PlotMapStatePacket draw(ServerPlayer a, String id, String type, Cuboid b, int prio, String param) {
        return PlotMapSync.apply(a, new PlotMapActionPacket("create", id, type, param,
            b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ(), prio, false, false, 0));
    }

    /**
     * Here param sits in the slot that draw uses for the type, and n in the priority slot: rename
     * reads a name from it, type a type name, and priority reads n.
     */
    private static PlotMapStatePacket act(ServerPlayer a, String action, String id, String param, int n) {
        return PlotMapSync.apply(a, new PlotMapActionPacket(action, id, param, "", 0, 0, 0, 0, 0, 0, n, false, false, 0));
    }

    // --- drawing ---

    @GameTest(m_177046_ = EMPTY)
    public void drawing_makes_each_kind_and_undo_takes_it_back(GameTestHelper h) {
        run(h, admin -> {
            RegionStore store = store(h);

            h.m_246336_(draw(admin, "me_prot", "protected", box(h, 1, 1, 4, 4), 3, "").ok(), "REGION mode draws a protected region");
            h.m_246336_(store.get("me_prot").type() == RegionType.PROTECTED && store.get("me_prot").priority() == 3, "with its priority");

            // The empty price and the non-numeric "abc" are both refused under the same id that
            // then succeeds with 2500, which shows a refused draw leaves the id free.
            h.m_277053_(draw(admin, "me_plot", "plot_for_sale", box(h, 6, 1, 3, 3), 0, "").ok(), "a plot needs a price");
            h.m_277053_(draw(admin, "me_plot", "plot_for_sale", box(h, 6, 1, 3, 3), 0, "abc").ok(), "a price is a number");
            h.m_246336_(draw(admin, "me_plot", "plot_for_sale", box(h, 6, 1, 3, 3), 0, "2500").ok(), "PLOT mode draws a plot for sale");
            Region plot = store.get("me_plot");
            h.m_246336_(plot.type() == RegionType.PLOT_FOR_SALE && plot.typeData().m_128454_("price") == 2500L, "for sale at its price");

            // A plot may not partly overlap another plot.
            h.m_277053_(draw(admin, "me_plot2", "plot_for_sale", box(h, 7, 2, 4, 4), 0, "100").ok(), "a plot may not partly overlap another");

            h.m_246336_(draw(admin, "me_mine", "mine", box(h, 1, 7, 3, 3), 0, "").ok() && store.get("me_mine").type() == RegionType.MINE, "MINE mode draws a mine");

            // A used id and a box above the world both refuse.
            h.m_277053_(draw(admin, "me_prot", "protected", box(h, 10, 10, 2, 2), 0, "").ok(), "an id already used is refused");

            // Claims are not made on the map.
            h.m_277053_(draw(admin, "me_claim", "claim", box(h, 10, 10, 2, 2), 0, "").ok(), "the map makes no claims");

            // maxY is one past the level's top value, so only the height is out of range.
            Cuboid high = new Cuboid(box(h, 10, 10, 2, 2).minX(), 0, box(h, 10, 10, 2, 2).minZ(),
                box(h, 10, 10, 2, 2).maxX(), h.m_177100_().m_151558_() + 1, box(h, 10, 10, 2, 2).maxZ());
            h.m_277053_(draw(admin, "me_high", "protected", high, 0, "").ok(), "above the world is refused");

            // Undo takes back what it added; redo brings it back.
            h.m_246336_(PlotMap.undo(admin).ok() && !store.has("me_mine"), "undo takes the mine away");
            h.m_246336_(PlotMap.undo(admin).ok() && !store.has("me_plot"), "then the plot");
            h.m_246336_(PlotMap.undo(admin).ok() && !store.has("me_prot"), "then the protected region");
            // Redo must restore priority 3, not just the id.
            h.m_246336_(PlotMap.redo(admin).ok() && store.has("me_prot") && store.get("me_prot").priority() == 3, "redo makes it again");
        }, "me_prot", "me_plot", "me_plot2", "me_mine", "me_claim", "me_high");
    }

    // Deleting a mine through PlotMap.delete takes its shell with it, and
    // undo brings the mine and then its shell back as separate steps.
    @GameTest(m_177046_ = EMPTY)
    public void deleting_a_mine_on_the_map_takes_its_shell_and_undo_brings_both_back(GameTestHelper h) {
        run(h, admin -> {
            RegionStore store = store(h);
            // The region starts as PROTECTED and becomes a mine only through makeMine; its shell
            // is stored under the mine's id plus "_shell".
            Region mine = new Region("me_mn", h.m_177100_().m_46472_(), box(h, 3, 3, 3, 3), RegionType.PROTECTED);
            store.add(mine);
            Mines.makeMine(store, mine);
            Mines.makeShell(h.m_177100_(), store, mine, 1);
            h.m_246336_(store.has("me_mn_shell"), "the mine has a shell");

            h.m_246336_(PlotMap.delete(admin, "me_mn").ok() && !store.has("me_mn") && !store.has("me_mn_shell"),
                "deleting the mine takes its shell");
            h.m_246336_(PlotMap.undo(admin).ok() && store.has("me_mn") && store.get("me_mn").type() == RegionType.MINE,
                "undo brings the mine back");
            // The shell is checked only after the second undo, so the first undo restoring just
            // the mine is what the order relies on.
            h.m_246336_(PlotMap.undo(admin).ok() && store.has("me_mn_shell"),
                "a second undo brings its shell back");
        }, "me_mn", "me_mn_shell");
    }

    // --- deleting ---

    @GameTest(m_177046_ = EMPTY)
    public void delete_from_the_map_and_undo_brings_everything_back(GameTestHelper h) {
        run(h, admin -> {
            RegionStore store = store(h);
            Region r = new Region("me_del", h.m_177100_().m_46472_(), box(h, 1, 1, 4, 4), RegionType.PROTECTED);
            UUID owner = UUID.randomUUID();
            r.addOwner(owner);
            r.setFlag(Flags.PVP, State.DENY);
            r.setFlag(Flags.GREETING, "Hello");
            r.setPriority(7);
            store.add(r);

            // A non-admin is refused and nothing moves.
            ServerPlayer stranger = TestPlayers.mockServerPlayer(h);
            // The check expects this expression to be false, which happens only if the stranger is
            // refused and me_del is still in the store.
            h.m_277053_(act(stranger, "delete", "me_del", "", 0).ok() || !store.has("me_del"), "a non-admin is refused");
            // The stranger is removed here because run cleans up only the admin.
            stranger.m_146870_();

            h.m_246336_(act(admin, "delete", "me_del", "", 0).ok() && !store.has("me_del"), "deleted");
            // "__global__" is the world default id; deleting it must fail even for an admin.
            h.m_277053_(act(admin, "delete", "__global__", "", 0).ok(), "the world default can't be deleted");

            // Undo: back, with its owner, its flags, its priority and its box.
            h.m_246336_(PlotMap.undo(admin).ok(), "undo");
            // The null check comes first so a failed undo fails the check instead of throwing.
            Region back = store.get("me_del");
            h.m_246336_(back != null
                && back.isOwner(owner)
                && back.flag(Flags.PVP) == State.DENY
                && "Hello".equals(back.flag(Flags.GREETING))
                && back.priority() == 7
                && back.bounds().equals(box(h, 1, 1, 4, 4)),
                "back with its owner, flags, priority and box");
            h.m_246336_(PlotMap.redo(admin).ok() && !store.has("me_del"), "redo deletes it again");
        }, "me_del");
    }

    // --- the card's edits, and a mine's extras ---

    @GameTest(m_177046_ = EMPTY)
    public void the_card_edits_and_mine_extras_work_from_the_map(GameTestHelper h) {
        run(h, admin -> {
            RegionStore store = store(h);
            // The draw result is not checked; if it failed, the store.get calls that follow would
            // fail the test.
            draw(admin, "me_card", "protected", box(h, 1, 1, 3, 3), 0, "");
            h.m_246336_(act(admin, "rename", "me_card", "ME Card", 0).ok() && store.get("me_card").name().equals("ME Card"), "rename");
            h.m_246336_(act(admin, "priority", "me_card", "", 4).ok() && store.get("me_card").priority() == 4, "priority");
            h.m_246336_(act(admin, "type", "me_card", "open_for_buying", 0).ok() && store.get("me_card").type() == RegionType.OPEN_FOR_BUYING, "type");
            // The region is now OPEN_FOR_BUYING, not a mine, so reset must be refused.
            h.m_277053_(act(admin, "reset", "me_card", "", 0).ok(), "RESET needs a mine");

            // This draw is priority 2 and is the mine that the shell and reset actions below act
            // on.
            draw(admin, "me_pit", "mine", box(h, 6, 6, 3, 3), 2, "");
            h.m_246336_(act(admin, "shell", "me_pit", "", 0).ok() && store.has("me_pit_shell"), "SHELL makes the mine's shell");
            // The packet's n is 0, yet the shell is expected five blocks out on the low x side, so
            // that distance is not taken from n.
            h.m_246336_(store.get("me_pit_shell").bounds().minX() == store.get("me_pit").bounds().minX() - 5, "five blocks around it");
            h.m_246336_(act(admin, "reset", "me_pit", "", 0).ok(), "RESET on a mine");
        }, "me_card", "me_pit", "me_pit_shell");
    }
}
