// Stand-in for BSP-Core's BspZones: whether a zone of ZoneLedger blocks a rule type at a position.
package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.zone.ZoneLedger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;

public final class BspZones {
    private BspZones() {}

    public static boolean isBlocked(ServerLevel level, BlockPos pos, String rule) {
        GlobalPos at = GlobalPos.m_122643_(level.m_46472_(), pos);
        return ZoneLedger.get(level.m_7654_()).zones.values().stream()
                .anyMatch(z -> z.rules().contains(rule) && z.covers(at));
    }
}
