/*
 * Carries a server, a player UUID, a name, a reset time in milliseconds and an origin flag, all
 * fixed at construction and read back through getters, so tests can post it on the event bus in
 * place of a real reset event.
 */
package com.tortavik.bsp_region_guard.gametest;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

/** A forged reset event, to test the reset listeners without firing a real reset. */
public class FakeResetEvent extends Event {
    private final MinecraftServer server;
    private final UUID player;
    private final String name;
    /**
     * Stored exactly as given; no unit conversion or check happens here.
     */
    private final long resetMs;
    private final boolean origin;

    public FakeResetEvent(MinecraftServer server, UUID player, String name, long resetMs, boolean origin) {
        this.server = server;
        this.player = player;
        this.name = name;
        this.resetMs = resetMs;
        this.origin = origin;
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

    public long getResetMs() {
        return resetMs;
    }

    public boolean isOrigin() {
        return origin;
    }
}
