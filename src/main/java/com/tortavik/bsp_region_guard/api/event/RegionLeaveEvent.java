package com.tortavik.bsp_region_guard.api.event;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Fired when a player leaves a region. Cancelable.
 *
 * <p>Companion to {@link RegionEnterEvent}.
 */
@Cancelable
public class RegionLeaveEvent extends PlayerEvent {

    private final String regionId;
    private final ResourceKey<Level> dimension;
    private final boolean teleport;

    public RegionLeaveEvent(ServerPlayer player, String regionId,
            ResourceKey<Level> dimension, boolean teleport) {
        super(player);
        this.regionId = regionId;
        this.dimension = dimension;
        this.teleport = teleport;
    }

    /** The exited region's id. */
    public String regionId() {
        return regionId;
    }

    /** The dimension the region lives in. */
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** {@code true} when the player left by teleport rather than by walking. */
    public boolean byTeleport() {
        return teleport;
    }

    @Override
    public ServerPlayer getEntity() {
        return (ServerPlayer) super.getEntity();
    }
}
