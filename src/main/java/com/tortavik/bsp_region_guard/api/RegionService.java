/*
 * Read-side queries by position or by region id, plus two extension hooks: registering custom
 * flags and adding exemptions.
 */
package com.tortavik.bsp_region_guard.api;

import com.tortavik.bsp_region_guard.flag.Flag;
import com.tortavik.bsp_region_guard.flag.StateFlag;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Region queries keyed off regions and positions, plus flag registration
 * ({@link #registerFlag}) and exemptions ({@link #addExemption}).
 */
public interface RegionService {
  List<String> regionIdsAt(ServerLevel level, BlockPos pos);
  /**
   * player is nullable, so the check can run with no player at all.
   */
  boolean allows(ServerLevel level, BlockPos pos, StateFlag flag, @Nullable Player player);
  /**
   * The result type follows the flag's type parameter and may be null.
   */
  @Nullable <T> T value(ServerLevel level, BlockPos pos, Flag<T> flag);
  /**
   * Null for unknown regions and for regions whose corners are not set.
   */
  @Nullable Cuboid bounds(ServerLevel level, String regionId);
  @Nullable Border border(ServerLevel level);
  /** This server's edge worlds and where their edges lead. */
  List<EdgeWorld> edgeWorlds();
  List<RegionView> all(ServerLevel level);
  @Nullable RegionView view(ServerLevel level, String regionId);
  List<FlagInfo> flags();
  WorldView world(ServerLevel level);
  <F extends Flag<?>> F registerFlag(F flag);
  void addExemption(Exemption exemption);
}
