/*
 * Describes one edge world, its optional border, and the destination for each direction.
 */
package com.tortavik.bsp_region_guard.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * An edge world: its border plus, per direction, the destination a border crossing leads to.
 * A destination {@link EdgeTarget#server() server} differing from {@link #server()} is on
 * another server.
 */
public record EdgeWorld(String server, String dimension, @Nullable Border border,
    Map<String, EdgeTarget> links) {
  /**
   * Copies links into an insertion-ordered map and wraps it read-only, so later changes to the
   * caller's map never reach the record.
   */
  public EdgeWorld { links = Collections.unmodifiableMap(new LinkedHashMap<>(links)); }
}
