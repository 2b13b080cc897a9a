// Stand-in for BSP-Core's ShatterTotemBlock: the totem block (a full solid block here; totems are recorded in TotemLedger).
package com.tortavik.bsp_core.totem;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.MapColor;

public class ShatterTotemBlock extends Block {
    public ShatterTotemBlock() {
        super(MapColor.f_283808_, 1);
    }
}
