// Stand-in for Minecraft's DirectionalBlock: a block facing any of the six directions (a piston).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;

public class DirectionalBlock extends Block {
    public static final Property<Direction> f_52588_ = Property.directions("facing", Direction.values());

    public DirectionalBlock(MapColor color) {
        super(color, 1, f_52588_);
    }
}
