// Stand-in for Minecraft's LeverBlock: a lever (players flip it).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class LeverBlock extends Block {
    public LeverBlock(MapColor color) {
        super(color, 0);
    }
}
