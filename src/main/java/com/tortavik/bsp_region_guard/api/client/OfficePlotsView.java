/*
 * Client-side entry point that asks OfficePlotsScreen for the plots screen of the office at a
 * given key position.
 */
package com.tortavik.bsp_region_guard.api.client;

import com.tortavik.bsp_region_guard.client.OfficePlotsScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Client helper for an office's plots screen.
 */
public final class OfficePlotsView {

  private OfficePlotsView() {}

  /**
   * Open the office-plots screen for an office.
   *
   * @param office the office's key position
   */
  public static void open(BlockPos office) {
    // The second argument is a field read from the client instance, and request decides how to use
    // it.
    OfficePlotsScreen.request(office, Minecraft.m_91087_().f_91080_);
  }
}
