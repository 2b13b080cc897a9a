// Stand-in for BSP-Core's BspTotems: the totem block, the steal radius and the placed totems from TotemLedger.
package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.totem.ShatterTotemBlock;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public final class BspTotems {
    public record Placed(GlobalPos where, UUID owner, int tier) {}

    public record Steal(UUID thief) {}

    private BspTotems() {}

    public static boolean isTotem(BlockState state) {
        return state.m_60734_() instanceof ShatterTotemBlock;
    }

    public static int stealRadius() {
        return BSPConfig.STEAL_RADIUS.get();
    }

    public static Optional<Steal> thiefAt(ServerLevel level, BlockPos pos) {
        UUID thief = TotemLedger.get(level.m_7654_()).steals.get(GlobalPos.m_122643_(level.m_46472_(), pos));
        return Optional.ofNullable(thief).map(Steal::new);
    }

    public static List<Placed> allPlaced(MinecraftServer server) {
        return List.copyOf(TotemLedger.get(server).placed.values());
    }
}
