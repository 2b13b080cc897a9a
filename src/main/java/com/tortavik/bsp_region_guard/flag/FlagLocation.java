/*
 * Stores a dimension, position and facing as one value: save writes six named NBT entries, load
 * reads the same six back, and format gives a short line for display.
 */
package com.tortavik.bsp_region_guard.flag;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * A stored point: dimension + position + rotation, with its NBT codec and
 * the {@code "<dim> <x> <y> <z> <yaw> <pitch>"} display format.
 */
public record FlagLocation(ResourceKey<Level> dimension, double x, double y, double z, float yaw, float pitch) {
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("dim", dimension.m_135782_().toString());
        tag.m_128347_("x", x);
        tag.m_128347_("y", y);
        tag.m_128347_("z", z);
        tag.m_128350_("yaw", yaw);
        tag.m_128350_("pitch", pitch);
        return tag;
    }

    public static FlagLocation load(CompoundTag tag) {
        // Key names must match those written by save; the dimension text is turned back into a key
        // in the level registry.
        return new FlagLocation(
                ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(tag.m_128461_("dim"))),
                tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z"),
                tag.m_128457_("yaw"), tag.m_128457_("pitch"));
    }

    public static FlagLocation of(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        return new FlagLocation(level.m_46472_(), x, y, z, yaw, pitch);
    }

    /**
     * Display only: coordinates keep one decimal and rotation rounds to whole degrees, so x 12.345
     * and yaw -90.4 show as 12.3 and -90.
     */
    public String format() {
        return String.format("%s %.1f %.1f %.1f %.0f %.0f",
                dimension.m_135782_(), x, y, z, yaw, pitch);
    }
}
