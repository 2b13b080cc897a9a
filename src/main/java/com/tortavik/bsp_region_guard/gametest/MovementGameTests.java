package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.protection.MovementTracker;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Walk-in-out behavior of the movement tracker.
 *
 * <p>The tests drive {@link MovementTracker#tick} by hand instead of running the server
 * loop, passing the tick numbers themselves.
 *
 * <p>Outcomes are asserted through observable state — the player's position, gamemode, health
 * and hunger.
 */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class MovementGameTests {

  private static final String EMPTY = "empty";

  private static RegionStore store(GameTestHelper h) {
    return RegionStore.get(h.m_177100_());
  }

  private static Region define(GameTestHelper h, String id) {
    Region r = new Region(id, h.m_177100_().m_46472_(),
        Cuboid.of(h.m_177449_(new BlockPos(2, 1, 2)), h.m_177449_(new BlockPos(9, 8, 9))),
        RegionType.PROTECTED);
    store(h).add(r);
    return r;
  }

  /** Removes the test's regions and clears the tracker even when the body throws; the test
   * succeeds only when the body ran through. */
  private static void finish(GameTestHelper h, Runnable body, String... ids) {
    try {
      body.run();
    } finally {
      for (String id : ids) {
        store(h).remove(id);
      }
      MovementTracker.clearAll();
    }
    h.m_177412_();
  }

  private static void moveTo(GameTestHelper h, ServerPlayer p, BlockPos rel) {
    BlockPos target = h.m_177449_(rel);
    p.m_6034_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5);
  }

  private static boolean standsAt(GameTestHelper h, ServerPlayer p, BlockPos rel) {
    return p.m_20183_().equals(h.m_177449_(rel));
  }

  private static final BlockPos OUT = new BlockPos(12, 2, 5);
  private static final BlockPos NEAR = new BlockPos(10, 2, 5);
  private static final BlockPos IN = new BlockPos(8, 2, 5);
  private static final BlockPos DEEP = new BlockPos(5, 2, 5);

  /**
   * ENTRY deny pushes a stranger back to where they were and lets a trusted member walk in,
   * and clearing the flag lifts the refusal at once.
   */
  @GameTest(m_177046_ = EMPTY)
  public void entry_deny_puts_strangers_back_and_lets_members_in(GameTestHelper h) {
    ServerPlayer stranger = TestPlayers.mockServerPlayer(h);
    ServerPlayer member = TestPlayers.mockServerPlayer(h);
    finish(h, () -> {
      Region r = define(h, "m_entry");
      r.setFlag(Flags.ENTRY, State.DENY);
      r.addMember(member.m_20148_());
      store(h).touch(r);

      long t = 0;
      // Feed the tracker where each player has been, so the step onto the border reads as a
      // move in rather than a first appearance.
      for (ServerPlayer p : new ServerPlayer[] {stranger, member}) {
        moveTo(h, p, OUT);
        MovementTracker.tick(p, t++);
        moveTo(h, p, NEAR);
        MovementTracker.tick(p, t++);
        moveTo(h, p, IN);
        MovementTracker.tick(p, t++);
      }

      h.m_246336_(standsAt(h, stranger, NEAR), "the stranger is back where they were");
      h.m_246336_(standsAt(h, member, IN), "the member walked in");

      // Stepping in again is refused again.
      moveTo(h, stranger, IN);
      MovementTracker.tick(stranger, t++);
      h.m_246336_(standsAt(h, stranger, NEAR), "and is refused again next tick");

      // Clearing the flag lifts the refusal at once.
      r.setFlag(Flags.ENTRY, null);
      store(h).touch(r);
      moveTo(h, stranger, IN);
      MovementTracker.tick(stranger, t++);
      h.m_246336_(standsAt(h, stranger, IN), "with the flag cleared the stranger walks in");
    }, "m_entry");
    stranger.m_146870_();
    member.m_146870_();
  }

  /**
   * EXIT deny keeps a stranger inside — on foot only, since leaving by teleport has its own
   * flag — unless EXIT-OVERRIDE lets everyone out.
   */
  @GameTest(m_177046_ = EMPTY)
  public void exit_deny_keeps_strangers_in_unless_overridden(GameTestHelper h) {
    ServerPlayer p = TestPlayers.mockServerPlayer(h);
    finish(h, () -> {
      Region r = define(h, "m_exit");
      r.setFlag(Flags.EXIT, State.DENY);
      store(h).touch(r);

      long t = 0;
      moveTo(h, p, DEEP);
      MovementTracker.tick(p, t++);
      moveTo(h, p, IN);
      MovementTracker.tick(p, t++);
      // Stepping past the boundary is a move out: refused.
      moveTo(h, p, NEAR);
      MovementTracker.tick(p, t++);
      h.m_246336_(standsAt(h, p, IN), "leaving on foot is refused");

      // Leaving by teleport falls under EXIT-VIA-TELEPORT, which is open by default.
      moveTo(h, p, new BlockPos(20, 2, 20));
      MovementTracker.tick(p, t++);
      h.m_246336_(standsAt(h, p, new BlockPos(20, 2, 20)),
          "leaving by teleport is allowed by default (exit-via-teleport)");
      // Denying it refuses the teleport as well. Walk back in first.
      r.setFlag(Flags.EXIT_VIA_TELEPORT, State.DENY);
      store(h).touch(r);
      moveTo(h, p, IN);
      MovementTracker.tick(p, t++);
      moveTo(h, p, new BlockPos(20, 2, 20));
      MovementTracker.tick(p, t++);
      h.m_246336_(standsAt(h, p, IN), "with exit-via-teleport denied the teleport is refused too");

      // EXIT-OVERRIDE lets everyone out.
      r.setFlag(Flags.EXIT_OVERRIDE, true);
      store(h).touch(r);
      moveTo(h, p, NEAR);
      MovementTracker.tick(p, t++);
      h.m_246336_(standsAt(h, p, NEAR), "exit-override lets everyone out");
    }, "m_exit");
    p.m_146870_();
  }

  /**
   * GAME-MODE is forced while a player stands inside and restored the moment they step back
   * out. Ticked by hand, so the restore is entirely the tracker's.
   */
  @GameTest(m_177046_ = EMPTY)
  public void game_mode_is_forced_inside_and_restored_outside(GameTestHelper h) {
    ServerPlayer p = TestPlayers.mockServerPlayer(h);
    finish(h, () -> {
      Region r = define(h, "m_mode");
      r.setFlag(Flags.GAME_MODE, GameType.ADVENTURE);
      store(h).touch(r);
      p.m_143403_(GameType.SURVIVAL);

      long t = 0;
      moveTo(h, p, OUT);
      MovementTracker.tick(p, t++);
      moveTo(h, p, IN);
      MovementTracker.tick(p, t++);
      h.m_246336_(p.f_8941_.m_9290_() == GameType.ADVENTURE, "adventure inside");

      // The first tick outside puts survival back.
      moveTo(h, p, OUT);
      MovementTracker.tick(p, t++);
      h.m_246336_(p.f_8941_.m_9290_() == GameType.SURVIVAL, "survival again outside");
    }, "m_mode");
    p.m_146870_();
  }

  /**
   * The healing and feeding timers run while a player stands inside. The tick numbers passed
   * in are the game clock, so the delays count in real ticks.
   */
  @GameTest(m_177046_ = EMPTY)
  public void heal_and_feed_timers_run_inside(GameTestHelper h) {
    ServerPlayer p = TestPlayers.mockServerPlayer(h);
    finish(h, () -> {
      Region r = define(h, "m_heal");
      // Delays are in seconds, 20 ticks each.
      r.setFlag(Flags.HEAL_DELAY, 2);
      r.setFlag(Flags.HEAL_AMOUNT, 4);
      r.setFlag(Flags.HEAL_MAX_HEALTH, 12.0d);
      r.setFlag(Flags.FEED_DELAY, 1);
      r.setFlag(Flags.FEED_AMOUNT, -3);
      r.setFlag(Flags.FEED_MIN_HUNGER, 5);
      store(h).touch(r);
      p.m_143403_(GameType.SURVIVAL);
      p.m_21153_(5f);
      p.m_36324_().m_38705_(7);

      moveTo(h, p, DEEP);
      MovementTracker.tick(p, 0L);

      // Both fire on their first tick and stop at their limit: health at the max health,
      // hunger at the minimum.
      h.m_246336_(p.m_21223_() == 9f, "first heal happens at once: 5 + 4");
      h.m_246336_(p.m_36324_().m_38702_() == 5,
          "first feed happens at once and stops at the minimum: 7 - 3 clamped to 5");

      // One second in, the two-second heal delay has not passed yet.
      MovementTracker.tick(p, 20L);
      h.m_246336_(p.m_21223_() == 9f, "one second later: no heal yet (delay 2 s)");

      MovementTracker.tick(p, 40L);
      h.m_246336_(p.m_21223_() == 12f, "two seconds later: 9 + 4 clamped to the max of 12");

      // At the max, further ticks change nothing.
      MovementTracker.tick(p, 80L);
      h.m_246336_(p.m_21223_() == 12f, "never above the max");
    }, "m_heal");
    p.m_146870_();
  }
}
