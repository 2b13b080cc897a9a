package com.tortavik.bsp_region_guard.trigger;

import com.tortavik.bsp_region_guard.api.event.RegionTriggerEvent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * A trigger: a teleport into another world - this one or another server - fired off a region's
 * event, with an optionally shown message.
 *
 * <p>Stored in the region's type data under {@link #KEY}.
 */
public record Trigger(
        RegionTriggerEvent.Cause cause,
        String server,        // "" = here, otherwise the name of another server
        String world,         // dimension on that server
        double x, double y, double z,
        int intervalSeconds,  // timer only: how often the region fires on those inside
        String message) {     // shown to the player when the trigger fires; may be empty

    public static final String KEY = "triggers";

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("cause", cause.name().toLowerCase(java.util.Locale.ROOT));
        t.m_128359_("server", server);
        t.m_128359_("world", world);
        t.m_128347_("x", x);
        t.m_128347_("y", y);
        t.m_128347_("z", z);
        t.m_128405_("interval", intervalSeconds);
        t.m_128359_("message", message);
        return t;
    }

    public static @Nullable Trigger load(CompoundTag t) {
        try {
            return new Trigger(
                    RegionTriggerEvent.Cause.valueOf(t.m_128461_("cause").toUpperCase(java.util.Locale.ROOT)),
                    t.m_128461_("server"),
                    t.m_128461_("world"),
                    t.m_128459_("x"), t.m_128459_("y"), t.m_128459_("z"),
                    t.m_128451_("interval"),
                    t.m_128461_("message"));
        } catch (IllegalArgumentException e) {
            return null; // unknown cause
        }
    }

    public static List<Trigger> of(CompoundTag typeData) {
        List<Trigger> out = new ArrayList<>();
        // 10 = compound tag type
        for (Tag t : typeData.m_128437_(KEY, Tag.TAG_COMPOUND)) {
            Trigger tr = load((CompoundTag) t);
            if (tr != null) {
                out.add(tr);
            }
        }
        return out;
    }

    public static void store(CompoundTag typeData, List<Trigger> triggers) {
        if (triggers.isEmpty()) {
            typeData.m_128473_(KEY);
            return;
        }
        ListTag list = new ListTag();
        triggers.forEach(tr -> list.add(tr.save()));
        typeData.m_128365_(KEY, list);
    }

    /** A short human description. */
    public String describe() {
        return cause.name().toLowerCase(java.util.Locale.ROOT)
                + (cause == RegionTriggerEvent.Cause.TIMER ? " every " + intervalSeconds + " s" : "")
                + " -> " + (server.isEmpty() ? "" : server + " / ")
                + world + " " + (int) x + " " + (int) y + " " + (int) z
                + (message.isEmpty() ? "" : " \"" + message + "\"");
    }
}
