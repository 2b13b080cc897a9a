package com.tortavik.bsp_region_guard.mixin;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.StateFlag;
import com.tortavik.bsp_region_guard.protection.WorldFlags;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Stops fluid flow/spread inside the region through {@code FlowingFluid.canSpreadTo},
 * consulted before a fluid advances to a neighbouring block.
 */
@Mixin(FlowingFluid.class)
public abstract class FlowingFluidMixin {

    /** If {@code to} is inside a region that blocks this fluid, refuse the spread. */
    @Inject(method = "canSpreadTo", at = @At("HEAD"), cancellable = true)
    private void bsp_region_guard$canSpreadTo(BlockGetter getter, BlockPos from, BlockState fromState,
                                              Direction direction, BlockPos to, BlockState toState,
                                              FluidState toFluid, Fluid fluid,
                                              CallbackInfoReturnable<Boolean> cir) {
        // Only server levels are guarded; anything else is skipped.
        if (getter instanceof ServerLevel level) {
            StateFlag flag = fluid.m_205067_(FluidTags.f_13132_) ? Flags.LAVA_FLOW : Flags.WATER_FLOW;
            if (WorldFlags.denies(level, to, flag, RegionGuardConfig.MIXIN_FLUIDS)) {
                cir.setReturnValue(false);
            }
        }
    }
}
