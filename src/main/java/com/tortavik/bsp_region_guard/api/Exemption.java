package com.tortavik.bsp_region_guard.api;

import com.tortavik.bsp_region_guard.flag.StateFlag;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * An external rule that can lift a flag's deny on top of Region Guard's own
 * matching.
 *
 * <p>Implementations should be cheap; they run on the flag-check path.
 */
@FunctionalInterface
public interface Exemption {

    /**
     * Whether the given flag's deny should be lifted.
     *
     * @param level  the level being consulted
     * @param pos    the position being consulted
     * @param flag   the flag being checked
     * @param player the player involved
     */
    boolean exempts(ServerLevel level, BlockPos pos, StateFlag flag, Player player);
}
