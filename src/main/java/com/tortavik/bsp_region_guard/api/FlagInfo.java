package com.tortavik.bsp_region_guard.api;

/** A flag for display: its value kind, default, group, description, and list support. */
public record FlagInfo(String name, String kind, String def, String group, String about, boolean lists) {}
