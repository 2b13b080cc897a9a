/*
 * Runs a check before each scheduled tick of a coral wall fan and skips the whole tick when the
 * fan's position denies the coral-fade flag, so the block is left unchanged.
 */
package com.tortavik.bsp_region_guard.mixin;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.protection.WorldFlags;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.CoralWallFanBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stops coral wall fans from dying inside a region that denies coral fading, by
 * cancelling the block's scheduled {@code tick}.
 */
@Mixin(CoralWallFanBlock.class)
public abstract class CoralWallFanBlockMixin {

    /**
     * HEAD with cancellable set lets the guard stop the tick before vanilla reads or changes the
     * state, and the parameter list has to mirror tick's signature.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void bsp_region_guard$guard(BlockState state, ServerLevel level, BlockPos pos,
                                        RandomSource random, CallbackInfo ci) {
        // Only the fan's own position is checked, with MIXIN_GROWTH as the config setting.
        if (WorldFlags.denies(level, pos, Flags.CORAL_FADE, RegionGuardConfig.MIXIN_GROWTH)) {
            ci.cancel();
        }
    }
}
