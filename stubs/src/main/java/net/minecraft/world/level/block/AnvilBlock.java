// Stand-in for Minecraft's AnvilBlock: an anvil (players use it).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class AnvilBlock extends Block {
    public AnvilBlock(MapColor color) {
        super(color, 1);
    }
}
