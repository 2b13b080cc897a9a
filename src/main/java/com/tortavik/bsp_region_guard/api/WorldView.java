package com.tortavik.bsp_region_guard.api;

import org.jetbrains.annotations.Nullable;

/** Level-scoped context for one world. */
public record WorldView(String dimension, int minY, int maxY, boolean pvpWorld, boolean plotsAllowed,
    String plotRule, @Nullable Border border) {}
