// Stand-in for Minecraft's CoralPlantBlock: a coral that dies out of water, like CoralBlock.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class CoralPlantBlock extends CoralBlock {
    public CoralPlantBlock(MapColor color, Block dead) {
        super(color, 0, dead);
    }
}
