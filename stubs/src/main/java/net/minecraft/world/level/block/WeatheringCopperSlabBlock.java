// Stand-in for Minecraft's WeatheringCopperSlabBlock: copper that would age on random ticks (no aged forms exist here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class WeatheringCopperSlabBlock extends Block {
    public WeatheringCopperSlabBlock() {
        super(MapColor.COLOR_BROWN, 1);
    }
}
