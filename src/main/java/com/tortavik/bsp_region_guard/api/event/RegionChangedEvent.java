/*
 * Forge bus event that announces a region in a server level was created, changed or removed. It
 * also reports the version the region reached and two details of a change: whether only the timer
 * moved, and the id the region was renamed from. All values are set once in the constructor.
 */
package com.tortavik.bsp_region_guard.api.event;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

import org.jetbrains.annotations.Nullable;

/**
 * A region was created, edited or removed.
 */
public class RegionChangedEvent extends Event {

  private final ServerLevel level;
  private final String regionId;
  private final Change change;
  private final int version;
  private final boolean timerOnly;
  @Nullable
  private final String renamedFrom;

  /**
   * What happened to the region.
   */
  public enum Change {
    CREATED,
    CHANGED,
    REMOVED
  }

  public RegionChangedEvent(ServerLevel level, String regionId, Change change, int version, boolean timerOnly, @Nullable String renamedFrom) {
    this.level = level;
    this.regionId = regionId;
    this.change = change;
    this.version = version;
    this.timerOnly = timerOnly;
    // No check ties renamedFrom to the change kind, so callers decide when to pass an old id.
    this.renamedFrom = renamedFrom;
  }

  /**
   * The level the region is in.
   */
  public ServerLevel level() {
    return level;
  }

  /**
   * The dimension the region is in.
   */
  public ResourceKey<Level> dimension() {
    // Derived from the stored level on every call instead of kept in its own field, so it always
    // matches level().
    return level.m_46472_();
  }

  /**
   * The id of the region that changed.
   */
  public String regionId() {
    return regionId;
  }

  /**
   * What happened.
   */
  public Change change() {
    return change;
  }

  /**
   * The region's version after the change.
   */
  public int version() {
    return version;
  }

  /**
   * {@code true} when only the region's timer changed.
   */
  public boolean timerOnly() {
    return timerOnly;
  }

  /**
   * The old id when a CHANGED event was a rename, else {@code null}.
   */
  @Nullable
  public String renamedFrom() {
    return renamedFrom;
  }
}
