package com.tortavik.bsp_region_guard.api.event;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fired before a region trigger moves a player. Cancelable.
 */
@Cancelable
public class RegionTriggerEvent extends Event {

    public enum Cause {
        /** Entered a region with a trigger. */
        ENTER,
        /** Left a region with a trigger. */
        EXIT,
        /** A trigger's timer ran out. */
        TIMER,
        /** Server shutdown. */
        SHUTDOWN,
        /** Reached a region's edge. */
        EDGE
    }

    private final ServerPlayer player;
    private final String regionId;
    private final ResourceKey<Level> regionDimension;
    private final Cause cause;
    private final String destinationServer;
    private final String destinationWorld;
    private final double x;
    private final double y;
    private final double z;
    private final String message;

    public RegionTriggerEvent(ServerPlayer player, String regionId,
            ResourceKey<Level> regionDimension, Cause cause,
            String destinationServer, String destinationWorld,
            double x, double y, double z, String message) {
        this.player = player;
        this.regionId = regionId;
        this.regionDimension = regionDimension;
        this.cause = cause;
        this.destinationServer = destinationServer;
        this.destinationWorld = destinationWorld;
        this.x = x;
        this.y = y;
        this.z = z;
        this.message = message;
    }

    /** The player being moved. */
    public ServerPlayer player() {
        return player;
    }

    /** The region carrying the fired trigger. */
    public String regionId() {
        return regionId;
    }

    /** Dimension {@link #regionId()} lives in. */
    public ResourceKey<Level> regionDimension() {
        return regionDimension;
    }

    public Cause cause() {
        return cause;
    }

    /** Destination server, {@code ""} for this server. */
    public String destinationServer() {
        return destinationServer;
    }

    /** Whether the destination is another server. */
    public boolean crossServer() {
        return !destinationServer.isEmpty();
    }

    /** Destination world. */
    public String destinationWorld() {
        return destinationWorld;
    }

    /** Destination X. */
    public double x() {
        return x;
    }

    /** Destination Y. */
    public double y() {
        return y;
    }

    /** Destination Z. */
    public double z() {
        return z;
    }

    /** The trigger's message. */
    public String message() {
        return message;
    }
}
