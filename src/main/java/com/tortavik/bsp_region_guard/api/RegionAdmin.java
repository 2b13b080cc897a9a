/*
 * Declares every write operation on regions and on a level's settings. Each change reports through
 * a Result instead of throwing. A caller reads the current version, passes it as expectedVersion,
 * and when stale comes back must re-read before retrying. create, preview and resetMine take no
 * version. border and plotsInPvp take a version but no region id.
 */
package com.tortavik.bsp_region_guard.api;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Write access to regions: create, remove, redefine, flags, owners/members, priority/parent,
 * type, claim terms (price, tiers, plot limit, look, buyer flags), mine editing (fill, interval,
 * spawn, back-warp, shell), reset, and world border. Mutations are checked against a
 * caller-supplied version: a stale version is refused.
 */
public interface RegionAdmin {
  /** Outcome of a mutation: {@code stale} when the expected version didn't match. */
  record Result(boolean ok, boolean stale, String message, @Nullable String regionId, int version) {}

  // --- region lifecycle ---
  Result create(ServerLevel level, NewRegion region, String actor);
  /**
   * Takes the same NewRegion as create but no actor.
   */
  Result preview(ServerLevel level, NewRegion region);

  /**
   * Full definition of a new region. Fields its type does not use are passed as zero, null or an
   * empty list, as protectedRegion shows.
   */
  record NewRegion(String id, Cuboid box, String type, int priority, @Nullable String parentId,
      @Nullable String name, long price, long costPerBlock, int minSize, int maxSize,
      List<RegionView.Fill> fill, int intervalSeconds) {
    /** A "protected" region with no parent, name, claim terms or fill. */
    public static NewRegion protectedRegion(String id, Cuboid box, int priority) {
      // For example, protectedRegion("spawn", box, 10) gives type protected and priority 10, with
      // no parent or name, zero price, cost and sizes, an empty fill, and a zero interval.
      return new NewRegion(id, box, "protected", priority, null, null, 0, 0, 0, 0, List.of(), 0);
    }
  }

  /**
   * Like every versioned call below, it is refused with stale set when expectedVersion differs
   * from the region's current version.
   */
  Result remove(ServerLevel level, String regionId, int expectedVersion, String actor);
  /**
   * cause and message describe the new trigger, and removeTrigger selects a trigger by its int
   * index.
   */
  Result addTrigger(ServerLevel level, String regionId, int expectedVersion, String actor, String cause, String message);
  Result removeTrigger(ServerLevel level, String regionId, int expectedVersion, String actor, int index);

  // --- shape / identity ---
  Result setName(ServerLevel level, String regionId, int expectedVersion, String actor, String name);
  /** Change the region's own id. */
  Result rename(ServerLevel level, String regionId, int expectedVersion, String actor, String newId);
  /**
   * Priority is a plain int, the same value RegionView.priority reports.
   */
  Result setPriority(ServerLevel level, String regionId, int expectedVersion, String actor, int priority);
  /**
   * A null parentId is accepted here, matching the nullable RegionView.parentId.
   */
  Result setParent(ServerLevel level, String regionId, int expectedVersion, String actor, @Nullable String parentId);
  /**
   * kind is a type name as text, such as the "protected" used by NewRegion.protectedRegion.
   */
  Result setType(ServerLevel level, String regionId, int expectedVersion, String actor, String kind);
  /** Redefine a region's bounds. */
  Result redefine(ServerLevel level, String regionId, int expectedVersion, String actor, Cuboid box);

  // --- flags ---
  /**
   * Set or clear a flag by name; audience is visitors (the default), owners or members.
   */
  Result setFlag(ServerLevel level, String regionId, int expectedVersion, String actor,
      String flagName, @Nullable String value, @Nullable String audience);

  // --- membership ---
  Result addOwner(ServerLevel level, String regionId, int expectedVersion, String actor, UUID playerId);
  /**
   * Players are identified by UUID, matching RegionView.Person.id.
   */
  Result removeOwner(ServerLevel level, String regionId, int expectedVersion, String actor, UUID playerId);
  /**
   * Members are set through their own calls, apart from owners, as RegionView keeps separate
   * owners and members lists.
   */
  Result addMember(ServerLevel level, String regionId, int expectedVersion, String actor, UUID playerId);
  /**
   * Takes the member's UUID, the same key addMember used.
   */
  Result removeMember(ServerLevel level, String regionId, int expectedVersion, String actor, UUID playerId);

  // --- claim terms ---
  Result sale(ServerLevel level, String regionId, int expectedVersion, String actor, long price);
  /**
   * Sets the open-area terms: costPerBlock with the minSize and maxSize bounds, the same fields
   * that Listing and Claim report.
   */
  Result open(ServerLevel level, String regionId, int expectedVersion, String actor, long costPerBlock, int minSize, int maxSize);
  /**
   * A null tier is accepted, matching the nullable Claim.coinTier.
   */
  Result coinTier(ServerLevel level, String regionId, int expectedVersion, String actor, @Nullable String tier);
  /** Per-player plot cap. */
  Result plotLimit(ServerLevel level, String regionId, int expectedVersion, String actor, int limit);
  /** The direction a plot is bought facing. */
  Result look(ServerLevel level, String regionId, int expectedVersion, String actor, String look);
  /** Extra flags a plot's buyer may set. */
  Result buyerFlags(ServerLevel level, String regionId, int expectedVersion, String actor, @Nullable List<String> flags);

  // --- mine ---
  Result mineFill(ServerLevel level, String regionId, int expectedVersion, String actor, List<RegionView.Fill> fill, @Nullable String config);
  /**
   * seconds is the reset interval, which views report as Mine.intervalSeconds.
   */
  Result mineInterval(ServerLevel level, String regionId, int expectedVersion, String actor, int seconds);
  /**
   * A null spawn is accepted, matching the nullable Mine.spawn.
   */
  Result mineSpawn(ServerLevel level, String regionId, int expectedVersion, String actor, @Nullable RegionView.Location spawn);
  /** Where a player returns when leaving the mine. */
  Result mineBackWarp(ServerLevel level, String regionId, int expectedVersion, String actor, @Nullable String target);
  /**
   * thickness is an int, passed with the same version check as the other mine edits.
   */
  Result mineShell(ServerLevel level, String regionId, int expectedVersion, String actor, int thickness);
  /** Reset the mine now. */
  Result resetMine(ServerLevel level, String regionId, String actor);

  // --- level ---
  /** Set the world border, or clear it with null. */
  Result border(ServerLevel level, int expectedVersion, String actor, @Nullable Border border);
  /** Whether plots here are PvP. */
  Result plotsInPvp(ServerLevel level, int expectedVersion, String actor, String setting);
}
