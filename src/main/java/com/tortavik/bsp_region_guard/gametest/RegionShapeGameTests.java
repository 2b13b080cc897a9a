package com.tortavik.bsp_region_guard.gametest;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.api.RegionGuardApi;
import com.tortavik.bsp_region_guard.claim.PlotMap;
import com.tortavik.bsp_region_guard.command.RegionCommands;
import com.tortavik.bsp_region_guard.command.RegionEdits;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.flag.FlagContext;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.network.PlotMapActionPacket;
import com.tortavik.bsp_region_guard.network.PlotMapStatePacket;
import com.tortavik.bsp_region_guard.network.PlotMapSync;
import com.tortavik.bsp_region_guard.network.RegionActionPacket;
import com.tortavik.bsp_region_guard.network.RegionSync;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionQuery;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;
import com.tortavik.bsp_region_guard.selection.Selections;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Shape-editing tests: regions without corners, typed corners on a region,
 * vertical fill, corner assignment on the plot map, corner snapping, and the
 * region list on the map.
 */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class RegionShapeGameTests {

    private static final String EMPTY = "empty";

    private interface Body {
        void run(ServerPlayer admin);
    }

    private static RegionStore store(GameTestHelper h) {
        return RegionStore.get(h.m_177100_());
    }

    /** A two-block-high box at (x, z) relative to the test, w by d blocks. */
    private static Cuboid box(GameTestHelper h, int x, int z, int w, int d) {
        return Cuboid.of(
                h.m_177449_(new BlockPos(x, 1, z)),
                h.m_177449_(new BlockPos(x + w - 1, 2, z + d - 1)));
    }

    private static void run(GameTestHelper h, Body body, String... ids) {
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        BlockPos at = h.m_177449_(new BlockPos(1, 1, 1));
        admin.m_6034_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        List<? extends String> previous = BspCore.setAdminNames(List.of(admin.m_36316_().getName()));
        try {
            body.run(admin);
        } finally {
            BspCore.setAdminNames(new ArrayList<>(previous));
            for (String id : ids) {
                if (store(h).has(id)) store(h).remove(id);
            }
            PlotMap.forget(admin.m_20148_());
            Selections.forget(admin.m_20148_());
            admin.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * A region without corners exists and applies nowhere, not even at the
     * NO_CORNERS sentinel's position, and it survives a save and a load.
     */
    @GameTest(m_177046_ = EMPTY)
    public void a_region_without_corners_protects_nothing(GameTestHelper h) {
        run(h, admin -> {
            ServerLevel level = h.m_177100_();
            RegionEdits.Result made = RegionEdits.create(level, "rs_none", null, 50);
            Region r = store(h).get("rs_none");
            h.m_246336_(made.ok() && r != null && !r.hasCorners() && !r.isGlobal(),
                    "made without corners, not the world default: " + made.message());
            // Deny flags, so any place it applied would show.
            r.setFlag(Flags.BUILD, State.DENY);
            r.setFlag(Flags.PVP, State.DENY);
            store(h).touch(r);
            for (BlockPos p : new BlockPos[] {
                    h.m_177449_(new BlockPos(2, 1, 2)), new BlockPos(0, 64, 0),
                    new BlockPos(0, level.m_141937_(), 0), Region.NO_CORNERS.min()}) {
                h.m_246336_(RegionQuery.at(level, p).stream().noneMatch(x -> x == r),
                        "applies nowhere, also not at " + p.m_123344_());
            }
            h.m_246336_(RegionGuardApi.get().regions().bounds(level, "rs_none") == null,
                    "the API gives no box");

            // Saved with a bounds entry, so an older release never reads it
            // as the world default.
            CompoundTag saved = r.save();
            h.m_246336_(saved.m_128441_("bounds"),
                    "saved with a box, so an older Region Guard never takes it for the world default");
            Region back = Region.load(saved);
            h.m_246336_(!back.hasCorners() && !back.isGlobal() && back.priority() == 50
                    && back.flag(Flags.BUILD) == State.DENY, "loads back without corners");
        }, "rs_none");
    }

    /**
     * Everything that needs a place is refused for a region without corners;
     * flags and names need no box and are accepted.
     */
    @GameTest(m_177046_ = EMPTY)
    public void a_region_without_corners_refuses_what_needs_a_place(GameTestHelper h) {
        run(h, admin -> {
            ServerLevel level = h.m_177100_();
            RegionStore store = store(h);
            RegionEdits.create(level, "rs_wait", null, 0);
            Region r = store.get("rs_wait");
            h.m_277053_(RegionEdits.teleport(admin, store, r).ok(), "no teleport");
            h.m_277053_(RegionEdits.sale(level, store, r, 1000L).ok(), "not for sale");
            h.m_277053_(RegionEdits.open(level, store, r, 10L).ok(), "not open for buying");
            h.m_277053_(RegionEdits.makeMine(store, r).ok(), "not a mine");
            for (String type : new String[] {"claim", "plot_for_sale", "open_for_buying", "mine"}) {
                h.m_277053_(RegionEdits.type(level, store, r, type).ok(), "not a " + type);
            }
            h.m_246336_(r.type() == RegionType.PROTECTED, "still protected");
            h.m_277053_(RegionEdits.selectBounds(admin, r).ok(), "nothing to select");
            h.m_277053_(RegionEdits.verticalFill(level, store, r).ok(), "nothing to fill");

            // A flag and a name can be put on it before any corners.
            h.m_246336_(RegionEdits.flag(store, r, Flags.GREETING, "Soon", new FlagContext(level, admin)).ok()
                    && RegionEdits.rename(store, r, "Harbour").ok(),
                    "flags and names can be set before the corners");
        }, "rs_wait");
    }

    /**
     * Vertical fill stretches a region or the selection from the bottom of the
     * world to its top, keeping the same ground.
     */
    @GameTest(m_177046_ = EMPTY)
    public void vertical_fill_spans_the_whole_world_height(GameTestHelper h) {
        run(h, admin -> {
            ServerLevel level = h.m_177100_();
            RegionStore store = store(h);
            Cuboid b = box(h, 1, 1, 4, 3);
            RegionEdits.create(level, "rs_tall", b, 0);

            RegionEdits.Result filled = RegionEdits.verticalFill(level, store, store.get("rs_tall"));
            Cuboid now = store.get("rs_tall").bounds();
            h.m_246336_(filled.ok()
                    && now.minY() == level.m_141937_() && now.maxY() == level.m_151558_() - 1
                    && now.minX() == b.minX() && now.maxX() == b.maxX()
                    && now.minZ() == b.minZ() && now.maxZ() == b.maxZ(),
                    "bottom to top, same ground: " + filled.message());
            // The filled region applies at the top of the world.
            BlockPos high = new BlockPos(b.minX(), level.m_151558_() - 1, b.minZ());
            h.m_246336_(RegionQuery.at(level, high).stream().anyMatch(x -> x.id().equals("rs_tall")),
                    "found at the top of the world");

            // Refusals: the world default has no box; a selection must exist.
            h.m_277053_(RegionEdits.verticalFill(level, store, store.global()).ok(),
                    "the world default is refused");
            h.m_277053_(RegionEdits.verticalFillSelection(admin).ok(), "no selection, nothing to stretch");
            Selections.of(admin).set(level.m_46472_(), box(h, 2, 2, 2, 2));
            h.m_246336_(RegionEdits.verticalFillSelection(admin).ok(), "the selection stretches");
            Cuboid sel = RegionEdits.selectionIn(admin);
            h.m_246336_(sel != null && sel.minY() == level.m_141937_()
                    && sel.maxY() == level.m_151558_() - 1, "selection is full height");
        }, "rs_tall");
    }

    /**
     * Six typed numbers from the screen resize a region; text that is not six
     * numbers, or a corner above the world, changes nothing.
     */
    @GameTest(m_177046_ = EMPTY)
    public void typed_corners_resize_a_region_and_leave_its_old_spot(GameTestHelper h) {
        run(h, admin -> {
            ServerLevel level = h.m_177100_();
            RegionStore store = store(h);
            Cuboid first = box(h, 1, 1, 3, 3);
            RegionEdits.create(level, "rs_size", first, 0);
            BlockPos oldSpot = first.min();

            BlockPos a = h.m_177449_(new BlockPos(6, 1, 6));
            BlockPos b = h.m_177449_(new BlockPos(9, 3, 8));
            String msg = RegionSync.apply(admin, new RegionActionPacket("resize", "rs_size",
                    b.m_123341_() + " " + b.m_123342_() + " " + b.m_123343_() + " " + a.m_123341_() + " " + a.m_123342_() + " " + a.m_123343_(), ""));
            Region r = store.get("rs_size");
            h.m_246336_(r.bounds().equals(Cuboid.of(a, b)), "the screen's six numbers, corners in any order: " + msg);
            // The old spot no longer applies; the region actually moved.
            h.m_246336_(RegionQuery.at(level, oldSpot).stream().noneMatch(x -> x == r), "gone from its old spot");
            h.m_246336_(RegionQuery.at(level, a).stream().anyMatch(x -> x == r), "found at its new spot");

            // Nonsense changes nothing and gets a message.
            String bad = RegionSync.apply(admin, new RegionActionPacket("resize", "rs_size", "1 2 three 4 5 6", ""));
            h.m_246336_(bad != null && r.bounds().equals(Cuboid.of(a, b)), "text that is not six numbers changes nothing");

            // A corner above the world is refused with a message.
            String high = RegionSync.apply(admin, new RegionActionPacket("resize", "rs_size",
                    a.m_123341_() + " " + a.m_123342_() + " " + a.m_123343_() + " " + b.m_123341_() + " "
                            + (level.m_151558_() + 5) + " " + b.m_123343_(), ""));
            h.m_246336_(high != null && r.bounds().equals(Cuboid.of(a, b)), "above the world is refused: " + high);

            // And VERTICAL FILL from the screen stretches the new box.
            RegionSync.apply(admin, new RegionActionPacket("vfill", "rs_size", "", ""));
            h.m_246336_(r.bounds().minY() == level.m_141937_()
                    && r.bounds().maxY() == level.m_151558_() - 1, "VERTICAL FILL from the screen");
        }, "rs_size");
    }

    /**
     * The commands: create and define without corners, redefine with typed
     * corners, and vfill of a named region or of the selection.
     */
    @GameTest(m_177046_ = EMPTY)
    public void the_commands_make_regions_without_corners_type_corners_and_fill(GameTestHelper h) {
        run(h, admin -> {
            ServerLevel level = h.m_177100_();
            CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
            RegionCommands.register(dispatcher);
            CommandSourceStack src = admin.m_20203_().m_81324_();
            try {
                // No selection, no numbers.
                h.m_246336_(dispatcher.execute("rg create rs_cmd", src) == 1, "create without a selection");
                Region r = store(h).get("rs_cmd");
                h.m_246336_(r != null && !r.hasCorners(), "without corners");
                h.m_246336_(dispatcher.execute("rg define rs_cmd2 4", src) == 1
                        && !store(h).get("rs_cmd2").hasCorners(), "define does the same");

                // Typed corners, without a selection.
                BlockPos a = h.m_177449_(new BlockPos(1, 1, 1));
                BlockPos b = h.m_177449_(new BlockPos(5, 2, 4));
                h.m_246336_(dispatcher.execute("rg redefine rs_cmd " + a.m_123341_() + " " + a.m_123342_() + " " + a.m_123343_()
                        + " " + b.m_123341_() + " " + b.m_123342_() + " " + b.m_123343_(), src) == 1
                        && r.bounds().equals(Cuboid.of(a, b)), "typed corners");

                // Vertical fill of a named region …
                h.m_246336_(dispatcher.execute("rg vfill rs_cmd", src) == 1
                        && r.bounds().minY() == level.m_141937_(), "vfill a region");
                // … and of the selection.
                Selections.of(admin).set(level.m_46472_(), Cuboid.of(a, b));
                h.m_246336_(dispatcher.execute("rg vfill", src) == 1
                        && RegionEdits.selectionIn(admin).maxY() == level.m_151558_() - 1,
                        "vfill the selection");
            } catch (CommandSyntaxException e) {
                h.m_177284_("command failed: " + e.getMessage());
            }
        }, "rs_cmd", "rs_cmd2");
    }

    /**
     * + NEW without a selection makes a region without corners and opens the
     * plot map asking for them. Corners set from the map can be undone and
     * redone; corners above the world, the world default and a non-admin are
     * refused.
     *
     * The two-click flow itself is not driven; only the result it sends is.
     */
    @GameTest(m_177046_ = EMPTY)
    public void new_without_a_selection_asks_for_corners_on_the_plot_map(GameTestHelper h) {
        run(h, admin -> {
            ServerLevel level = h.m_177100_();
            // Create blind: no selection, so the region gets no corners, and
            // the plot map opens already asking for them.
            String msg = RegionSync.apply(admin, new RegionActionPacket("create", "", "rs_map", ""));
            Region r = store(h).get("rs_map");
            h.m_246336_(r != null && !r.hasCorners(), "+ NEW made it without corners: " + msg);
            PlotMapStatePacket asked = PlotMapSync.cornersState(admin, "rs_map",
                    "Click the first corner of rs_map.");
            h.m_246336_(asked.open() && asked.editable() && asked.corners().equals("rs_map")
                    && asked.bottom() == level.m_141937_()
                    && asked.top() == level.m_151558_() - 1,
                    "the plot map opens waiting for rs_map's corners, with the world's height");
            h.m_246336_(asked.plots().stream().noneMatch(p -> p.id().equals("rs_map"))
                    && asked.others().stream().noneMatch(p -> p.id().equals("rs_map")),
                    "a region without corners is not drawn");
            // The state must survive encoding and decoding.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            PlotMapStatePacket.encode(asked, buf);
            PlotMapStatePacket back = PlotMapStatePacket.decode(buf);
            h.m_246336_(back.corners().equals("rs_map") && back.top() == asked.top()
                    && back.others().equals(asked.others()), "the packet arrives intact");

            // The second click would set them at once; skip the flow and send
            // the result the two clicks produce.
            Cuboid clicked = new Cuboid(h.m_177449_(new BlockPos(1, 0, 1)).m_123341_(),
                    level.m_141937_(), h.m_177449_(new BlockPos(1, 0, 1)).m_123343_(),
                    h.m_177449_(new BlockPos(6, 0, 4)).m_123341_(), level.m_151558_() - 1,
                    h.m_177449_(new BlockPos(6, 0, 4)).m_123343_());
            PlotMapStatePacket set = PlotMapSync.apply(admin, corners("rs_map", clicked));
            h.m_246336_(set.ok() && r.bounds().equals(clicked) && set.undo() == 1,
                    "corners set, one step to undo: " + set.message());
            h.m_246336_(RegionQuery.at(level, h.m_177449_(new BlockPos(2, 1, 2))).stream().anyMatch(x -> x == r),
                    "it applies now");
            // And the screen catches up: the new region is among the others.
            h.m_246336_(set.others().stream().anyMatch(p -> p.id().equals("rs_map")),
                    "drawn as an outline among the other regions");

            // Undo takes the corners back off; redo puts them on again.
            h.m_246336_(PlotMap.undo(admin).ok() && !r.hasCorners(), "undo takes the corners back");
            h.m_246336_(RegionQuery.at(level, h.m_177449_(new BlockPos(2, 1, 2))).stream().noneMatch(x -> x == r),
                    "and it applies nowhere again");
            h.m_246336_(PlotMap.redo(admin).ok() && r.bounds().equals(clicked), "redo puts them back");

            // Refusals: above the world, the world default, and a non-admin.
            Cuboid tooHigh = new Cuboid(clicked.minX(), clicked.minY(), clicked.minZ(),
                    clicked.maxX(), level.m_151558_() + 10, clicked.maxZ());
            h.m_277053_(PlotMapSync.apply(admin, corners("rs_map", tooHigh)).ok(), "above the world is refused");
            h.m_277053_(PlotMapSync.apply(admin, corners("__global__", clicked)).ok(),
                    "the world default has no corners");
            ServerPlayer stranger = TestPlayers.mockServerPlayer(h);
            h.m_277053_(PlotMapSync.apply(stranger, corners("rs_map", box(h, 8, 8, 2, 2))).ok()
                            || !r.bounds().equals(clicked),
                    "a non-admin is refused");
            stranger.m_146870_();
        }, "rs_map");
    }

    private static PlotMapActionPacket corners(String id, Cuboid b) {
        return new PlotMapActionPacket("corners", id, "", "",
                b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ(), 0, false, false, 0);
    }

    /**
     * A plot's corners may not be set over another plot, and nothing moves
     * when refused. A protected region's corners may lie over plots; once it
     * is a mine, undo does not take its corners away.
     */
    @GameTest(m_177046_ = EMPTY)
    public void corners_of_a_plot_keep_to_the_overlap_rule(GameTestHelper h) {
        run(h, admin -> {
            ServerLevel level = h.m_177100_();
            RegionStore store = store(h);
            // A: a free plot. B: a second plot, clear of A.
            Region sale = new Region("rs_plot_a", level.m_46472_(), box(h, 1, 1, 3, 3), RegionType.PLOT_FOR_SALE);
            store.add(sale);
            Region moving = new Region("rs_plot_b", level.m_46472_(), box(h, 8, 1, 3, 3), RegionType.PLOT_FOR_SALE);
            store.add(moving);

            // Plot B's corners over plot A: refused, and B has not moved.
            h.m_277053_(PlotMap.setCorners(admin, "rs_plot_b", box(h, 2, 2, 4, 4)).ok(),
                    "a plot may not partly overlap another plot");
            h.m_246336_(moving.bounds().equals(box(h, 8, 1, 3, 3)), "unchanged");

            // A protected region may lie over plots.
            RegionEdits.create(level, "rs_prot", null, 0);
            h.m_246336_(PlotMap.setCorners(admin, "rs_prot", box(h, 0, 0, 6, 6)).ok(),
                    "a protected region may lie over plots");
            store.get("rs_prot").setType(RegionType.MINE);
            h.m_277053_(PlotMap.undo(admin).ok() || !store.get("rs_prot").hasCorners(),
                    "a mine keeps its corners: undo refuses to take them away");
        }, "rs_plot_a", "rs_plot_b", "rs_prot");
    }

    /**
     * The plot map's view lists regions with corners among the others, with
     * their type and priority; plots stay in the plots list, and neither a
     * region without corners nor the world default is listed. SET CORNERS
     * works on a listed region.
     */
    @GameTest(m_177046_ = EMPTY)
    public void the_plot_map_lists_every_region(GameTestHelper h) {
        run(h, admin -> {
            ServerLevel level = h.m_177100_();
            // A protected region with corners and a priority.
            RegionEdits.create(level, "rs_l_prot", box(h, 1, 1, 3, 3), 2);
            // A mine.
            RegionEdits.create(level, "rs_l_mine", box(h, 6, 1, 3, 3), 0);
            store(h).get("rs_l_mine").setType(RegionType.MINE);
            // A region without corners: not listed at all.
            RegionEdits.create(level, "rs_l_none", null, 0);
            // A plot for sale.
            Region sale = new Region("rs_l_sale", level.m_46472_(), box(h, 1, 6, 3, 3), RegionType.PLOT_FOR_SALE);
            store(h).add(sale);

            PlotMapStatePacket view = PlotMapSync.apply(admin,
                    PlotMapActionPacket.simple("view", level.m_46472_().m_135782_().toString(), true));
            h.m_246336_(view.others().stream().anyMatch(p -> p.id().equals("rs_l_prot")
                            && p.type().equals("protected") && p.priority() == 2),
                    "a protected region is listed with its type and priority");
            h.m_246336_(view.others().stream().anyMatch(p -> p.id().equals("rs_l_mine")
                            && p.type().equals("mine")),
                    "a mine is listed");
            h.m_246336_(view.plots().stream().anyMatch(p -> p.id().equals("rs_l_sale"))
                            && view.others().stream().noneMatch(p -> p.id().equals("rs_l_sale")),
                    "plots stay in the plots list");
            h.m_246336_(view.others().stream().noneMatch(p -> p.id().equals("rs_l_none")
                            || p.id().equals("__global__")),
                    "neither a region without corners nor the world default");

            // SET CORNERS works on a listed region.
            h.m_246336_(PlotMapSync.apply(admin, corners("rs_l_prot", box(h, 1, 1, 5, 5))).ok()
                    && store(h).get("rs_l_prot").bounds().equals(box(h, 1, 1, 5, 5)), "SET CORNERS on a protected region from the map");
        }, "rs_l_prot", "rs_l_mine", "rs_l_none", "rs_l_sale");
    }

    /**
     * Corner snapping leaves a click near the region's own old box exactly
     * where it was, leaves a click far from every side alone, and pushes a
     * click within two blocks of a neighbour just outside it.
     */
    @GameTest(m_177046_ = EMPTY)
    public void corner_snap_keeps_clicks_exact_near_the_region_itself(GameTestHelper h) {
        // "rs_self" spans x 64..79, z 112..127; the neighbour "rs_other" spans
        // x 90..99, z 150..159.
        PlotMapStatePacket.Plot self = new PlotMapStatePacket.Plot(
                "rs_self", "rs_self", "protected", 0, 64, -64, 112, 79, 319, 127, "", true);
        PlotMapStatePacket.Plot other = new PlotMapStatePacket.Plot(
                "rs_other", "rs_other", "plot_for_sale", 0, 90, 60, 150, 99, 70, 159, "", true);
        List<PlotMapStatePacket.Plot> boxes = List.of(self, other);

        // Right by its own old corner: the click stays exact.
        int[] own = PlotMap.snapCorner(65, 113, boxes, "rs_self");
        h.m_246336_(own[0] == 65 && own[1] == 113, "near its own old corner: exactly where clicked, got " + own[0] + ", " + own[1]);

        // Nowhere near a boundary at all: untouched.
        int[] far = PlotMap.snapCorner(84, 140, boxes, "rs_self");
        h.m_246336_(far[0] == 84 && far[1] == 140, "more than two blocks from any side: exactly where clicked");

        // Within two blocks of the neighbour's corner at (90, 150): pushed
        // just outside it.
        int[] near = PlotMap.snapCorner(87, 147, boxes, "rs_self");
        h.m_246336_(near[0] == 89 && near[1] == 149,
                "within two blocks of a neighbour: just outside its side, got " + near[0] + ", " + near[1]);
        h.m_177412_();
    }
}
