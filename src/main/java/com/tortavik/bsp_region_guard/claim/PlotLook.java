package com.tortavik.bsp_region_guard.claim;

import com.tortavik.bsp_region_guard.region.Region;

import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

import org.jetbrains.annotations.Nullable;

/**
 * How a plot's marker looks: which marker is raised over the land (outline, arrow,
 * sphere, beacon, sign), its colour, the size the marker is drawn at (0.5-3.0 in
 * quarter-steps), the size of the name written on it (the same scale), and how far it
 * is raised over the land (0-64 blocks). Stored in the plot's typeData, sent to clients
 * field by field, and also written as a plain line ("marker;#hex;size;text;height").
 */
public record PlotLook(String marker, int colour, float size, float text, int height) {

    public static final List<String> MARKERS = List.of("outline", "arrow", "sphere", "beacon", "sign");

    /** Marker palette, leftmost is the default. */
    public static final int[] COLOURS = {
            0xFFD23A, 0x19D3B0, 0xB58CFF, 0xFF6B5C, 0x5AA9FF, 0x7BE36B, 0xFF9F40, 0xF2F2F2};

    public static final PlotLook DEFAULT = new PlotLook("arrow", 0xFFD23A, 1f, 1f, 3);

    /** The size scale, in quarter-steps. */
    public static final float MIN_SIZE = 0.5f;
    public static final float MAX_SIZE = 3f;
    /** How far a marker can be raised over the land. */
    public static final int MAX_HEIGHT = 64;

    public PlotLook {
        marker = MARKERS.contains(marker) ? marker : DEFAULT.marker;
        colour &= 0xFFFFFF;
        size = clampSize(size);
        text = clampSize(text);
        height = Math.max(0, Math.min(MAX_HEIGHT, height));
    }

    /** Rounds to the nearest quarter-step within the size scale; NaN becomes 1. */
    private static float clampSize(float v) {
        return Float.isNaN(v) ? 1f : Math.max(MIN_SIZE, Math.min(MAX_SIZE, Math.round(v * 4) / 4f));
    }

    private static final String KEY = "look";

    /** The plot's saved look, the default when none was picked yet. */
    public static PlotLook of(Region r) {
        CompoundTag t = r.typeData().m_128469_(KEY);
        if (t.m_128456_()) return DEFAULT;
        return new PlotLook(t.m_128461_("marker"), t.m_128451_("colour"),
                t.m_128457_("size"), t.m_128457_("text"), t.m_128451_("height"));
    }

    public void save(Region r) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("marker", marker);
        t.m_128405_("colour", colour);
        t.m_128350_("size", size);
        t.m_128350_("text", text);
        t.m_128405_("height", height);
        r.typeData().m_128365_(KEY, t);
    }

    public PlotLook withMarker(String m) {
        return new PlotLook(m, colour, size, text, height);
    }

    public PlotLook withColour(int c) {
        return new PlotLook(marker, c, size, text, height);
    }

    public PlotLook withSize(float s) {
        return new PlotLook(marker, colour, s, text, height);
    }

    public PlotLook withText(float t) {
        return new PlotLook(marker, colour, size, t, height);
    }

    public PlotLook withHeight(int h) {
        return new PlotLook(marker, colour, size, text, h);
    }

    public String hex() {
        return String.format(Locale.ROOT, "#%06X", colour);
    }

    @Nullable
    public static Integer parseColour(String s) {
        String v = s.trim();
        if (v.startsWith("#")) v = v.substring(1);
        if (!v.matches("[0-9a-fA-F]{6}")) return null;
        return Integer.parseInt(v, 16);
    }

    /** The look as one line: marker;#hex;size;text;height. */
    public String line() {
        return marker + ";" + hex() + ";" + size + ";" + text + ";" + height;
    }

    @Nullable
    public static PlotLook parse(String line) {
        String[] p = line.trim().split(";");
        if (p.length != 5 || !MARKERS.contains(p[0])) return null;
        Integer colour = parseColour(p[1]);
        try {
            return colour == null ? null : new PlotLook(p[0], colour,
                    Float.parseFloat(p[2]), Float.parseFloat(p[3]), Integer.parseInt(p[4]));
        } catch (NumberFormatException bad) {
            return null;
        }
    }

    public void write(FriendlyByteBuf buf) {
        buf.m_130072_(marker, 16);
        buf.writeInt(colour);
        buf.writeFloat(size);
        buf.writeFloat(text);
        buf.m_130130_(height);
    }

    public static PlotLook read(FriendlyByteBuf buf) {
        return new PlotLook(buf.m_130136_(16), buf.readInt(), buf.readFloat(), buf.readFloat(),
                buf.m_130242_());
    }
}
