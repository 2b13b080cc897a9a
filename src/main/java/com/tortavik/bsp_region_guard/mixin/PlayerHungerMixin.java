package com.tortavik.bsp_region_guard.mixin;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.protection.WorldFlags;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stops food exhaustion inside a region that denies natural hunger drain.
 * Exhaustion increments funnel through {@code Player.causeFoodExhaustion}, so
 * cancelling it freezes the saturation/food drain.
 */
@Mixin(Player.class)
public abstract class PlayerHungerMixin {

    /** Cancels the exhaustion accumulation for players in a deny region. */
    @Inject(method = "causeFoodExhaustion", at = @At("HEAD"), cancellable = true)
    private void bsp_region_guard$exhaustion(float amount, CallbackInfo ci) {
        if (!((Object) this instanceof ServerPlayer player)) return;

        if (WorldFlags.denies(player.m_284548_(), player.m_20183_(),
                Flags.NATURAL_HUNGER_DRAIN, RegionGuardConfig.MIXIN_HUNGER)) {
            ci.cancel();
        }
    }
}
