/*
 * Checks the plot map's actions against a live region store: paste, the overlap check, move with
 * its lock, undo and redo, and the screen's packet path. Each test passes its body to run, which
 * puts a fresh mock admin on the admin list for the body only. The body builds regions through the
 * plot and box helpers and calls PlotMap or PlotMapSync as that admin. Afterwards run restores the
 * old admin list, removes every listed region id and forgets the admin's plot-map state, so no
 * test leaves plots or history for the next.
 */
package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.claim.OwnerFlags;
import com.tortavik.bsp_region_guard.claim.PlotLook;
import com.tortavik.bsp_region_guard.claim.PlotMap;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.flag.FlagLocation;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.network.PlotMapActionPacket;
import com.tortavik.bsp_region_guard.network.PlotMapStatePacket;
import com.tortavik.bsp_region_guard.network.PlotMapSync;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** The plot map's cut and paste: the rules carry over, the owners never; plots nest and never overlap; only an unlocked plot moves; the last fifteen actions undo. */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class PlotMapGameTests {
  /**
   * One template name shared by every test's annotation; it is a compile-time constant so the
   * annotation can take it.
   */
  private static final String EMPTY = "empty";

  /**
   * The test body, handed the admin that run made so it can act in that admin's name.
   */
  private interface Body {
    void run(ServerPlayer admin);
  }

  /**
   * Every helper reads and writes the one store returned for h.m_177100_(), so regions added in a
   * body are the ones PlotMap sees.
   */
  private static RegionStore store(GameTestHelper h) {
    return RegionStore.get(h.m_177100_());
  }

  /**
   * A w by d footprint, two blocks tall, with relative positions passed through h.m_177449_;
   * box(h, 1, 1, 4, 3) spans x 1 to 4 and z 1 to 3 at heights 1 and 2.
   */
  private static Cuboid box(GameTestHelper h, int x, int z, int w, int d) {
    return Cuboid.of(h.m_177449_(new BlockPos(x, 1, z)), h.m_177449_(new BlockPos(x + w - 1, 2, z + d - 1)));
  }

  /**
   * The priority is set before the region goes into the store, so the store never holds it at its
   * default priority.
   */
  private static Region plot(GameTestHelper h, String id, RegionType type, Cuboid b, int priority) {
    Region r = new Region(id, h.m_177100_().m_46472_(), b, type);
    r.setPriority(priority);
    store(h).add(r);
    return r;
  }

  /** A fresh admin, cleaned up whatever the test did. */
  private static void run(GameTestHelper h, Body body, String... ids) {
    // Each run makes a new admin, so the undo history and lock changes of one test never reach
    // another.
    ServerPlayer admin = TestPlayers.mockServerPlayer(h);
    // Only this admin's name is on the list during the body; the stranger in the screen test is
    // refused for that reason.
    var previous = BspCore.setAdminNames(java.util.List.of(admin.m_36316_().getName()));
    try {
      body.run(admin);
    } finally {
      // The old list is restored in finally, so a failed assertion still leaves the admin names as
      // they were.
      BspCore.setAdminNames(new ArrayList<>(previous));
      // Ids are removed whether or not the body got far enough to create them, which is why each
      // test lists every id it might make.
      for (String id : ids) store(h).remove(id);
      // Clears the plot-map state kept under the admin's UUID, including the undo stack.
      PlotMap.forget(admin.m_20148_());
      admin.m_146870_();
    }
    // Reached only when the body returned normally; a failed assertion propagates out of the
    // finally block first.
    h.m_177412_();
  }

  @GameTest(m_177046_ = PlotMapGameTests.EMPTY)
  public void a_paste_carries_the_rules_but_not_the_people(GameTestHelper h) {
    run(h, admin -> {
      // A claim with owners, members, flags, type data, a look and owner choices, so the paste can
      // show which of these carry over.
      Region src = plot(h, "pm_src", RegionType.CLAIM, box(h, 1, 1, 4, 3), 3);
      src.addOwner(UUID.randomUUID());
      src.addMember(UUID.randomUUID());
      src.setFlag(Flags.PVP, State.DENY);
      src.setFlag(Flags.DENY_CARRY, Set.of("minecraft:tnt"));
      src.setFlag(Flags.GREETING, "Welcome");
      var tp = h.m_177449_(new BlockPos(2, 1, 2));
      src.setFlag(Flags.TELEPORT, new FlagLocation(h.m_177100_().m_46472_(),
          tp.m_123341_() + 0.5, tp.m_123342_(), tp.m_123343_() + 0.5, 0f, 0f));
      // The copy must show this 48000 as its price and no boughtFor key.
      src.typeData().m_128356_("boughtFor", 48000L);
      src.typeData().m_128359_("playerFlags", "entry,chest-access");
      new PlotLook("beacon", 0x5AA9FF, 2f, 1.5f, 6).save(src);
      OwnerFlags.set(src, "owners", Flags.LIGHTER, State.DENY);
      OwnerFlags.set(src, "members", Flags.CHEST_ACCESS, State.DENY);
      OwnerFlags.set(src, "memberSet", Flags.BUILD, State.DENY);
      // Called after the direct changes to src, before anything is pasted from it.
      store(h).touch(src);

      Cuboid there = box(h, 10, 1, 4, 3);
      // The target is the same 4 by 3 footprint moved nine blocks along x.
      PlotMap.Result r = PlotMap.paste(admin, "pm_src", "pm_copy", "Bakery 2", there, 3);
      h.m_246336_(r.ok(), "pasted: " + r.message());

      Region copy = store(h).get("pm_copy");
      // The source was a CLAIM, yet the copy is a plot for sale with no owners or members.
      h.m_246336_(copy.type() == RegionType.PLOT_FOR_SALE && copy.owners().isEmpty() && copy.members().isEmpty(),
          "a plot for sale, nobody's");
      h.m_246336_(copy.bounds().equals(there) && "Bakery 2".equals(copy.name()),
          "where it was put, with its name");
      h.m_246336_(copy.flag(Flags.PVP) == State.DENY && Set.of("minecraft:tnt").equals(copy.flag(Flags.DENY_CARRY))
          && "Welcome".equals(copy.flag(Flags.GREETING)), "flags and banned blocks copied");
      h.m_246336_(copy.typeData().m_128454_("price") == 48000L && !copy.typeData().m_128441_("boughtFor")
          && "entry,chest-access".equals(copy.typeData().m_128461_("playerFlags")),
          "priced as the original, the buyer's flags kept");
      FlagLocation moved = copy.flag(Flags.TELEPORT);
      // The point was at relative x 2 plus 0.5; the copy sits at x 10 instead of 1, so its floored
      // x must be nine more.
      h.m_246336_(moved != null && (int) Math.floor(moved.x()) == tp.m_123341_() + 9,
          "the teleport point moved with it: " + moved);
      h.m_246336_(PlotMap.locked(copy), "and it starts locked");
      // The visual look comes with it.
      h.m_246336_(PlotLook.of(copy).equals(new PlotLook("beacon", 0x5AA9FF, 2f, 1.5f, 6)),
          "the look comes with it");
      // The owners' and members' lists come along; the owner's choices for single members stay behind.
      h.m_246336_(OwnerFlags.own(copy, "owners", Flags.LIGHTER) == State.DENY
              && OwnerFlags.own(copy, "members", Flags.CHEST_ACCESS) == State.DENY
              && OwnerFlags.values(copy, "memberSet").isEmpty(),
          "owners and members lists copied, the owner's member choices not");

      // A name in use or another size is refused; the same footprint turned 90 degrees is fine.
      h.m_277053_(PlotMap.paste(admin, "pm_src", "pm_copy", "", box(h, 16, 1, 4, 3), 3).ok(),
          "a name in use is refused");
      // The source is 4 by 3, so a 5 by 3 box is refused.
      h.m_277053_(PlotMap.paste(admin, "pm_src", "pm_big", "", box(h, 16, 1, 5, 3), 3).ok(),
          "so is another size");
      // 3 by 4 is the source's 4 by 3 turned, so it is accepted.
      h.m_246336_(PlotMap.paste(admin, "pm_src", "pm_turned", "", box(h, 16, 6, 3, 4), 3).ok(),
          "but turned 90 degrees is fine");
    }, "pm_src", "pm_copy", "pm_big", "pm_turned");
  }

  @GameTest(m_177046_ = PlotMapGameTests.EMPTY)
  public void plots_nest_inside_lower_priorities_and_never_partly_overlap(GameTestHelper h) {
    run(h, admin -> {
      // The market spans x and z 1 to 12 at priority 2, and the stall x 14 to 16, z 1 to 3, also
      // at priority 2.
      plot(h, "pm_market", RegionType.OPEN_FOR_BUYING, box(h, 1, 1, 12, 12), 2);
      plot(h, "pm_stall", RegionType.PLOT_FOR_SALE, box(h, 14, 1, 3, 3), 2);
      RegionStore s = store(h);
      // x 3 to 5 lies wholly inside the market and priority 3 is above its 2.
      h.m_246336_(PlotMap.overlapProblem(s, box(h, 3, 3, 3, 3), 3, null) == null,
          "wholly inside with a higher priority: fine");
      h.m_246336_(PlotMap.overlapProblem(s, box(h, 3, 3, 3, 3), 2, null) != null,
          "the same priority: refused");
      // x 11 to 13 crosses the market's edge at 12, so it is only partly inside.
      h.m_246336_(PlotMap.overlapProblem(s, box(h, 11, 3, 3, 3), 3, null) != null,
          "partly in the market: refused");
      // x 13 to 17, z 0 to 4 wholly contains the stall, and even priority 9 does not allow that.
      h.m_246336_(PlotMap.overlapProblem(s, box(h, 13, 0, 5, 5), 9, null) != null,
          "swallowing the stall: refused");
      // x 17 to 19 starts just past the stall's last column, 16, so no block is shared.
      h.m_246336_(PlotMap.overlapProblem(s, box(h, 17, 1, 3, 3), 1, null) == null,
          "touching the stall's side: fine");
    }, "pm_market", "pm_stall");
  }

  @GameTest(m_177046_ = PlotMapGameTests.EMPTY)
  public void plots_move_only_when_unlocked_and_lock_again(GameTestHelper h) {
    run(h, admin -> {
      Region r = plot(h, "pm_move", RegionType.PLOT_FOR_SALE, box(h, 1, 1, 3, 3), 1);
      Cuboid there = box(h, 8, 1, 3, 3);
      // A plot starts locked, so the first move must fail and leave it where it was.
      h.m_277053_(PlotMap.move(admin, "pm_move", there, 1, false).ok(), "a locked plot does not move");
      h.m_246336_(PlotMap.setLocked(admin, "pm_move", false).ok() && !PlotMap.locked(r), "unlocked");
      PlotMap.Result moved = PlotMap.move(admin, "pm_move", there, 1, false);
      // A successful move locks the plot again, so every later move needs a new unlock.
      h.m_246336_(moved.ok() && r.bounds().equals(there) && PlotMap.locked(r),
          "moved, and locked again: " + moved.message());

      // Someone's claim waits for the say-so: asked, moved on confirm.
      Region owned = plot(h, "pm_owned", RegionType.CLAIM, box(h, 1, 8, 3, 3), 1);
      owned.addOwner(UUID.randomUUID());
      PlotMap.setLocked(admin, "pm_owned", false);
      // The last argument is false here: the move is held back, asks the owner and leaves the
      // bounds untouched.
      PlotMap.Result ask = PlotMap.move(admin, "pm_owned", box(h, 14, 8, 3, 3), 1, false);
      h.m_246336_(!ask.ok() && ask.askOwner() && owned.bounds().equals(box(h, 1, 8, 3, 3)),
          "someone's claim waits for the admin's yes");
      // The same move with true goes through.
      h.m_246336_(PlotMap.move(admin, "pm_owned", box(h, 14, 8, 3, 3), 1, true).ok(), "and moves with it");
    }, "pm_move", "pm_owned");
  }

  @GameTest(m_177046_ = PlotMapGameTests.EMPTY)
  public void the_last_fifteen_actions_undo_and_redo(GameTestHelper h) {
    var made = new ArrayList<String>(java.util.List.of("pm_u_src", "pm_u_moved"));
    // Every id the test can make is gathered up front so run removes them all, including pm_u_0 to
    // pm_u_15.
    for (int i = 0; i < 16; i++) made.add("pm_u_" + i);
    run(h, admin -> {
      plot(h, "pm_u_src", RegionType.PLOT_FOR_SALE, box(h, 0, 0, 1, 1), 1);
      Region m = plot(h, "pm_u_moved", RegionType.PLOT_FOR_SALE, box(h, 0, 2, 1, 1), 1);
      Cuboid home = m.bounds();
      // A move and sixteen pastes: the oldest (the move) falls out, the last fifteen stay.
      PlotMap.setLocked(admin, "pm_u_moved", false);
      // The move is the first of seventeen recorded actions; sixteen pastes follow.
      PlotMap.move(admin, "pm_u_moved", box(h, 20, 2, 1, 1), 1, false);
      for (int i = 0; i < 16; i++) {
        h.m_246336_(PlotMap.paste(admin, "pm_u_src", "pm_u_" + i, "", box(h, 2 + i, 0, 1, 1), 1).ok(),
            "paste " + i);
      }
      // Of seventeen actions fifteen are kept, so both the move and paste 0 fall out; the check
      // below relies on paste 0 being out of reach.
      h.m_246336_(PlotMap.undoCount(admin) == 15, "fifteen kept, the oldest (the move) dropped: " + PlotMap.undoCount(admin));
      h.m_246336_(PlotMap.undo(admin).ok() && !store(h).has("pm_u_15"), "undo takes the last paste away");
      h.m_246336_(PlotMap.redo(admin).ok() && store(h).has("pm_u_15"), "redo puts it back");
      // After one undo and its redo, fifteen undos take pm_u_15 down to pm_u_1 and stop there.
      for (int i = 0; i < 15; i++) PlotMap.undo(admin);
      h.m_246336_(!store(h).has("pm_u_1") && store(h).has("pm_u_0"), "fifteen undone, the sixteenth kept");
      h.m_277053_(PlotMap.undo(admin).ok(), "and nothing more to undo");

      // Undoing a move puts it back where it was.
      PlotMap.forget(admin.m_20148_());
      // The earlier move locked the plot again, so it must be unlocked before this move.
      PlotMap.setLocked(admin, "pm_u_moved", false);
      Cuboid away = m.bounds();
      // The move's undo from before was dropped, so the plot is still away at x 20; this move
      // brings it home.
      PlotMap.move(admin, "pm_u_moved", home, 1, false);
      h.m_246336_(PlotMap.undo(admin).ok() && m.bounds().equals(away), "undoing a move puts it back");
      h.m_246336_(PlotMap.redo(admin).ok() && m.bounds().equals(home), "redoing moves it again");

      // An undo that finds its paste grown (someone has claimed it) does nothing.
      PlotMap.paste(admin, "pm_u_src", "pm_u_1", "", box(h, 3, 0, 1, 1), 1);
      Region bought = store(h).get("pm_u_1");
      // Turning the pasted plot into an owned claim is what makes the undo refuse.
      bought.setType(RegionType.CLAIM);
      bought.addOwner(UUID.randomUUID());
      // Fails if the undo succeeds or if the plot is gone.
      h.m_277053_(PlotMap.undo(admin).ok() || !store(h).has("pm_u_1"), "a paste someone has bought is not undone");
    }, made.toArray(new String[0]));
  }

  @GameTest(m_177046_ = PlotMapGameTests.EMPTY)
  public void the_screen_sees_the_plots_and_pastes_through_its_packets(GameTestHelper h) {
    run(h, admin -> {
      plot(h, "pm_s_src", RegionType.PLOT_FOR_SALE, box(h, 1, 1, 3, 3), 2);
      // A PROTECTED region at the same priority, which the view must leave out.
      plot(h, "pm_s_prot", RegionType.PROTECTED, box(h, 1, 6, 3, 3), 2);
      // The view action names the world by the string form of its dimension's location.
      PlotMapStatePacket view = PlotMapSync.apply(admin, PlotMapActionPacket.simple("view",
          h.m_177100_().m_46472_().m_135782_().toString(), true));
      h.m_246336_(view.open() && view.editable(), "the admin's own world opens, editable");
      // Plots come back locked, with the priority they were made with.
      h.m_246336_(view.plots().stream().anyMatch(p -> p.id().equals("pm_s_src") && p.locked() && p.priority() == 2),
          "plots are listed, locked");
      h.m_246336_(view.plots().stream().noneMatch(p -> p.id().equals("pm_s_prot")),
          "protected regions are not plots");

      Cuboid there = box(h, 8, 1, 3, 3);
      // The full action packet carries the source and new id, a blank name, the target's corners,
      // priority 2, two false flags and 0.
      PlotMapStatePacket paste = PlotMapSync.apply(admin, new PlotMapActionPacket("paste", "pm_s_src", "pm_s_copy", "",
          there.minX(), there.minY(), there.minZ(), there.maxX(), there.maxY(), there.maxZ(), 2, false, false, 0));
      // The admin is fresh, so the undo count after one paste is exactly 1.
      h.m_246336_(paste.ok() && paste.undo() == 1
          && paste.plots().stream().anyMatch(p -> p.id().equals("pm_s_copy")),
          "pasted, one to undo: " + paste.message());

      // Unlocking shows in the list.
      PlotMapStatePacket unlock = PlotMapSync.apply(admin, PlotMapActionPacket.simple("unlock", "pm_s_src", false));
      // The unlock reply carries the refreshed list.
      h.m_246336_(unlock.plots().stream().anyMatch(p -> p.id().equals("pm_s_src") && !p.locked()),
          "the list shows it unlocked");

      // The state rides the wire.
      FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
      // Encode and decode share one buffer, so decode reads back exactly what encode wrote.
      PlotMapStatePacket.encode(unlock, buf);
      PlotMapStatePacket back = PlotMapStatePacket.decode(buf);
      // Only plots, undo count and dimension are compared.
      h.m_246336_(back.plots().equals(unlock.plots()) && back.undo() == unlock.undo()
          && back.dimension().equals(unlock.dimension()), "the state packet arrives intact");

      // A player who is not an admin is refused.
      ServerPlayer stranger = TestPlayers.mockServerPlayer(h);
      // The stranger is not on the admin list set by run, so the unlock is refused and pm_s_copy
      // stays locked.
      PlotMapStatePacket refused = PlotMapSync.apply(stranger, PlotMapActionPacket.simple("unlock", "pm_s_copy", false));
      h.m_246336_(!refused.ok() && PlotMap.locked(store(h).get("pm_s_copy")), "a non-admin is refused");
      // The stranger is made inside the body, so it is let go here rather than by run.
      stranger.m_146870_();
    }, "pm_s_src", "pm_s_prot", "pm_s_copy");
  }
}
