package com.tortavik.bsp_region_guard.mixin;

import com.tortavik.bsp_region_guard.protection.BannedBlocks;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps carry-banned items in their container (the ender chest included) while the player stands
 * where {@code deny-carry} bans them.
 */
@Mixin(AbstractContainerMenu.class)
public abstract class AbstractContainerMenuMixin {

    /** Cancel before vanilla moves anything for the click. */
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void bsp_region_guard$click(int slotId, int button, ClickType type, Player player, CallbackInfo ci) {
        if (BannedBlocks.refusesClick((AbstractContainerMenu) (Object) this, slotId, button, type, player)) {
            ci.cancel();
        }
    }
}
