/*
 * Thin client-side entry points that pass a region id to BannedHereClient, either to open that
 * region's banned-list screen or to have the list's size delivered to a callback.
 */
package com.tortavik.bsp_region_guard.api.client;

import com.tortavik.bsp_region_guard.client.BannedHereClient;

import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;

/**
 * Client helper for a region's banned list screen.
 */
public final class BannedListView {

  private BannedListView() {}

  /**
   * Open the ban-list screen for a region.
   *
   * @param regionId the guarded region
   */
  public static void open(String regionId) {
    // The second argument is a field read from the client instance, and openRegion decides how to
    // use it.
    BannedHereClient.openRegion(regionId, Minecraft.m_91087_().f_91080_);
  }

  /**
   * Count a region's banned entries.
   *
   * @param regionId the guarded region
   * @param answer   receives the size
   */
  public static void count(String regionId, IntConsumer answer) {
    BannedHereClient.count(regionId, answer);
  }
}
