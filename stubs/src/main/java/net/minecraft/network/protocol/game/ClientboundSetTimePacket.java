// Stand-in for Minecraft's ClientboundSetTimePacket: the world and day time a client shows; without the daylight cycle the day time is sent negated, which freezes it.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTimePacket(long gameTime, long dayTime, boolean daylightCycle) implements Packet<Object> {
    public ClientboundSetTimePacket {
        if (!daylightCycle) dayTime = -dayTime;
    }

    @Override public String toString() { return "gameTime=" + gameTime + " dayTime=" + dayTime + " daylightCycle=" + daylightCycle; }
}
