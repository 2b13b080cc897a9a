/*
 * Holds the client-only config for how large the mod's screens are drawn and whether the inventory
 * shows a BANNED button. screenScale combines the wanted scale with the window size.
 */
package com.tortavik.bsp_region_guard;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Region Guard's CLIENT config: presentation choices that only affect the
 * player's own screen.
 */
public final class RegionGuardClientConfig {

    public static final ForgeConfigSpec SPEC;

    /** How big Region Guard's screens are drawn, from 1 to 4. */
    public static final ForgeConfigSpec.DoubleValue UI_SCALE;

    /** Whether the inventory shows the BANNED button where blocks or items are banned. */
    public static final ForgeConfigSpec.BooleanValue BANNED_BUTTON;

    static {
        var b = new ForgeConfigSpec.Builder();
        b.push("ui");
        UI_SCALE = b.comment(
                        "How big Region Guard's screens are drawn: 1 is the original size, 2 twice as big. A screen that would not fit the window",
                        "is drawn as large as fits.")
                .defineInRange("scale", 2.0D, 1.0D, 4.0D);
        BANNED_BUTTON = b.comment(
                        "Show the BANNED button in the top left of the inventory while you stand where blocks or items are banned (D137).")
                .define("bannedButton", true);
        b.pop();
        SPEC = b.build();
    }

    /**
     * The scale to draw a {@code baseW} by {@code baseH} screen at: the wanted
     * scale, clipped so the screen plus {@code margin} fits a {@code w} by
     * {@code h} window, but never below 1.
     */
    public static float screenScale(double want, int w, int h, int baseW, int baseH, float margin) {
        // The division is done in float because margin is a float. Example: an 854 by 480 window,
        // margin 20 and a 256 by 166 screen give min(3.26, 2.77) = 2.77, so a wanted scale of 2
        // stays 2.
        float fit = Math.min((w - margin) / baseW, (h - margin) / baseH);
        // With the lower bound of 1, a window smaller than the screen still gets scale 1, even
        // though the screen may then not fit.
        return Math.max(1f, Math.min((float) want, fit));
    }

    private RegionGuardClientConfig() {}
}
