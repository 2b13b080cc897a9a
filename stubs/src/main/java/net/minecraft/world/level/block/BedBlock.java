// Stand-in for Minecraft's BedBlock: a bed (players sleep in it).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class BedBlock extends Block {
    public BedBlock(MapColor color) {
        super(color, 0.5625);
    }
}
