/*
 * Exposes mine lookups and resets, keyed by region id. Unknown ids, and for most calls non-mine
 * ids, get the fallback values noted on each method.
 */
package com.tortavik.bsp_region_guard.api;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Resetting and holdings for mine regions, by region id. Safe to call on non-mine regions
 * ({@link #isMine} false).
 */
public interface MineService {
  /**
   * False for unknown ids as well as for regions of any other type.
   */
  boolean isMine(ServerLevel level, String regionId);
  /** Resets the mine now; returns a status line. */
  String reset(ServerLevel level, String regionId);
  /** Seconds until the mine's next scheduled reset; -1 if the region isn't a mine. */
  long secondsToReset(ServerLevel level, String regionId);
  /** The mine this player is holding for, if any. */
  Optional<String> mineHolding(ServerPlayer player);
  /** Where a player returns to when leaving this mine; empty if the region isn't a mine. */
  String backWarp(ServerLevel level, String regionId);
  /** The mine's spawn point if the region is a mine with bounds, else empty. */
  Optional<MineSpot> spawn(ServerLevel level, String regionId);
}
