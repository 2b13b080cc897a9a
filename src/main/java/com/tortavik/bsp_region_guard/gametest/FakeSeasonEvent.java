/*
 * Holds forged season-end data fixed at construction: the server, the ended season's number, a
 * season-reset flag and an origin flag. Plain is a FakeSeasonEvent subclass, so it keeps all four
 * getters. Old extends Event directly, not FakeSeasonEvent, so it has no isSeasonReset or
 * isOrigin, and OldPlain only inherits from Old. A listener can therefore be tested against events
 * that lack those getters.
 */
package com.tortavik.bsp_region_guard.gametest;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

/**
 * A forged season-end event for testing the listeners: the server, the ended
 * season's number, whether it was a season reset and {@code isOrigin()}. The
 * nested classes stand in for other shapes of the event.
 */
public class FakeSeasonEvent extends Event {
    private final MinecraftServer server;
    private final int endedNumber;
    private final boolean seasonReset;
    private final boolean origin;

    public FakeSeasonEvent(MinecraftServer server, int endedNumber, boolean seasonReset, boolean origin) {
        this.server = server;
        this.endedNumber = endedNumber;
        this.seasonReset = seasonReset;
        this.origin = origin;
    }

    public MinecraftServer getServer() {
        return server;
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

    /** Origin, no season reset. */
    public static class Plain extends FakeSeasonEvent {
        public Plain(MinecraftServer server, int endedNumber) {
            super(server, endedNumber, false, true);
        }
    }

    /** Like {@link Old}: a server, but no origin. */
    public static class OldPlain extends Old {
        /**
         * Adds nothing to Old; it is a separate subclass carrying the same two values.
         */
        public OldPlain(MinecraftServer server, int endedNumber) {
            super(server, endedNumber);
        }
    }

    /** Server, but no origin. */
    public static class Old extends Event {
        /**
         * Old keeps its own fields because it shares no code with FakeSeasonEvent.
         */
        private final MinecraftServer server;
        private final int endedNumber;

        public Old(MinecraftServer server, int endedNumber) {
            this.server = server;
            this.endedNumber = endedNumber;
        }

        public MinecraftServer getServer() {
            return server;
        }

        public int getEndedNumber() {
            return endedNumber;
        }
    }
}
