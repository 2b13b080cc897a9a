// Stand-in for Minecraft's CoralFanBlock: a coral that dies out of water, like CoralBlock.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class CoralFanBlock extends CoralBlock {
    public CoralFanBlock(MapColor color, Block dead) {
        super(color, 0, dead);
    }
}
