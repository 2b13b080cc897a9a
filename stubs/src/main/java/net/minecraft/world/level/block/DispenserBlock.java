// Stand-in for Minecraft's DispenserBlock: on its scheduled tick it throws one item out of its front.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;

public class DispenserBlock extends Block {
    public static final Property<Direction> f_52659_ = Property.directions("facing", Direction.values());

    public DispenserBlock() {
        super(MapColor.STONE, 1, f_52659_);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new DispenserBlockEntity(); }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        dispenseFrom(level, pos);
    }

    /** Takes one item from the first filled slot and drops it into the block in front. */
    protected void dispenseFrom(ServerLevel level, BlockPos pos) {
        if (!(level.m_7702_(pos) instanceof DispenserBlockEntity be)) return;
        // This uses the first filled slot, whereas the game's dispenser picks a random one and
        // runs the item's dispense behaviour; here every item is simply dropped.
        for (int i = 0; i < be.m_6643_(); i++) {
            ItemStack stack = be.m_8020_(i);
            if (stack.m_41619_()) continue;
            ItemStack one = stack.m_41777_();
            one.setCount(1);
            stack.setCount(stack.m_41613_() - 1);
            be.m_6836_(i, stack.m_41619_() ? ItemStack.f_41583_ : stack);
            BlockPos front = pos.m_121945_(level.m_8055_(pos).m_61143_(f_52659_));
            level.m_7967_(new ItemEntity(level, front.m_123341_() + 0.5, front.m_123342_(), front.m_123343_() + 0.5, one));
            return;
        }
    }
}
