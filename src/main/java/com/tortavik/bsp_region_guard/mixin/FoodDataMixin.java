package com.tortavik.bsp_region_guard.mixin;

import com.tortavik.bsp_region_guard.protection.EntityProtection;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets the player's food tick, where natural regeneration heals, so that
 * {@code EntityProtection.onLivingHeal} can refuse it where {@code natural-health-regen} is denied.
 */
@Mixin(FoodData.class)
public abstract class FoodDataMixin {

    @Inject(method = "tick", at = @At("HEAD"))
    private void bsp_region_guard$beginFoodTick(Player player, CallbackInfo ci) {
        EntityProtection.beginFoodTick(player);
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void bsp_region_guard$endFoodTick(Player player, CallbackInfo ci) {
        EntityProtection.endFoodTick();
    }
}
