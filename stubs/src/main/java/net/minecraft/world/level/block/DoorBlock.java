// Stand-in for Minecraft's DoorBlock: a door (players open it).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class DoorBlock extends Block {
    public DoorBlock(MapColor color) {
        super(color, 1);
    }
}
