package com.tortavik.bsp_region_guard.mixin;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.protection.Protection;
import com.tortavik.bsp_region_guard.protection.WorldFlags;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.TurtleEggBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stops turtle eggs from being trampled in a region that denies
 * {@code BLOCK_TRAMPLING}, by cancelling {@code destroyEgg}.
 */
@Mixin(TurtleEggBlock.class)
public abstract class TurtleEggBlockMixin {

    /**
     * Players are checked with their own permissions in the region; any other
     * entity is checked against the region's flag alone.
     */
    @Inject(method = "destroyEgg", at = @At("HEAD"), cancellable = true)
    private void bsp_region_guard$trample(Level level, BlockState state, BlockPos pos,
                                          Entity entity, int chance, CallbackInfo ci) {
        if (!(level instanceof ServerLevel server)) return;
        if (!RegionGuardConfig.getOr(RegionGuardConfig.MIXIN_EGGS, true)) return;

        boolean allowed;
        if (entity instanceof Player player) {
            allowed = Protection.mayPlayer(server, pos, Flags.BLOCK_TRAMPLING, player);
        } else {
            allowed = WorldFlags.allows(server, pos, Flags.BLOCK_TRAMPLING,
                    RegionGuardConfig.MIXIN_EGGS);
        }
        if (!allowed) {
            ci.cancel();
        }
    }
}
