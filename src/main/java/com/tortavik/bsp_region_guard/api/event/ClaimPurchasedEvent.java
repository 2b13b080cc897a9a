package com.tortavik.bsp_region_guard.api.event;

import com.tortavik.bsp_region_guard.api.Cuboid;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Fired when a player purchases a claim or enlarges one.
 */
public class ClaimPurchasedEvent extends PlayerEvent {

    private final String claimId;
    private final ResourceKey<Level> dimension;
    private final long price;
    private final boolean enlarged;
    @Nullable
    private final Cuboid bounds;

    public ClaimPurchasedEvent(ServerPlayer player, String claimId,
            ResourceKey<Level> dimension, long price, boolean enlarged,
            @Nullable Cuboid bounds) {
        super(player);
        this.claimId = claimId;
        this.dimension = dimension;
        this.price = price;
        this.enlarged = enlarged;
        this.bounds = bounds;
    }

    /** The claim's id. */
    public String claimId() {
        return claimId;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** The price of the purchase. */
    public long price() {
        return price;
    }

    /** {@code true} when this grew an existing claim instead of creating one. */
    public boolean enlarged() {
        return enlarged;
    }

    /** The claim's bounds, or {@code null}. */
    @Nullable
    public Cuboid bounds() {
        return bounds;
    }
}
