// Stand-in for Minecraft's ClientboundGameEventPacket: a game event (here the weather ones) with its value.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundGameEventPacket(Type event, float param) implements Packet<Object> {
    public static final Type f_132154_ = new Type(1, "start_raining");
    public static final Type f_132155_ = new Type(2, "stop_raining");
    public static final Type f_132160_ = new Type(7, "rain_level");
    public static final Type f_132161_ = new Type(8, "thunder_level");

    public record Type(int id, String name) {}

    @Override public String toString() { return event.name() + " " + param; }
}
