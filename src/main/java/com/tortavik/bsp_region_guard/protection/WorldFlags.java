package com.tortavik.bsp_region_guard.protection;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.flag.StateFlag;
import com.tortavik.bsp_region_guard.region.RegionQuery;
import com.tortavik.bsp_region_guard.region.RegionStore;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Region checks for world behaviour that has no player behind it, each
 * switched on or off by a config group.
 */
public final class WorldFlags {

    private WorldFlags() {}

    /**
     * True unless {@code group} is enabled and the regions at {@code pos}
     * deny {@code flag}. Anything but a server level is always allowed.
     */
    public static boolean allows(LevelAccessor level, BlockPos pos, StateFlag flag,
                                 ForgeConfigSpec.BooleanValue group) {
        if (level instanceof ServerLevel server) {
            // A disabled group never protects.
            if (!RegionGuardConfig.getOr(group, true)) return true;
            RegionStore store = RegionStore.get(server);
            // No global region and no region here: nothing to check.
            if (!store.hasGlobal() && store.nothingAt(pos.m_123341_(), pos.m_123343_())) return true;
            return RegionQuery.allows(server, pos, flag, null);
        }
        return true;
    }

    /**
     * The inverse of {@link #allows}.
     */
    public static boolean denies(LevelAccessor level, BlockPos pos, StateFlag flag,
                                 ForgeConfigSpec.BooleanValue group) {
        return !allows(level, pos, flag, group);
    }
}
