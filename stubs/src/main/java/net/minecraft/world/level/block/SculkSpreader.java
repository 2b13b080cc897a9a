// Stand-in for Minecraft's SculkSpreader: carries sculk charge outwards; it holds no charge here, so nothing spreads.
package net.minecraft.world.level.block;

public class SculkSpreader {
}
