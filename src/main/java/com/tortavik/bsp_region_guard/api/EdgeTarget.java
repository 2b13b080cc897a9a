package com.tortavik.bsp_region_guard.api;

/** One direction of an edge link: where the exit in that direction lands. */
public record EdgeTarget(String server, String dimension, String side) {}
