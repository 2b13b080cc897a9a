// Stand-in for Minecraft's FenceGateBlock: a fence gate (players open it).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class FenceGateBlock extends Block {
    public FenceGateBlock(MapColor color) {
        super(color, 1.5);
    }
}
