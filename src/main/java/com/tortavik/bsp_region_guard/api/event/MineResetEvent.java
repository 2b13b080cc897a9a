package com.tortavik.bsp_region_guard.api.event;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fired when a mine is reset.
 */
public class MineResetEvent extends Event {

    private final ServerLevel level;
    private final String mineId;
    private final long blocks;

    public MineResetEvent(ServerLevel level, String mineId, long blocks) {
        this.level = level;
        this.mineId = mineId;
        this.blocks = blocks;
    }

    public ServerLevel level() {
        return level;
    }

    /** Resource key of {@link #level()}'s dimension. */
    public ResourceKey<Level> dimension() {
        return level.m_46472_();
    }

    public String mineId() {
        return mineId;
    }

    /** Number of blocks involved in the reset. */
    public long blocks() {
        return blocks;
    }
}
