// Stand-in for Minecraft's RespawnAnchorBlock: a respawn anchor (players charge and use it).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class RespawnAnchorBlock extends Block {
    public RespawnAnchorBlock(MapColor color) {
        super(color, 1);
    }
}
