/*
 * Flattens one region into plain records, so callers never touch internal types. The nested claim,
 * mine and world parts may each be null. version is the value RegionAdmin calls expect back as
 * expectedVersion.
 */
package com.tortavik.bsp_region_guard.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Everything an operator surface needs to render one region, as plain data.
 */
public record RegionView(String id, String name, String type, String dimension,
    @Nullable Cuboid bounds, boolean hasCorners, int priority, @Nullable String parentId,
    List<Person> owners, List<Person> members, Map<String, String> flags,
    Map<String, Map<String, String>> lists, @Nullable String shellOf, int plotLimit,
    @Nullable Claim claim, @Nullable Mine mine, @Nullable World world,
    List<TriggerView> triggers, int version, long updatedAt) {

  /**
   * Pairs a player's UUID with a display name.
   */
  public record Person(UUID id, String name) {}
  public record Fill(String block, int weight) {}
  /**
   * The same fields as MineSpot, used inside views.
   */
  public record Location(String dimension, double x, double y, double z, float yaw, float pitch) {}
  /**
   * plotsInPvp is kept as text, the same form RegionAdmin.plotsInPvp takes.
   */
  public record World(@Nullable Border border, String plotsInPvp) {}
  /**
   * Carries both the trigger's cause and message and where it sits, including the server.
   */
  public record TriggerView(String cause, String server, String world, double x, double y, double z, int intervalSeconds, String message, String text) {}
  public record Mine(List<Fill> fill, @Nullable String filler, int intervalSeconds,
      long nextResetAt, @Nullable Location spawn, @Nullable String shellId, String backWarp) {
    /**
     * Shorter constructor for callers that have no back-warp.
     */
    public Mine(List<Fill> fill, @Nullable String filler, int intervalSeconds, long nextResetAt,
        @Nullable Location spawn, @Nullable String shellId) {
      // Passes an empty backWarp, so the value is never null.
      this(fill, filler, intervalSeconds, nextResetAt, spawn, shellId, "");
    }
  }

  /** A region's claim terms and purchase record. */
  public record Claim(long price, long costPerBlock, int minSize, int maxSize, @Nullable String coinTier,
      List<String> buyerFlags, String look, long boughtFor, long boughtCoins, long boughtAt, String origin) {}
}
