/*
 * Checks the text RankMessage.build returns when a region needs certain ranks, against fixed
 * ladders and made-up standings. Each call gets the required rank ids, the ladders, a function
 * giving the player's standing and an optional region message; null means none. Nothing touches
 * the world, so each test compares strings only and ends without cleanup.
 */
package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.compat.RankUp;
import com.tortavik.bsp_region_guard.protection.RankMessage;

import java.util.List;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The sentence that answers a rank gate names the rank needed and where the player stands.
 * Pure, so no world needed -- standings are faked in.
 */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class RankMessageGameTests {
  private static final String EMPTY = "empty";

  /**
   * The last number is the points figure the expected texts count from: Knight's 500 less a
   * Squire's 300 is 200 more points.
   */
  private static final RankUp.Rung PEASANT = new RankUp.Rung("peasant", "Peasant", 0, 0L);
  private static final RankUp.Rung SQUIRE = new RankUp.Rung("squire", "Squire", 1, 100L);
  private static final RankUp.Rung KNIGHT = new RankUp.Rung("knight", "Knight", 2, 500L);
  private static final RankUp.Rung LORD = new RankUp.Rung("lord", "Lord", 3, 2000L);
  private static final RankUp.Ladder MAIN = new RankUp.Ladder("Main",
      List.of(PEASANT, SQUIRE, KNIGHT, LORD));
  /**
   * A one-rung ladder whose only job is to make a second ladder, so the Main ladder gets named.
   */
  private static final RankUp.Ladder MINERS = new RankUp.Ladder("Miners",
      List.of(new RankUp.Rung("digger", "Digger", 0, 0L)));

  /** Asserts the built message, showing line breaks as " / " on failure. */
  private static void is(GameTestHelper h, String got, String want) {
    // Line breaks are shown as " / " so a mismatch reads on one line.
    h.m_246336_(got.equals(want), "expected \"" + want.replace("\n", " / ")
        + "\" but got \"" + got.replace("\n", " / ") + "\"");
  }

  @GameTest(m_177046_ = EMPTY)
  public void the_rank_needed_is_named_with_where_the_player_stands(GameTestHelper h) {
    // Later cases work the same way: lord and knight are both on Main and the lower, Knight, is
    // named while vip is dropped; Lord's 2000 less 1000 prints as 1,000; with two ladders, 500
    // less 450 gives 50 and the ladder is named.
    var one = List.of(MAIN);
    // The standing function ignores its argument and returns a fixed rung and point count.
    is(h, RankMessage.build(Set.of("knight"), one,
        p -> new RankUp.Standing(SQUIRE, 300L), null),
        "You need Knight to enter\nYou are Squire: 200 more points.");
    // A Peasant is two rungs below Knight, so the text counts ranks instead of points.
    is(h, RankMessage.build(Set.of("knight"), one,
        p -> new RankUp.Standing(PEASANT, 20L), null),
        "You need Knight to enter\nYou are Peasant, 2 ranks to go.");
    // A null rung is a player with no rank on this ladder.
    is(h, RankMessage.build(Set.of("knight"), one,
        p -> new RankUp.Standing(null, 0L), null),
        "You need Knight to enter\nYou have no rank on this ladder yet.");
    // Of several ranks, the lowest on the ladder is named; ranks on no ladder are left out.
    is(h, RankMessage.build(Set.of("lord", "knight", "vip"), one,
        p -> new RankUp.Standing(SQUIRE, 300L), null),
        "You need Knight to enter\nYou are Squire: 200 more points.");
    // Large point counts are grouped with commas.
    is(h, RankMessage.build(Set.of("lord"), one,
        p -> new RankUp.Standing(KNIGHT, 1000L), null),
        "You need Lord to enter\nYou are Knight: 1,000 more points.");
    // With more than one ladder, the ladder is named.
    is(h, RankMessage.build(Set.of("knight"), List.of(MAIN, MINERS),
        p -> new RankUp.Standing(SQUIRE, 450L), null),
        "You need Knight (Main ladder) to enter\nYou are Squire: 50 more points.");
    h.m_177412_();
  }

  @GameTest(m_177046_ = EMPTY)
  public void ranks_on_no_ladder_and_the_regions_own_message(GameTestHelper h) {
    // Ranks on no ladder are listed by name.
    is(h, RankMessage.build(Set.of("vip", "donor"), List.of(MAIN),
        p -> new RankUp.Standing(null, 0L), null),
        "You need to be donor or vip to enter");
    // With no ladders, the rank id itself is shown, not a display name.
    is(h, RankMessage.build(Set.of("knight"), List.of(),
        p -> new RankUp.Standing(null, 0L), null),
        "You need to be knight to enter");
    // Three names are joined with commas and a final "or"; with donor and vip the output is
    // ordered donor first whatever order Set.of gives.
    is(h, RankMessage.build(Set.of("a", "b", "c"), List.of(),
        p -> new RankUp.Standing(null, 0L), null),
        "You need to be a, b or c to enter");
    // The region's own message wins, with {rank} filled in.
    is(h, RankMessage.build(Set.of("knight"), List.of(MAIN),
        p -> new RankUp.Standing(SQUIRE, 0L), "Only {rank} and above may enter the Vault."),
        "Only Knight and above may enter the Vault.");
    // Without a ladder, the region's message stands as written.
    is(h, RankMessage.build(Set.of("vip"), List.of(),
        p -> new RankUp.Standing(null, 0L), "Members only"), "Members only");
    h.m_177412_();
  }
}
