// Stand-in for Minecraft's ClientboundSetTimePacket: the world and day time a client shows (negative day time: frozen).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTimePacket(long gameTime, long dayTime, boolean daylightCycle) implements Packet<Object> {
    @Override public String toString() { return "gameTime=" + gameTime + " dayTime=" + dayTime + " daylightCycle=" + daylightCycle; }
}
