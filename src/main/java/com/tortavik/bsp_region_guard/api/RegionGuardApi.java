/*
 * Entry point for other mods. get always returns one shared implementation, and claims, regions,
 * mines and admin hand out its services. Check API_VERSION before relying on newer methods.
 * publish returns false instead of failing when no mirror is active.
 */
package com.tortavik.bsp_region_guard.api;

/**
 * RegionGuard's public surface for other mods: claims, region queries, mines and region
 * administration.
 *
 * <p>Gate on the contract via {@link #API_VERSION}.
 */
public interface RegionGuardApi {
  /** API contract version. */
  int API_VERSION = 11;

  /** The live API. */
  static RegionGuardApi get() { return RegionGuardApiHolder.INSTANCE; }

  /**
   * Read from Forge's mod list at call time.
   */
  String modVersion();
  /** This server's id (for cross-server coordination). */
  String serverId();

  ClaimService claims();
  RegionService regions();
  MineService mines();
  /** Region mutation with expected versions. */
  RegionAdmin admin();

  /**
   * Publishes a named record through the active region mirror. Returns false when no mirror
   * is active.
   */
  boolean publish(String kind, String dimension, String regionId, String payload);
}
