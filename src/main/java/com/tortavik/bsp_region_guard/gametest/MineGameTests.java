/*
 * Game tests for mine regions. Each test builds a box region in the test area, turns it into a
 * mine with a fill table, then drives one part of the mine code and checks the world or the
 * returned results: the fill planner, the reset and its timer, shells, the fill-table editor,
 * renaming, or the protection listener. All tests share mine(), which registers the region and
 * writes an 80/15/5 table, and count(), which scans a box block by block. Every test removes what
 * it added from the region store in a finally block, and the tests that use Mines' queue also call
 * Mines.clearAll(), so later tests do not see them. Tests that post a BlockEvent run whatever
 * listeners are registered on the Forge event bus and read the verdict from isCanceled().
 */
package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.command.RegionEdits;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.flag.StateFlag;
import com.tortavik.bsp_region_guard.mine.MineData;
import com.tortavik.bsp_region_guard.mine.MineFiller;
import com.tortavik.bsp_region_guard.mine.Mines;
import com.tortavik.bsp_region_guard.protection.Protection;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionQuery;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * {@code /region mine}: scripted filling, an instant reset with the players pushed out, protective
 * shells and the timer. The shell test runs the real listener by posting a block event.
 */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class MineGameTests {

    private static final String EMPTY = "empty";

    /**
     * Block ids written into fill tables; the tests compare MineData entries and the filler with
     * these ids, and compare the block counts with the matching Blocks constants.
     */
    private static final ResourceLocation STONE = ResourceLocation.parse("minecraft:stone");
    private static final ResourceLocation IRON = ResourceLocation.parse("minecraft:iron_ore");
    private static final ResourceLocation GOLD = ResourceLocation.parse("minecraft:gold_ore");

    /**
     * The store is looked up from the test level on every call rather than kept in a field, so
     * each test asks the level for its store.
     */
    private static RegionStore store(GameTestHelper h) {
        return RegionStore.get(h.m_177100_());
    }

    /** A box mine with a known fill table. */
    private static Region mine(GameTestHelper h, String id, BlockPos from, BlockPos to) {
        // The corners are relative test positions converted through the helper before Cuboid.of
        // gets them. The region is built as PROTECTED, and Mines.makeMine then turns it into a
        // mine; the rename test checks that its type is then RegionType.MINE.
        Region r = new Region(id, h.m_177100_().m_46472_(),
                Cuboid.of(h.m_177449_(from), h.m_177449_(to)), RegionType.PROTECTED);
        store(h).add(r);
        Mines.makeMine(store(h), r);
        // The weights 80, 15 and 5 add up to 100, so they are whole percents. The fill test
        // expects about 15% iron and 5% gold from them, and the window test replaces them with
        // tenths.
        MineData.put(r, STONE, 80);
        MineData.put(r, IRON, 15);
        MineData.put(r, GOLD, 5);
        // The region is touched once, after all three entries are written, as the tests do after
        // every change to a region.
        store(h).touch(r);
        return r;
    }

    /**
     * Both bounds are inclusive and there is one block-state read per position, so the cost equals
     * the box volume: 20×6×20 gives 2,400 reads for the fill test's box.
     */
    private static int count(GameTestHelper h, Cuboid box, Block block) {
        int n = 0;
        for (int x = box.minX(); x <= box.maxX(); x++)
            for (int y = box.minY(); y <= box.maxY(); y++)
                for (int z = box.minZ(); z <= box.maxZ(); z++)
                    if (h.m_177100_().m_8055_(new BlockPos(x, y, z)).m_60713_(block)) n++;
        return n;
    }

    // ---- the fill follows the weights and changes every time ----

    @GameTest(m_177046_ = EMPTY)
    public void the_fill_follows_the_weights_and_changes_each_time(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        Region m = mine(h, "mn_fill", new BlockPos(1, 1, 1), new BlockPos(20, 6, 20));
        Cuboid box = m.bounds();
        try {
            // Seed 1 makes the layout repeatable, so the ratio and vein checks see the same blocks
            // on every run. Job.apply is called once with Integer.MAX_VALUE, and the counts that
            // follow assume the whole box was written by that one call.
            MineFiller.Job job = MineFiller.plan(level, box, MineData.fill(m), RandomSource.m_216335_(1L));
            job.apply(Integer.MAX_VALUE);

            // volume() has to agree with the inclusive loops in count(). For the box 1..20 × 1..6
            // × 1..20 that is 20·6·20 = 2400, so stone, iron and gold together must make up every
            // block.
            int total = (int) box.volume();
            int stone = count(h, box, Blocks.f_50069_);
            int iron = count(h, box, Blocks.f_49996_);
            int gold = count(h, box, Blocks.f_49995_);

            h.m_246336_(stone + iron + gold == total, "every block is from the table (" + stone + "+" + iron + "+" + gold + " of " + total + ")");
            // The tolerance is two percentage points of the total either way. For 2400 blocks,
            // iron must land within 360 ± 48 and gold within 120 ± 48.
            h.m_246336_(Math.abs(iron - total * 0.15) < total * 0.02, "about 15% iron: " + iron + " of " + total);
            h.m_246336_(Math.abs(gold - total * 0.05) < total * 0.02, "about 5% gold: " + gold + " of " + total);

            // Ore comes in VEINS: most ore blocks have an ore block next to them.
            int withNeighbour = 0;
            int ironSeen = 0;
            for (int x = box.minX(); x <= box.maxX(); x++)
                for (int y = box.minY(); y <= box.maxY(); y++)
                    for (int z = box.minZ(); z <= box.maxZ(); z++) {
                        BlockPos p = new BlockPos(x, y, z);
                        if (!level.m_8055_(p).m_60713_(Blocks.f_49996_)) continue;
                        ironSeen++;
                        // The break counts an iron block once, however many of its six neighbours
                        // are iron. Neighbours just outside the box are read from the world as
                        // well.
                        for (Direction d : Direction.values())
                            if (level.m_8055_(p.m_121945_(d)).m_60713_(Blocks.f_49996_)) {
                                withNeighbour++;
                                break;
                            }
                    }
            // More than 60% of the iron blocks must touch another one; with 360 iron blocks, that
            // means at least 217.
            h.m_246336_(withNeighbour > ironSeen * 0.60,
                    "ore comes in veins: " + withNeighbour + " of " + ironSeen + " iron blocks touch another");

            // A second fill with another seed is another pattern.
            byte[] first = planBytes(level, box, m, 1L);
            // Each planBytes call writes its layout into the world, so the second call overwrites
            // the first and only the two arrays keep both layouts. For 2400 blocks, more than a
            // tenth must differ, which means at least 241 positions.
            byte[] second = planBytes(level, box, m, 2L);
            int differ = 0;
            for (int i = 0; i < first.length; i++) if (first[i] != second[i]) differ++;
            h.m_246336_(differ > first.length / 10, "a new seed gives a new layout: " + differ + " of " + first.length + " blocks differ");
        } finally {
            store(h).remove("mn_fill");
        }
        h.m_177412_();
    }

    /** Fills the box with the plan for a seed and reads back the ore kind at each position. */
    private static byte[] planBytes(ServerLevel level, Cuboid box, Region m, long seed) {
        MineFiller.Job job = MineFiller.plan(level, box, MineData.fill(m), RandomSource.m_216335_(seed));
        // The array is filled in y, z, x order, unlike count(). Both seeds are read in this same
        // order, which is all the comparison needs: the index of (x,y,z) is ((y-minY)·depth +
        // (z-minZ))·width + (x-minX).
        byte[] out = new byte[(int) box.volume()];
        job.apply(Integer.MAX_VALUE);
        int i = 0;
        for (int y = box.minY(); y <= box.maxY(); y++)
            for (int z = box.minZ(); z <= box.maxZ(); z++)
                for (int x = box.minX(); x <= box.maxX(); x++) {
                    BlockState s = level.m_8055_(new BlockPos(x, y, z));
                    // Iron is stored as 1, gold as 2 and every other block as 0, so stone and any
                    // unexpected block compare as equal.
                    out[i++] = (byte) (s.m_60713_(Blocks.f_49996_) ? 1
                            : s.m_60713_(Blocks.f_49995_) ? 2 : 0);
                }
        return out;
    }

    // ---- the reset moves the players out, refills, and schedules the next one ----

    @GameTest(m_177046_ = EMPTY)
    public void a_reset_moves_players_out_refills_and_schedules_the_next(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer digger = TestPlayers.mockServerPlayer(h);
        Region m = mine(h, "mn_reset", new BlockPos(2, 1, 2), new BlockPos(9, 5, 9));
        try {
            // Stand the digger inside.
            BlockPos in = h.m_177449_(new BlockPos(5, 3, 5));
            // The player stands at the horizontal centre of relative block (5,3,5), which lies
            // inside the box 2..9 × 1..5 × 2..9. The player is added to the level before
            // playersInside is asked.
            digger.m_6034_(in.m_123341_() + 0.5, in.m_123342_(), in.m_123343_() + 0.5);
            level.m_8834_(digger);
            h.m_246336_(Mines.playersInside(level, m).contains(digger), "the digger stands inside");

            // Schedule the next reset and fire one by hand.
            Mines.schedule(store(h), m, 600);
            // The next reset is scheduled for 600 s before the reset is fired by hand. The later
            // check expects the remaining time in (590, 600], so the manual reset must leave that
            // schedule in place. The returned message must contain "resetting".
            String msg = Mines.reset(level, store(h), m);
            h.m_246336_(msg.contains("resetting"), msg);

            h.m_277053_(Mines.playersInside(level, m).contains(digger), "the digger was moved out");
            // With no spawn set for the mine, the player must end up at least one block above the
            // mine's top, maxY + 1.
            h.m_246336_(digger.m_20186_() >= m.bounds().maxY() + 1,
                    "to above the mine (no spawn set)");
            // Right after reset the refill is still queued, so busy() is true. flush() finishes
            // the refill before air is counted.
            h.m_246336_(Mines.busy(), "the refill is queued in batches");
            Mines.flush();

            // The mine is filled and the next reset is scheduled.
            h.m_246336_(count(h, m.bounds(), Blocks.f_50016_) == 0, "no air left inside after the refill");
            // The lower bound of 590 leaves room for the time that passes between scheduling and
            // this reading.
            long left = Mines.secondsToReset(m);
            h.m_246336_(left > 590 && left <= 600, "the next reset is scheduled in about 600 s: " + left);

            // Protection sees "mine" too: anyone may dig it, nobody may build in it.
            Player stranger = h.m_177368_();
            // A plain player with no membership must be allowed to break blocks in the mine and
            // refused when placing them.
            h.m_246336_(RegionQuery.allows(level, in, Flags.BLOCK_BREAK, stranger), "anyone may dig in the mine");
            h.m_277053_(RegionQuery.allows(level, in, Flags.BLOCK_PLACE, stranger), "nobody may place in the mine");
        } finally {
            // clearAll drops any queued mine work before the region is removed, and the player is
            // discarded from the level last.
            Mines.clearAll();
            store(h).remove("mn_reset");
            level.m_143261_(digger, Entity.RemovalReason.DISCARDED);
        }
        h.m_177412_();
    }

    // ---- the shell keeps people away from the mine ----

    @GameTest(m_177046_ = EMPTY)
    public void the_shell_lets_only_the_mine_be_dug(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        Player digger = h.m_177368_();
        Region m = mine(h, "mn_shell", new BlockPos(6, 2, 6), new BlockPos(12, 5, 12));
        try {
            // The shell is 4 blocks thick. The mine spans x 6..12, so the shell starts at x 2,
            // which puts inShell (x 3) inside the shell, while outside (x 20) lies beyond its far
            // edge at 16. The shell's id is the mine's id followed by "_shell".
            Region shell = Mines.makeShell(level, store(h), m, 4);
            h.m_246336_(store(h).has("mn_shell_shell") && shell.bounds().minX() == m.bounds().minX() - 4, "shell made 4 blocks around");
            // Because the mine has the higher priority, its own rules win over the shell's inside
            // the mine box. That lets the dig at inMine pass while the shell refuses digs around
            // it.
            h.m_246336_(m.priority() > shell.priority(), "the mine outranks its shell");

            BlockPos inMine = h.m_177449_(new BlockPos(8, 3, 8));
            BlockPos inShell = h.m_177449_(new BlockPos(3, 3, 8));
            BlockPos outside = h.m_177449_(new BlockPos(20, 3, 20));
            // Stone is placed at all three positions first, so each break event carries a real
            // block state.
            for (BlockPos p : new BlockPos[]{inMine, inShell, outside})
                level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);

            // Digging IN the mine is fine (the mine allows anyone).
            BlockEvent.BreakEvent mineBreak = new BlockEvent.BreakEvent(level, inMine, level.m_8055_(inMine), digger);
            // Posting on the Forge bus runs the registered listeners, and isCanceled() afterwards
            // holds their verdict.
            MinecraftForge.EVENT_BUS.post(mineBreak);
            h.m_277053_(mineBreak.isCanceled(), "digging in the mine is fine");

            // Digging the SHELL is refused.
            BlockEvent.BreakEvent shellBreak = new BlockEvent.BreakEvent(level, inShell, level.m_8055_(inShell), digger);
            MinecraftForge.EVENT_BUS.post(shellBreak);
            h.m_246336_(shellBreak.isCanceled(), "digging the shell around the mine is refused");

            // Outside the shell: as before.
            BlockEvent.BreakEvent farBreak = new BlockEvent.BreakEvent(level, outside, level.m_8055_(outside), digger);
            // The position (20,3,20) lies in no region made by this test, so nothing should cancel
            // the break.
            MinecraftForge.EVENT_BUS.post(farBreak);
            h.m_277053_(farBreak.isCanceled(), "outside the shell the world is unprotected as before");

            // Placing is refused in the shell too.
            h.m_277053_(RegionQuery.allows(level, inShell, Flags.BLOCK_PLACE, digger), "nothing may be placed in the shell");
        } finally {
            // The shell is removed before its mine.
            store(h).remove("mn_shell_shell");
            store(h).remove("mn_shell");
        }
        h.m_177412_();
    }

    // ---- the timer fires a mine that is due ----

    @GameTest(m_177046_ = EMPTY, m_177042_ = 200)
    public void the_timer_resets_an_overdue_mine(GameTestHelper h) {
        Region m = mine(h, "mn_timer", new BlockPos(1, 1, 1), new BlockPos(5, 3, 5));
        MineData.setIntervalSeconds(m, 300);
        // The mine is one second past due with a 300 s interval, so the timer should refill it and
        // schedule the next reset about 300 s ahead; the check wants more than 290 s left.
        MineData.setNextResetAt(m, System.currentTimeMillis() - 1000); // one second overdue
        store(h).touch(m);

        // The checks run inside the lambda, after the setup above, which gives the timer its
        // chance to fire. flush() then finishes any queued refill before air is counted, and
        // cleanup runs before the test is marked done.
        h.m_177306_(40, () -> {
            try {
                Mines.flush();
                h.m_246336_(count(h, m.bounds(), Blocks.f_50016_) == 0, "the overdue mine was refilled by the timer");
                h.m_246336_(Mines.secondsToReset(m) > 290, "and rescheduled: " + Mines.secondsToReset(m));
            } finally {
                Mines.clearAll();
                store(h).remove("mn_timer");
            }
            h.m_177412_();
        });
    }

    // ---- the fill window: shares in tenths, REST filler ----

    @GameTest(m_177046_ = EMPTY)
    public void the_fill_window_saves_shares_that_make_100_percent(GameTestHelper h) {
        Region m = mine(h, "mn_window", new BlockPos(1, 1, 1), new BlockPos(6, 4, 6));
        RegionStore store = store(h);
        // Shares are in tenths of a percent: 825 + 150 + 25 = 1000, that is 82.5%, 15% and 2.5%.
        // The last argument names stone as the REST block.
        try {
            // The mine() setup above wrote whole percents; a saved table holds tenths.
            var ok = RegionEdits.mineFill(store, m,
                    "minecraft:stone=825;minecraft:iron_ore=150;minecraft:gold_ore=25", "minecraft:stone");
            h.m_246336_(ok.ok(), "saved: " + ok.message());
            List<MineData.Entry> fill = MineData.fill(m);
            // Entries keep their input order, so index 1 must be iron with a weight of 150.
            h.m_246336_(fill.size() == 3 && fill.get(1).block().equals(IRON) && fill.get(1).weight() == 150, "the shares are kept in tenths of a percent");
            h.m_246336_(STONE.equals(MineData.filler(m)), "stone fills the rest");

            // 825 + 150 = 975, only 97.5% of the required 1000, so the table is refused.
            h.m_277053_(RegionEdits.mineFill(store, m, "minecraft:stone=825;minecraft:iron_ore=150", "").ok(), "97.5% is refused");
            h.m_277053_(RegionEdits.mineFill(store, m, "minecraft:not_a_block=1000", "").ok(), "an unknown block is refused");
            h.m_277053_(RegionEdits.mineFill(store, m, "minecraft:stone=500;minecraft:stone=500", "").ok(), "the same block twice is refused");
            h.m_277053_(RegionEdits.mineFill(store, m, "minecraft:stone=1000;minecraft:iron_ore=0", "").ok(), "a share of 0 is refused");
            h.m_277053_(RegionEdits.mineFill(store, m, "minecraft:stone=1000", "minecraft:iron_ore").ok(), "the REST block must be in the list");
            // After all five refusals, the table saved first is untouched: three entries, with
            // stone as the filler.
            h.m_246336_(STONE.equals(MineData.filler(m)) && MineData.fill(m).size() == 3, "a refused table changes nothing");

            // An empty REST argument stores no filler, so filler() reads null.
            h.m_246336_(RegionEdits.mineFill(store, m, "minecraft:stone=1000", "").ok() && MineData.filler(m) == null, "without a REST block the biggest share is the base");
            // The global region is not a mine, so setting a fill on it must fail.
            h.m_277053_(RegionEdits.mineFill(store, store.global(), "minecraft:stone=1000", "").ok(), "only mines have a fill");

            // The filler index picks the REST block, else the biggest share.
            h.m_246336_(MineFiller.fillerIndex(List.of(600, 400), 1) == 1, "the REST block is the base");
            h.m_246336_(MineFiller.fillerIndex(List.of(400, 600), -1) == 1, "else the biggest share");
        } finally {
            store.remove("mn_window");
        }
        h.m_177412_();
    }

    // ---- renaming follows with the id - and keeps everything else ----

    @GameTest(m_177046_ = EMPTY)
    public void renaming_a_mine_changes_its_id(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        RegionStore store = store(h);
        Region m = mine(h, "mine-i", new BlockPos(1, 1, 1), new BlockPos(6, 4, 6));
        // The child region lies inside the mine box and names "mine-i" as its parent, so renaming
        // the mine must update that pointer.
        Region child = new Region("rn_child", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(2, 1, 2)), h.m_177449_(new BlockPos(3, 2, 3))),
                RegionType.PROTECTED);
        child.setParentId("mine-i");
        store.add(child);
        try {
            // PVP is denied before the rename so the test can check that flags survive it.
            m.setFlag(Flags.PVP, State.DENY);
            store.touch(m);
            h.m_246336_(RegionEdits.mineShell(level, store, m, 2).ok() && store.has("mine-i_shell"), "the mine has a shell");

            // Rename: the id follows, everything comes along.
            var r = RegionEdits.rename(store, m, "Mine-II");
            // The id is the lower-cased name: "Mine-II" becomes the id "mine-ii", while the name
            // keeps its case. Type, flags, fill table, the child's parent link and the shell's id
            // must all follow.
            h.m_246336_(r.ok(), "renamed: " + r.message());
            Region moved = store.get("mine-ii");
            h.m_246336_(store.get("mine-i") == null && moved != null && "Mine-II".equals(moved.name()), "the id follows the name: mine-ii, called Mine-II");
            h.m_246336_(moved.type() == RegionType.MINE && moved.flag(Flags.PVP) == State.DENY && MineData.fill(moved).size() == 3, "everything it held came along");
            h.m_246336_("mine-ii".equals(store.get("rn_child").parentId()), "its child points at the new id");
            h.m_246336_(store.has("mine-ii_shell") && !store.has("mine-i_shell"), "the shell follows it");

            // Renaming onto somebody else's id is refused.
            h.m_246336_(RegionEdits.create(level, "mine-i", null, 0).ok(), "the old id is free for a new region");
            // The new region created above now holds "mine-i", so renaming mine-ii to that name
            // collides with it and must be refused.
            h.m_277053_(RegionEdits.rename(store, store.get("mine-ii"), "mine-i").ok(), "a name whose id is taken is refused");

            // A new name with the SAME id just changes the name.
            h.m_246336_(RegionEdits.rename(store, store.get("mine-ii"), "MINE-II").ok() && store.has("mine-ii"), "a new name with the same id keeps the id");

            // The world default keeps its id.
            String globalName = store.global().name();
            h.m_246336_(RegionEdits.rename(store, store.global(), "Spawn world").ok()
                    && store.global().id().equals("__global__"), "the world default keeps its id");
            store.global().setName(globalName);
            store.touch(store.global());
        } finally {
            // Both the old and the new ids are removed, because which ones exist depends on how
            // far the test got before a failure.
            for (String id : List.of("mine-i", "mine-ii", "mine-i_shell", "mine-ii_shell", "rn_child"))
                store.remove(id);
        }
        h.m_177412_();
    }

    // ---- a player kept out of a mine cannot dig it from outside ----

    @GameTest(m_177046_ = EMPTY)
    public void a_player_kept_out_of_a_mine_cannot_dig_it_from_outside(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer outsider = TestPlayers.mockServerPlayer(h);
        ServerPlayer member = TestPlayers.mockServerPlayer(h);
        Region m = mine(h, "mn_keep_out", new BlockPos(4, 1, 4), new BlockPos(8, 4, 8));
        try {
            // The edge block is on the mine's min-x face and top layer (box 4..8 × 1..4), and the
            // rim is one block further out in both x and y.
            BlockPos edge = h.m_177449_(new BlockPos(4, 4, 6)); // a block on the mine's edge
            BlockPos rim = h.m_177449_(new BlockPos(3, 5, 6)); // just outside the mine
            outsider.m_6034_(rim.m_123341_() + 0.5, rim.m_123342_(), rim.m_123343_() + 0.5); // outside, one step from the edge
            level.m_7731_(edge, Blocks.f_50069_.m_49966_(), 3);

            // With no entry rule (everybody may come in) the outsider digs the edge block.
            BlockEvent.BreakEvent open = new BlockEvent.BreakEvent(level, edge, level.m_8055_(edge), outsider);
            // With no ENTRY flag set, the mine's own break rule lets anyone dig, even from the
            // rim.
            MinecraftForge.EVENT_BUS.post(open);
            h.m_277053_(open.isCanceled(), "a mine anyone may enter can be dug by anyone");

            // ENTRY denied, the member added: now the same dig is refused for the outsider.
            m.setFlag(Flags.ENTRY, State.DENY);
            // The member is added by UUID, so entry rules exempt that player while the outsider
            // stays refused.
            m.addMember(member.m_20148_());
            store(h).touch(m);
            BlockEvent.BreakEvent kept = new BlockEvent.BreakEvent(level, edge, level.m_8055_(edge), outsider);
            MinecraftForge.EVENT_BUS.post(kept);
            h.m_246336_(kept.isCanceled(), "a player who may not enter may not dig it from the rim");
            // ...while the member still digs.
            BlockEvent.BreakEvent ok = new BlockEvent.BreakEvent(level, edge, level.m_8055_(edge), member);
            MinecraftForge.EVENT_BUS.post(ok);
            h.m_277053_(ok.isCanceled(), "a member still digs");

            // Building, chests and use follow the same rule, even when the mine allows them.
            m.setFlag(Flags.BLOCK_PLACE, State.ALLOW);
            m.setFlag(Flags.CHEST_ACCESS, State.ALLOW);
            m.setFlag(Flags.USE, State.ALLOW);
            store(h).touch(m);
            // All three flags are set to ALLOW, yet the denied entry still overrides them for the
            // outsider, while the member keeps them.
            for (StateFlag f : new StateFlag[]{Flags.BLOCK_PLACE, Flags.CHEST_ACCESS, Flags.USE}) {
                h.m_277053_(Protection.mayPlayer(level, edge, f, outsider), "kept out: no " + f.name() + " from outside");
                h.m_246336_(Protection.mayPlayer(level, edge, f, member), "a member may " + f.name());
            }

            // The place path too: placing into the mine from the rim is refused.
            BlockPos above = edge.m_7494_();
            // The block above the edge is cleared to air, and the place event is then built from a
            // snapshot at the edge position with stone as the placed state.
            level.m_7731_(above, Blocks.f_50016_.m_49966_(), 3);
            BlockEvent.EntityPlaceEvent place = new BlockEvent.EntityPlaceEvent(
                    BlockSnapshot.create(
                            level.m_46472_(), level, edge), Blocks.f_50069_.m_49966_(), outsider);
            MinecraftForge.EVENT_BUS.post(place);
            h.m_246336_(place.isCanceled(), "placing into the mine from the rim is refused");

            // Clearing ENTRY opens the chests to all again, as set.
            m.setFlag(Flags.ENTRY, null);
            // Setting ENTRY to null removes the rule, so the CHEST_ACCESS ALLOW set earlier
            // applies to the outsider as well.
            store(h).touch(m);
            h.m_246336_(Protection.mayPlayer(level, edge, Flags.CHEST_ACCESS, outsider), "with no entry rule the chest is open to all, as set");
            h.m_177412_();
        } finally {
            store(h).remove("mn_keep_out");
            // Both players are removed in finally, whatever the checks did.
            outsider.m_146870_();
            member.m_146870_();
        }
    }
}
