package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.claim.PlotBlocks;
import com.tortavik.bsp_region_guard.claim.PlotMap;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Moving and pasting a plot carries its blocks along: the diamonds travel, backups are written,
 * and UNDO brings everything back — the region and the blocks — in one go.
 */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class PlotBlockGameTests {

  private static final String EMPTY = "empty";
  /** The tests of this class run in their own batch. */
  private static final String BATCH = "plot-blocks";

  private static Cuboid box(GameTestHelper h, int x, int z, int w, int d) {
    return Cuboid.of(h.m_177449_(new BlockPos(x, 2, z)),
        h.m_177449_(new BlockPos(x + w - 1, 3, z + d - 1)));
  }

  /** Grants admin to a throwaway player and collects the previous admins in {@code previous}. */
  private static ServerPlayer admin(GameTestHelper h, List<String> previous) {
    ServerPlayer player = TestPlayers.mockServerPlayer(h);
    previous.addAll(BspCore.setAdminNames(List.of(player.m_36316_().getName())));
    return player;
  }

  /** A plot with diamonds in it: the area cleared, a chest with three diamonds in one corner,
   * another block beside it and a gold block further in. */
  private static void build(GameTestHelper h, Cuboid area) {
    ServerLevel level = h.m_177100_();
    for (int x = area.minX(); x <= area.maxX(); x++) {
      for (int y = area.minY(); y <= area.maxY(); y++) {
        for (int z = area.minZ(); z <= area.maxZ(); z++) {
          level.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 2);
        }
      }
    }
    BlockPos chest = new BlockPos(area.minX(), area.minY(), area.minZ());
    level.m_7731_(chest,
        Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.NORTH), 3);
    ((ChestBlockEntity) level.m_7702_(chest)).m_6836_(0, new ItemStack(Items.f_42415_, 3));
    level.m_7731_(chest.m_122029_(), Blocks.f_50069_.m_49966_(), 3);
    level.m_7731_(new BlockPos(area.minX() + 2, area.minY(), area.minZ() + 1),
        Blocks.f_50074_.m_49966_(), 3);
  }

  /**
   * MOVE carries the chest — blocks, diamonds, rotation — to the other spot, and UNDO puts the
   * plot, its blocks, its chest and its diamonds back where they were.
   */
  @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 200)
  public void moving_blocks_turns_them_keeps_contents_backs_up_and_undoes(GameTestHelper h) {
    List<String> previous = new ArrayList<>();
    ServerPlayer admin = admin(h, previous);
    ServerLevel level = h.m_177100_();
    try {
      Cuboid from = box(h, 2, 2, 3, 2);
      build(h, from);
      Region r = new Region("pb_move", level.m_46472_(), from, RegionType.PLOT_FOR_SALE);
      RegionStore.get(level).add(r);

      // The target is turned a quarter: two wide and three deep.
      Cuboid to = box(h, 12, 2, 2, 3);
      PlotMap.setLocked(admin, "pb_move", false);
      PlotMap.Result moved = PlotMap.move(admin, "pb_move", to, 0, false, true, 1);
      h.m_246336_(moved.ok(), "moved: " + moved.message());

      // Finish the pending block work now instead of waiting for it.
      PlotBlocks.finishAll();

      BlockPos chestNow = new BlockPos(to.minX() + 1, to.minY(), to.minZ());
      h.m_246336_(level.m_8055_(chestNow).m_60713_(Blocks.f_50087_),
          "the chest went along: " + level.m_8055_(chestNow));
      h.m_246336_(level.m_8055_(chestNow).m_61143_(ChestBlock.f_51478_) == Direction.EAST,
          "and turned with the plot");
      h.m_246336_(((ChestBlockEntity) level.m_7702_(chestNow)).m_8020_(0).m_150930_(Items.f_42415_),
          "with its diamonds");
      h.m_246336_(level.m_8055_(new BlockPos(to.minX(), to.minY(), to.minZ() + 2))
          .m_60713_(Blocks.f_50074_), "the gold block too");

      // The old spot no longer holds the chest or the gold block, and nothing fell out as items.
      BlockPos chestWas = new BlockPos(from.minX(), from.minY(), from.minZ());
      h.m_277053_(level.m_8055_(chestWas).m_60713_(Blocks.f_50087_)
          || level.m_8055_(chestWas.m_122029_().m_122029_().m_122019_()).m_60713_(Blocks.f_50074_),
          "the old spot is ground again");
      h.m_246336_(level.m_45976_(ItemEntity.class, new AABB(chestWas).m_82400_(4.0)).isEmpty(),
          "nothing spilled out of the chest");

      // Once both the old and the new spot are backed up, undo puts everything back.
      h.m_177425_()
          .m_177552_(() -> h.m_246336_(PlotBlocks.backups(level.m_7654_(), "pb_move").size() == 2,
              "both spots were backed up"))
          .m_177562_(() -> {
            try {
              h.m_246336_(PlotMap.undo(admin).ok(), "undo");
              PlotBlocks.finishAll();
              h.m_246336_(level.m_8055_(chestWas).m_60713_(Blocks.f_50087_)
                  && ((ChestBlockEntity) level.m_7702_(chestWas)).m_8020_(0).m_150930_(Items.f_42415_),
                  "undo puts the chest and its diamonds back");
              h.m_277053_(level.m_8055_(chestNow).m_60713_(Blocks.f_50087_),
                  "and clears the new spot");
              h.m_246336_(r.bounds().equals(from), "the plot is back too");
            } catch (RuntimeException e) {
              cleanUp(h, admin, previous, "pb_move");
              throw e;
            }
          })
          .m_177562_(() -> cleanUp(h, admin, previous, "pb_move"))
          .m_177543_();
    } catch (RuntimeException e) {
      cleanUp(h, admin, previous, "pb_move");
      throw e;
    }
  }

  /** PASTE with blocks copies them, and a backup of the source saves and restores those
   * blocks as well. */
  @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 200)
  public void pasting_with_blocks_copies_them_and_a_backup_restores(GameTestHelper h) {
    List<String> previous = new ArrayList<>();
    ServerPlayer admin = admin(h, previous);
    ServerLevel level = h.m_177100_();
    try {
      Cuboid from = box(h, 2, 12, 3, 2);
      build(h, from);
      RegionStore.get(level).add(new Region("pb_src", level.m_46472_(), from,
          RegionType.PLOT_FOR_SALE));

      // Paste a copy with its blocks to another spot.
      Cuboid to = box(h, 12, 12, 3, 2);
      PlotMap.Result pasted = PlotMap.paste(admin, "pb_src", "pb_copy", "", to, 0, true, 0);
      h.m_246336_(pasted.ok(), "pasted: " + pasted.message());
      PlotBlocks.finishAll();

      BlockPos copyChest = new BlockPos(to.minX(), to.minY(), to.minZ());
      h.m_246336_(level.m_8055_(copyChest).m_60713_(Blocks.f_50087_)
          && level.m_8055_(new BlockPos(from.minX(), from.minY(), from.minZ())).m_60713_(Blocks.f_50087_),
          "the copy has the chest, and the original keeps its own");

      // Back up the source plot.
      h.m_246336_(PlotMap.backup(admin, "pb_src").ok(), "backup");
      PlotBlocks.finishAll();

      BlockPos gold = new BlockPos(from.minX() + 2, from.minY(), from.minZ() + 1);
      h.m_177425_()
          .m_177552_(() -> h.m_246336_(PlotBlocks.backups(level.m_7654_(), "pb_src").stream()
              .anyMatch(f -> f.endsWith("__backup.nbt")), "the backup is written"))
          .m_177562_(() -> {
            try {
              // The plot changed under the backup; restoring puts it back as it was
              level.m_7731_(gold, Blocks.f_50493_.m_49966_(), 3);
              String file = PlotBlocks.backups(level.m_7654_(), "pb_src").stream()
                  .filter(f -> f.endsWith("__backup.nbt")).findFirst().orElseThrow();
              h.m_246336_(PlotMap.restore(admin, file).ok(), "restore");
              PlotBlocks.finishAll();

              h.m_246336_(level.m_8055_(gold).m_60713_(Blocks.f_50074_), "the gold block is back");

              // Paths outside the backup folder are refused
              h.m_277053_(PlotMap.restore(admin, "../../level.dat").ok(),
                  "only backup files can be restored");
            } catch (RuntimeException e) {
              cleanUp(h, admin, previous, "pb_src", "pb_copy");
              throw e;
            }
          })
          .m_177562_(() -> cleanUp(h, admin, previous, "pb_src", "pb_copy"))
          .m_177543_();
    } catch (RuntimeException e) {
      cleanUp(h, admin, previous, "pb_src", "pb_copy");
      throw e;
    }
  }

  private static void cleanUp(GameTestHelper h, ServerPlayer admin, List<String> previous,
      String... ids) {
    for (String id : ids) {
      RegionStore.get(h.m_177100_()).remove(id);
      // Delete the backups the test wrote.
      for (String f : PlotBlocks.backups(h.m_177100_().m_7654_(), id)) {
        try {
          Files.deleteIfExists(h.m_177100_().m_7654_()
              .m_129843_(LevelResource.f_78182_)
              .resolve("bsp_region_guard/backups/plots").resolve(f));
        } catch (IOException ignored) {}
      }
    }
    PlotMap.forget(admin.m_20148_());
    BspCore.setAdminNames(new ArrayList<>(previous));
    admin.m_146870_();
  }
}
