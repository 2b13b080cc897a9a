// Stand-in for BSP-Core's BspLandOffice: its screen is not rebuilt; opening it is recorded on the player ("screen: ...").
package com.tortavik.bsp_core.api;

import net.minecraft.server.level.ServerPlayer;

public final class BspLandOffice {
    private BspLandOffice() {}

    public static void open(ServerPlayer player) {
        player.record("screen: bsp_core:land_office");
    }

    /** Opens the office with the ground from (minX, minZ) to (maxX, maxZ) staged for purchase. */
    public static void open(ServerPlayer player, int minX, int minZ, int maxX, int maxZ) {
        player.record("screen: bsp_core:land_office staged " + minX + "," + minZ + " to " + maxX + "," + maxZ);
    }
}
