// Stand-in for Minecraft's WeatheringCopperStairBlock: copper that would age on random ticks (no aged forms exist here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class WeatheringCopperStairBlock extends Block {
    public WeatheringCopperStairBlock() {
        super(MapColor.COLOR_BROWN, 1);
    }
}
