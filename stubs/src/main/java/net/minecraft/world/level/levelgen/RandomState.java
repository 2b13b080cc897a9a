// Stand-in for Minecraft's RandomState: the generator's noise state (there is no generation here).
package net.minecraft.world.level.levelgen;

public class RandomState {
}
