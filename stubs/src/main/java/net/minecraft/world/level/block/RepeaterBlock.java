// Stand-in for Minecraft's RepeaterBlock: a redstone repeater (players set its delay).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class RepeaterBlock extends Block {
    public RepeaterBlock(MapColor color) {
        super(color, 0.125);
    }
}
