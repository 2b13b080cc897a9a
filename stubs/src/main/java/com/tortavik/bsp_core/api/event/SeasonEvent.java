// Stand-in for BSP-Core's SeasonEvent: season events BSP-Core posts on MinecraftForge.EVENT_BUS.
package com.tortavik.bsp_core.api.event;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public abstract class SeasonEvent extends Event {
    private final MinecraftServer server;

    protected SeasonEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Season {@code endedNumber} ended; seasonReset: the season's claims go too; origin: it ended on this server. */
    public static class Ended extends SeasonEvent {
        private final int endedNumber;
        private final boolean seasonReset;
        private final boolean origin;

        public Ended(MinecraftServer server, int endedNumber, boolean seasonReset, boolean origin) {
            super(server);
            this.endedNumber = endedNumber;
            this.seasonReset = seasonReset;
            this.origin = origin;
        }

        public int getEndedNumber() {
            return endedNumber;
        }

        public boolean isSeasonReset() {
            return seasonReset;
        }

        public boolean isOrigin() {
            return origin;
        }
    }
}
