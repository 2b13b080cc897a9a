// Stand-in for Minecraft's ChestBlock: a chest facing one of the four sides, holding a ChestBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;

public class ChestBlock extends Block {
    /**
     * This stub has only facing; the game's chest also has type and waterlogged properties.
     */
    public static final Property<Direction> f_51478_ =
            Property.directions("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);

    public ChestBlock() {
        super(MapColor.WOOD, 0.875, f_51478_);
        flammable = true;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ChestBlockEntity(); }
}
