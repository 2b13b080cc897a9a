/*
 * Flag holding a FlagLocation with no default. parse splits the input on whitespace and picks the
 * shape by word count. format, save and load hand off to FlagLocation, and load only accepts a
 * compound tag with a 'dim' key.
 */
package com.tortavik.bsp_region_guard.flag;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A position: "dim x y z yaw pitch", "x y z", "x y z yaw pitch",
 * or "here". The dimension defaults to the one the command was run in.
 */
public final class LocationFlag extends Flag<FlagLocation> {

    public LocationFlag(String name) {
        super(name, null);
    }

    @Override
    public FlagLocation parse(String input, FlagContext context) {
        String[] parts = input.trim().split("\\s+");
        // 'here' copies the player's dimension, position and facing, so it fails when the context
        // has no player.
        if (parts.length == 1 && parts[0].equalsIgnoreCase("here")) {
            if (context.player() == null)
                throw new IllegalArgumentException("'here' needs a player");
            ServerPlayer p = context.player();
            return FlagLocation.of(p.m_284548_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_(), p.m_146909_());
        }

        try {
            int i = 0;
            // Starts as the command's own dimension; only the six-word form replaces it, reading
            // the first word as a dimension id and moving i past it.
            ResourceKey<Level> dim = context.level().m_46472_();
            if (parts.length == 6) {
                dim = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(parts[i++]));
            } else if (parts.length != 3 && parts.length != 5) {
                throw new IllegalArgumentException(
                        "expected 'here', 'x y z', 'x y z yaw pitch' or 'dimension x y z yaw pitch'");
            }

            double x = Double.parseDouble(parts[i++]);
            double y = Double.parseDouble(parts[i++]);
            double z = Double.parseDouble(parts[i++]);
            // Yaw and pitch are read only while words remain. For '10 64 -5', i is 3 after z, so
            // both become 0. For '10 64 -5 90 0' they become 90 and 0.
            float yaw = i < parts.length ? Float.parseFloat(parts[i++]) : 0;
            float pitch = i < parts.length ? Float.parseFloat(parts[i]) : 0;
            return new FlagLocation(dim, x, y, z, yaw, pitch);
        } catch (NumberFormatException e) {
            // The shape error above is a plain IllegalArgumentException, so it escapes this catch
            // with its own message.
            throw new IllegalArgumentException("'" + input + "' has a part that is not a number");
        }
    }

    @Override
    public String format(FlagLocation value) {
        return value.format();
    }

    @Override
    public Tag save(FlagLocation value) {
        return value.save();
    }

    @Override
    public @Nullable FlagLocation load(Tag tag) {
        return tag instanceof CompoundTag c && c.m_128441_("dim") ? FlagLocation.load(c) : null;
    }

    @Override
    public List<String> suggestions() {
        return List.of("here");
    }
}
