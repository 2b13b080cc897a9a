// Stand-in for Minecraft's CoralWallFanBlock: a coral that dies out of water, like CoralBlock.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class CoralWallFanBlock extends CoralBlock {
    public CoralWallFanBlock(MapColor color, Block dead) {
        super(color, 0, dead);
    }
}
