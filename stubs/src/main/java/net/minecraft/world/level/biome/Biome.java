// Stand-in for Minecraft's Biome: a kind of surroundings; every place here is plains.
package net.minecraft.world.level.biome;

public class Biome {
}
