package com.tortavik.bsp_region_guard.api;

/** A position by value (decouples callers from {@code FlagLocation}). */
public record MineSpot(String dimension, double x, double y, double z, float yaw, float pitch) {}
