// Stand-in for Minecraft's TrapDoorBlock: a trapdoor (players open it).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class TrapDoorBlock extends Block {
    public TrapDoorBlock(MapColor color) {
        super(color, 0.1875);
    }
}
