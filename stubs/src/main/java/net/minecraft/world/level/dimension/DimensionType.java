// Stand-in for Minecraft's DimensionType: whether a dimension has a ceiling, and its height range.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean f_63856_, int minY, int height) {
}
