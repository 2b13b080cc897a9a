package com.tortavik.bsp_region_guard.mixin;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.protection.WorldFlags;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.FireBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Stops natural fire both ways: spread (via {@code getIgniteOdds}, which is
 * queried for every random-spread candidate) and burning blocks away
 * ({@code tryCatchFire}).
 */
@Mixin(FireBlock.class)
public abstract class FireBlockMixin {

    @Inject(method = "getIgniteOdds(Lnet/minecraft/world/level/LevelReader;Lnet/minecraft/core/BlockPos;)I",
            at = @At("HEAD"), cancellable = true)
    private void bsp_region_guard$spread(LevelReader reader, BlockPos pos,
                                         CallbackInfoReturnable<Integer> cir) {
        if (reader instanceof net.minecraft.world.level.Level level
                && WorldFlags.denies(level, pos, Flags.FIRE_SPREAD, RegionGuardConfig.MIXIN_FIRE)) {
            cir.setReturnValue(0);
        }
    }

    /**
     * {@code tryCatchFire} is the burning-away path. It has no obfuscated
     * mapping, so {@code remap = false} keeps the target name exactly as
     * written here.
     */
    @Inject(method = "tryCatchFire", remap = false,
            at = @At("HEAD"), cancellable = true)
    private void bsp_region_guard$burn(Level level, BlockPos pos, int chance, RandomSource random,
                                       int age, Direction face, CallbackInfo ci) {
        if (WorldFlags.denies(level, pos, Flags.FIRE_BURN, RegionGuardConfig.MIXIN_FIRE)) {
            ci.cancel();
        }
    }
}
