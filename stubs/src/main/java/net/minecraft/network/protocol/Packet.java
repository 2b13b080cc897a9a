// Stand-in for Minecraft's Packet: a message of the game protocol, for the listener type T.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
