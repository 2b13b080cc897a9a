// Stand-in for BSP-Core's PlayerResetEvent: player-reset events BSP-Core posts on MinecraftForge.EVENT_BUS.
package com.tortavik.bsp_core.api.event;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public abstract class PlayerResetEvent extends Event {
    private final MinecraftServer server;
    private final UUID player;
    private final String name;

    protected PlayerResetEvent(MinecraftServer server, UUID player, String name) {
        this.server = server;
        this.player = player;
        this.name = name;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public UUID getPlayer() {
        return player;
    }

    public String getName() {
        return name;
    }

    /** The player was reset at {@code resetMs} (epoch ms) and is to be forgotten; origin: the reset ran on this server. */
    public static class Forgotten extends PlayerResetEvent {
        private final long resetMs;
        private final boolean origin;

        public Forgotten(MinecraftServer server, UUID player, String name, long resetMs, boolean origin) {
            super(server, player, name);
            this.resetMs = resetMs;
            this.origin = origin;
        }

        public long getResetMs() {
            return resetMs;
        }

        public boolean isOrigin() {
            return origin;
        }
    }
}
