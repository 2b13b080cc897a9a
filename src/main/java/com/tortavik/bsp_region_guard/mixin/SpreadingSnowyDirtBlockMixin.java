package com.tortavik.bsp_region_guard.mixin;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.StateFlag;
import com.tortavik.bsp_region_guard.protection.WorldFlags;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SpreadingSnowyDirtBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gates grass/mycelium propagation inside a region through the static
 * {@code SpreadingSnowyDirtBlock.canPropagate(BlockState, LevelReader, BlockPos)}
 * helper.
 */
@Mixin(SpreadingSnowyDirtBlock.class)
public abstract class SpreadingSnowyDirtBlockMixin {

    /**
     * Returns {@code false} in a deny region. Mycelium is checked against
     * {@code MYCELIUM_SPREAD}, every other block against {@code GRASS_GROWTH}.
     */
    @Inject(method = "canPropagate", at = @At("HEAD"), cancellable = true)
    private static void bsp_region_guard$spread(BlockState state, LevelReader reader, BlockPos pos,
                                                CallbackInfoReturnable<Boolean> cir) {
        if (reader instanceof Level level) {
            StateFlag flag = state.m_60713_(Blocks.f_50195_) ? Flags.MYCELIUM_SPREAD : Flags.GRASS_GROWTH;
            if (WorldFlags.denies(level, pos, flag, RegionGuardConfig.MIXIN_GROWTH)) {
                cir.setReturnValue(false);
            }
        }
    }
}
