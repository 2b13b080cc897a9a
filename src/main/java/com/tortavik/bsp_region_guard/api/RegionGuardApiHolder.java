/*
 * Builds the single RegionGuardApi instance that get returns and wires each service to the mod's
 * internal classes. Claims and admin go to existing singletons. The region and mine services are
 * adapters built here: they resolve region ids through the level's RegionStore and turn internal
 * Region and FlagLocation values into API records. serverId and publish both check the active
 * RegionMirror on each call and fall back when none is active.
 */
package com.tortavik.bsp_region_guard.api;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.admin.AdminApi;
import com.tortavik.bsp_region_guard.claim.Claims;
import com.tortavik.bsp_region_guard.flag.Flag;
import com.tortavik.bsp_region_guard.flag.FlagLocation;
import com.tortavik.bsp_region_guard.flag.FlagRegistry;
import com.tortavik.bsp_region_guard.flag.StateFlag;
import com.tortavik.bsp_region_guard.mine.MineData;
import com.tortavik.bsp_region_guard.mine.Mines;
import com.tortavik.bsp_region_guard.protection.EdgeLinks;
import com.tortavik.bsp_region_guard.protection.WorldBorders;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionQuery;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;
import com.tortavik.bsp_region_guard.region.RegionViews;
import com.tortavik.bsp_region_guard.storage.RegionMirror;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Package-private, with a private constructor, so the instance is reachable only through
 * RegionGuardApi.get.
 */
final class RegionGuardApiHolder {
  /**
   * INSTANCE is created before REGIONS and MINES but reads them only inside methods. Class
   * initialisation finishes before get returns, so both are always set by the time any method
   * runs.
   */
  static final RegionGuardApi INSTANCE = new RegionGuardApi() {
    @Override public String modVersion() {
      // Returns "unknown" when no mod container with that id is loaded.
      return ModList.get().getModContainerById("bsp_region_guard")
          .map(c -> c.getModInfo().getVersion().toString()).orElse("unknown");
    }
    @Override public String serverId() {
      var mirror = RegionMirror.active();
      // Uses the active mirror's id first. Without a mirror it reads the configured storage server
      // id, with server-1 as the getOr fallback.
      return mirror != null ? mirror.serverId() : RegionGuardConfig.getOr(RegionGuardConfig.STORAGE_SERVER_ID, "server-1");
    }
    @Override public ClaimService claims() { return Claims.INSTANCE; }
    @Override public RegionService regions() { return REGIONS; }
    @Override public MineService mines() { return MINES; }
    @Override public RegionAdmin admin() { return AdminApi.INSTANCE; }
    @Override public boolean publish(String kind, String dimension, String regionId, String payload) {
      var mirror = RegionMirror.active();
      // With no mirror there is nothing to send, so the caller learns of it through false, not an
      // exception.
      if (mirror == null) return false;
      mirror.publish(kind, dimension, regionId, payload);
      return true;
    }
  };

  private static final RegionService REGIONS = new RegionService() {
    @Override public List<String> regionIdsAt(ServerLevel level, BlockPos pos) {
      // Maps the regions covering pos to their ids, in the order RegionQuery.at returns them.
      return RegionQuery.at(level, pos).stream().map(Region::id).toList();
    }
    @Override public boolean allows(ServerLevel level, BlockPos pos, StateFlag flag, Player player) {
      return RegionQuery.allows(level, pos, flag, player);
    }
    @Override public <T> T value(ServerLevel level, BlockPos pos, Flag<T> flag) {
      return RegionQuery.value(level, pos, flag);
    }
    @Override public Cuboid bounds(ServerLevel level, String regionId) {
      Region r = RegionStore.get(level).get(regionId);
      // Returns null both for unknown ids and for regions without corners, so a caller cannot tell
      // the two apart here.
      return r != null && r.hasCorners() ? r.bounds() : null;
    }
    @Override public Border border(ServerLevel level) { return WorldBorders.of(level); }
    @Override public List<EdgeWorld> edgeWorlds() {
      // Takes the current server from ServerLifecycleHooks, not a level, because edge worlds are
      // listed for the whole server.
      return EdgeLinks.edgeWorlds(ServerLifecycleHooks.getCurrentServer());
    }
    @Override public List<RegionView> all(ServerLevel level) { return RegionViews.all(level); }
    @Override public RegionView view(ServerLevel level, String regionId) { return RegionViews.view(level, regionId); }
    @Override public List<FlagInfo> flags() { return RegionViews.flags(); }
    @Override public WorldView world(ServerLevel level) { return RegionViews.world(level); }
    @Override public <F extends Flag<?>> F registerFlag(F flag) { return FlagRegistry.register(flag); }
    @Override public void addExemption(Exemption exemption) { RegionQuery.addExemption(exemption); }
  };

  private static final MineService MINES = new MineService() {
    @Override public boolean isMine(ServerLevel level, String regionId) {
      Region r = RegionStore.get(level).get(regionId);
      // Null-safe, so an unknown id simply reads as not a mine.
      return r != null && r.type() == RegionType.MINE;
    }
    @Override public String reset(ServerLevel level, String regionId) {
      RegionStore store = RegionStore.get(level);
      Region r = store.get(regionId);
      // An unknown id gives a message instead of an error. Any existing region, mine or not, goes
      // to Mines.reset, which produces the status line.
      return r == null ? "No region named '" + regionId + "'." : Mines.reset(level, store, r);
    }
    @Override public long secondsToReset(ServerLevel level, String regionId) {
      Region r = RegionStore.get(level).get(regionId);
      // -1 covers both unknown ids and other types. A protected region, for example, yields -1
      // without calling Mines.
      return r != null && r.type() == RegionType.MINE ? Mines.secondsToReset(r) : -1L;
    }
    @Override public Optional<String> mineHolding(ServerPlayer player) {
      Region mine = Mines.mineHolding(player);
      // Exposes only the mine's id, so Region never leaves the mod.
      return mine == null ? Optional.empty() : Optional.of(mine.id());
    }
    @Override public String backWarp(ServerLevel level, String regionId) {
      // Checks regionId for null before the store lookup. Null, unknown or non-mine ids all give
      // an empty string.
      Region r = regionId == null ? null : RegionStore.get(level).get(regionId);
      return r != null && r.type() == RegionType.MINE ? MineData.backWarp(r) : "";
    }
    @Override public Optional<MineSpot> spawn(ServerLevel level, String regionId) {
      Region r = regionId == null ? null : RegionStore.get(level).get(regionId);
      // All four checks must pass before Mines.spawnOf runs, so a mine still missing its corners
      // yields empty, not a position.
      if (r == null || r.type() != RegionType.MINE || r.bounds() == null || !r.hasCorners()) return Optional.empty();
      FlagLocation at = Mines.spawnOf(level, r);
      // Copies the FlagLocation field by field into a MineSpot, so callers never hold the internal
      // type.
      return Optional.of(new MineSpot(at.dimension().m_135782_().toString(), at.x(), at.y(), at.z(), at.yaw(), at.pitch()));
    }
  };

  /**
   * Never instantiated; the class only hosts the static fields.
   */
  private RegionGuardApiHolder() {}
}
