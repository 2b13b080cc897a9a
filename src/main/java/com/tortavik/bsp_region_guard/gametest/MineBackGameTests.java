package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.api.MineService;
import com.tortavik.bsp_region_guard.api.MineSpot;
import com.tortavik.bsp_region_guard.api.RegionGuardApi;
import com.tortavik.bsp_region_guard.command.RegionEdits;
import com.tortavik.bsp_region_guard.flag.FlagLocation;
import com.tortavik.bsp_region_guard.mine.MineData;
import com.tortavik.bsp_region_guard.mine.MineFiller;
import com.tortavik.bsp_region_guard.mine.Mines;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * A mine's "back" warp, the spawn a reset lands its players on, and putting a player back outside a
 * mine that a reset has since filled. These need a level, a mine and a player at once.
 */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class MineBackGameTests {

    private static final String EMPTY = "empty";

    private static final net.minecraft.resources.ResourceLocation STONE =
            net.minecraft.resources.ResourceLocation.parse("minecraft:stone");

    private static RegionStore store(GameTestHelper h) {
        return RegionStore.get(h.m_177100_());
    }

    private static MineService mines() {
        return RegionGuardApi.get().mines();
    }

    /** A protected region over the given corners, made a mine that fills with stone. */
    private static Region mine(GameTestHelper h, String id, BlockPos corner1, BlockPos corner2) {
        Region r = new Region(id, h.m_177100_().m_46472_(),
                Cuboid.of(h.m_177449_(corner1), h.m_177449_(corner2)), RegionType.PROTECTED);
        store(h).add(r);
        Mines.makeMine(store(h), r);
        MineData.put(r, STONE, 100);
        store(h).touch(r);
        return r;
    }

    /** Moves the player to the given offset from the test's origin. */
    private static void standAt(ServerPlayer p, GameTestHelper h, double x, double y, double z) {
        BlockPos origin = h.m_177449_(BlockPos.f_121853_);
        p.m_6034_(origin.m_123341_() + x, origin.m_123342_() + y, origin.m_123343_() + z);
    }

    private static void fill(ServerLevel level, Cuboid box, net.minecraft.world.level.block.state.BlockState state) {
        for (BlockPos p : BlockPos.m_121976_(box.minX(), box.minY(), box.minZ(),
                box.maxX(), box.maxY(), box.maxZ())) {
            level.m_7731_(p, state, 2);
        }
    }

    @GameTest(m_177046_ = EMPTY)
    public void mine_holding_is_the_mine_box_and_not_its_shell(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        Region m = mine(h, "mb_hold", new BlockPos(4, 1, 4), new BlockPos(9, 5, 9));
        try {
            Mines.makeShell(level, store(h), m, 3);

            standAt(p, h, 6.5, 2, 6.5);
            h.m_246336_(mines().mineHolding(p).equals(java.util.Optional.of("mb_hold")),
                    "inside the box: " + mines().mineHolding(p));

            // The shell around the mine is not the mine.
            standAt(p, h, 2.5, 2, 6.5);
            h.m_246336_(store(h).get("mb_hold_shell").bounds().contains(h.m_177449_(new BlockPos(2, 2, 6))),
                    "the spot is in the shell");
            h.m_246336_(mines().mineHolding(p).isEmpty(), "in the shell: no mine");

            // On top of the mine touches it but is not inside it.
            standAt(p, h, 6.5, 6, 6.5);
            h.m_246336_(mines().mineHolding(p).isEmpty(),
                    "standing on top of the mine touches it but is not inside");

            // A body half over the edge counts, as for a reset.
            standAt(p, h, 3.8, 2, 6.5);
            h.m_246336_(mines().mineHolding(p).equals(java.util.Optional.of("mb_hold")),
                    "a body half over the edge counts, as for a reset");

            standAt(p, h, 30.5, 2, 30.5);
            h.m_246336_(mines().mineHolding(p).isEmpty(), "far outside: no mine");

            // Overlapping mines: the higher priority wins, then the lower id.
            Region other = mine(h, "mb_hold_a", new BlockPos(6, 1, 6), new BlockPos(12, 5, 12));
            standAt(p, h, 7.5, 2, 7.5);
            other.setPriority(m.priority());
            store(h).touch(other);
            h.m_246336_(mines().mineHolding(p).equals(java.util.Optional.of("mb_hold")),
                    "same priority: the lower id (mb_hold before mb_hold_a)");
            other.setPriority(m.priority() + 5);
            store(h).touch(other);
            h.m_246336_(mines().mineHolding(p).equals(java.util.Optional.of("mb_hold_a")),
                    "the higher priority wins");
        } finally {
            store(h).remove("mb_hold_a");
            store(h).remove("mb_hold_shell");
            store(h).remove("mb_hold");
            p.m_146870_();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void a_mine_s_back_warp_is_set_cleared_and_kept(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        RegionStore store = store(h);
        Region m = mine(h, "mb_warp", new BlockPos(1, 1, 1), new BlockPos(5, 4, 5));
        Region plain = new Region("mb_warp_plain", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(8, 1, 8)), h.m_177449_(new BlockPos(9, 2, 9))),
                RegionType.PROTECTED);
        store.add(plain);
        try {
            h.m_246336_(mines().backWarp(level, "mb_warp").isEmpty(), "none set: empty");

            RegionEdits.Result set = RegionEdits.mineBackWarp(store, m, "Mine_Entrance");
            h.m_246336_(set.ok() && set.message().contains("Mine_Entrance"), set.message());
            h.m_246336_("Mine_Entrance".equals(mines().backWarp(level, "mb_warp")), "saved as typed");
            h.m_246336_("Mine_Entrance".equals(RegionGuardApi.get().regions().view(level, "mb_warp").mine().backWarp()),
                    "the regions api shows it");
            // Kept across a restart: read back from what was saved.
            h.m_246336_("Mine_Entrance".equals(MineData.backWarp(Region.load(m.save()))),
                    "kept across a restart (saved and loaded back)");

            // The same name again changes nothing, so it does not bump the version.
            int before = m.editVersion();
            h.m_246336_(RegionEdits.mineBackWarp(store, m, "Mine_Entrance").ok()
                    && m.editVersion() == before, "the same name again changes nothing, not even the version");

            // A name with a space is refused and changes nothing.
            h.m_277053_(RegionEdits.mineBackWarp(store, m, "two words").ok(), "a name with a space is refused");
            h.m_246336_("Mine_Entrance".equals(mines().backWarp(level, "mb_warp")), "a refused name changes nothing");

            // Not a mine.
            h.m_277053_(RegionEdits.mineBackWarp(store, plain, "x").ok(), "only a mine has a back warp");
            h.m_246336_(mines().backWarp(level, "mb_warp_plain").isEmpty()
                    && mines().backWarp(level, "no_such_region").isEmpty(), "not a mine: empty");
            // Control characters are refused too.
            h.m_277053_(RegionEdits.mineBackWarp(store, m, "bad\u0007name").ok(), "control characters are refused");

            // none clears it, in any case, and is not saved as empty.
            h.m_246336_(RegionEdits.mineBackWarp(store, m, "NONE").ok()
                    && mines().backWarp(level, "mb_warp").isEmpty(), "none clears it");
            int cleared = m.editVersion();
            h.m_246336_(RegionEdits.mineBackWarp(store, m, "none").ok()
                    && m.editVersion() == cleared, "clearing it twice changes nothing");
            h.m_277053_(Region.load(m.save()).typeData().m_128441_("mineBackWarp"),
                    "cleared for good, not saved as empty");

            // The admin API, at the region version: an old version is refused, null clears.
            int version = m.editVersion();
            h.m_277053_(RegionGuardApi.get().admin().mineBackWarp(level, "mb_warp", version - 1, "test", "gate").ok(),
                    "an old version is refused");
            h.m_246336_(RegionGuardApi.get().admin().mineBackWarp(level, "mb_warp", version, "test", "gate").ok()
                    && "gate".equals(mines().backWarp(level, "mb_warp")), "the admin api sets it");
            h.m_246336_(RegionGuardApi.get().admin().mineBackWarp(level, "mb_warp", m.editVersion(), "test", null).ok()
                    && mines().backWarp(level, "mb_warp").isEmpty(), "and null clears it");
        } finally {
            store.remove("mb_warp");
            store.remove("mb_warp_plain");
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void a_mine_s_spawn_is_its_set_spot_or_above_its_middle(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        RegionStore store = store(h);
        Region m = mine(h, "mb_spawn", new BlockPos(2, 1, 2), new BlockPos(7, 4, 9));
        Region plain = new Region("mb_spawn_plain", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(12, 1, 12)), h.m_177449_(new BlockPos(13, 2, 13))),
                RegionType.PROTECTED);
        store.add(plain);
        try {
            String dim = level.m_46472_().m_135782_().toString();

            // No spawn set: fall back to above the middle of the box's top.
            MineSpot top = mines().spawn(level, "mb_spawn").orElse(null);
            Cuboid b = m.bounds();
            h.m_246336_(top != null && top.dimension().equals(dim) && dim.contains(":"),
                    "a dimension id: " + (top == null ? null : top.dimension()));
            h.m_246336_(top.x() == (b.minX() + b.maxX() + 1) / 2.0
                            && top.z() == (b.minZ() + b.maxZ() + 1) / 2.0
                            && top.y() >= b.maxY() + 1,
                    "no spawn set: above the middle of the top, " + top);
            // The same spot a reset uses.
            FlagLocation at = Mines.spawnOf(level, m);
            h.m_246336_(at.x() == top.x() && at.y() == top.y() && at.z() == top.z(), "the same spot a reset uses");

            // A spawn that is set: the readback is the spot as set.
            MineData.setSpawn(m, FlagLocation.of(level, b.minX() - 2.5, b.minY() + 1, b.minZ() - 1.5, 90f, 10f));
            store.touch(m);
            MineSpot set = mines().spawn(level, "mb_spawn").orElse(null);
            h.m_246336_(set != null && set.x() == b.minX() - 2.5 && set.y() == b.minY() + 1
                            && set.z() == b.minZ() - 1.5 && set.yaw() == 90f && set.pitch() == 10f
                            && set.dimension().equals(dim),
                    "the set spawn: " + set);

            // A spawn whose world is missing falls back to above the mine.
            MineData.setSpawn(m, new FlagLocation(
                    net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,
                            net.minecraft.resources.ResourceLocation.parse("bsp_test:nowhere")),
                    1.5, 70.0, 2.5, 0f, 0f));
            store.touch(m);
            MineSpot lost = mines().spawn(level, "mb_spawn").orElse(null);
            h.m_246336_(lost != null && lost.dimension().equals(dim)
                            && lost.x() == top.x() && lost.y() == top.y() && lost.z() == top.z(),
                    "a spawn in a missing world falls back to above the mine: " + lost);

            // Not a mine.
            h.m_246336_(mines().spawn(level, "mb_spawn_plain").isEmpty()
                    && mines().spawn(level, "no_such_region").isEmpty(), "not a mine: empty");
        } finally {
            store.remove("mb_spawn");
            store.remove("mb_spawn_plain");
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "mine_login", m_177042_ = 200)
    public void a_login_inside_a_refilled_mine_moves_the_player_out(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        RegionStore store = store(h);
        Region full = mine(h, "mb_login_full", new BlockPos(2, 1, 2), new BlockPos(6, 4, 6));
        Region empty = mine(h, "mb_login_empty", new BlockPos(10, 1, 2), new BlockPos(14, 4, 6));

        ServerPlayer stuck = TestPlayers.mockServerPlayer(h);
        ServerPlayer free = TestPlayers.mockServerPlayer(h);
        ServerPlayer ghost = TestPlayers.mockServerPlayer(h);

        // One mine filled with its blocks, the other dug out to air.
        MineFiller.plan(level, full.bounds(), MineData.fill(full), net.minecraft.util.RandomSource.m_216335_(7))
                .apply(Integer.MAX_VALUE);
        fill(level, empty.bounds(), net.minecraft.world.level.block.Blocks.f_50016_.m_49966_());

        standAt(stuck, h, 4.5, 2, 4.5);   // in the full mine
        standAt(free, h, 12.5, 2, 4.5);   // in the dug-out mine
        standAt(ghost, h, 4.5, 2, 3.5);   // in a full mine, but a spectator
        level.m_8834_(stuck);
        level.m_8834_(free);
        level.m_8834_(ghost);
        ghost.m_143403_(net.minecraft.world.level.GameType.SPECTATOR);

        // A floating boat beside the player in the dug-out mine.
        double freeY = free.m_20186_();
        net.minecraft.world.entity.vehicle.Boat boat =
                new net.minecraft.world.entity.vehicle.Boat(level, free.m_20185_(), free.m_20186_(), free.m_20189_());
        boat.m_20242_(true);
        level.m_7967_(boat);

        // The listener is called directly; the check is deferred past Teleport's landings.
        Mines.onLoggedIn(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(stuck));
        Mines.onLoggedIn(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(free));
        Mines.onLoggedIn(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(ghost));
        Runnable cleanup = () -> {
            for (ServerPlayer p : java.util.List.of(stuck, free, ghost)) {
                level.m_143261_(p, net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
            }
            boat.m_146870_();
            fill(level, full.bounds(), net.minecraft.world.level.block.Blocks.f_50016_.m_49966_());
            store.remove("mb_login_full");
            store.remove("mb_login_empty");
        };
        try {
            h.m_246336_(Mines.loginCheckPending(stuck.m_20148_()), "a check waits for the stuck player");
            h.m_246336_(Mines.mineHolding(stuck) == full, "not moved at once: Teleport's landings come first");
        } catch (RuntimeException | Error e) {
            cleanup.run();
            throw e;
        }

        h.m_177306_(45L, () -> {
            try {
                h.m_277053_(Mines.loginCheckPending(stuck.m_20148_())
                        || Mines.loginCheckPending(free.m_20148_()), "the checks ran");
                // Moved to the mine's spawn, above it.
                h.m_246336_(Mines.mineHolding(stuck) == null && stuck.m_20186_() >= full.bounds().maxY() + 1,
                        "moved to the mine's spawn, above it: y " + stuck.m_20186_());
                h.m_246336_(level.m_45786_(stuck), "and no longer inside blocks");
                // The boat stays alive beside the player.
                h.m_246336_(boat.m_6084_() && boat.m_20191_().m_82381_(free.m_20191_()),
                        "the boat is still beside the player");
                // A player in a dug-out mine is not moved.
                h.m_246336_(Mines.mineHolding(free) == empty && free.m_20186_() == freeY,
                        "inside a dug-out box: not moved");
                // A spectator is left where they are.
                h.m_246336_(Mines.mineHolding(ghost) == full, "a spectator is left where they are");
                // unstick has nothing to do for someone standing in air, next to a boat.
                h.m_277053_(Mines.unstick(free), "nothing to do for a player standing in air, next to a boat");
            } finally {
                cleanup.run();
            }
            h.m_177412_();
        });
    }
}
