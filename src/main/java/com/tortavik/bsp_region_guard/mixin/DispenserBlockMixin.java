package com.tortavik.bsp_region_guard.mixin;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.protection.WorldFlags;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stops dispensers from firing when the block they face lies in a region that
 * denies {@code dispenser-use}.
 */
@Mixin(DispenserBlock.class)
public abstract class DispenserBlockMixin {

    /** Cancel before vanilla pulls an item out to launch. */
    @Inject(method = "dispenseFrom", at = @At("HEAD"), cancellable = true)
    private void bsp_region_guard$dispense(ServerLevel level, BlockPos pos, CallbackInfo ci) {
        BlockState state = level.m_8055_(pos);
        if (!state.m_61138_(DispenserBlock.f_52659_)) return;
        BlockPos target = pos.m_121945_(state.m_61143_(DispenserBlock.f_52659_));
        if (WorldFlags.denies(level, target, Flags.DISPENSER_USE, RegionGuardConfig.MIXIN_DISPENSERS)) {
            ci.cancel();
        }
    }
}
