// Stand-in for Minecraft's ButtonBlock: a button (players press it).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class ButtonBlock extends Block {
    public ButtonBlock(MapColor color) {
        super(color, 0);
    }
}
