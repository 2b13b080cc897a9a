package com.tortavik.bsp_region_guard.flag;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** Where a flag input happened: the level, and the player if there is one. */
public record FlagContext(ServerLevel level, @Nullable ServerPlayer player) {
    @Nullable
    public ServerPlayer player() {
        return player;
    }
}
