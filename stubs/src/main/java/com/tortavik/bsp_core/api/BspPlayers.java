// Stand-in for BSP-Core's BspPlayers: admin, moderator and totem-dimension checks from BSPConfig.
package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.BSPConfig;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class BspPlayers {
    private BspPlayers() {}

    /** A player named in BSPConfig.ADMINS (names compared without case). */
    public static boolean isAdmin(Player player) {
        String name = player.m_36316_().getName();
        return BSPConfig.ADMINS.get().stream().anyMatch(name::equalsIgnoreCase);
    }

    /** No separate moderator list is kept: an admin moderates. */
    public static boolean isModerator(Player player) {
        return isAdmin(player);
    }

    public static boolean isDimensionAllowed(ResourceLocation dimension) {
        return BSPConfig.TOTEM_DIMENSIONS.get().contains(dimension.toString());
    }
}
