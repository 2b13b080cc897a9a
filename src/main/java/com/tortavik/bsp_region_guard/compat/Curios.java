package com.tortavik.bsp_region_guard.compat;

import com.tortavik.bsp_region_guard.BSPRegionGuard;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.items.IItemHandler;

/**
 * Curios slots, resolved reflectively so the mod runs without the API installed.
 * Items worn in Curios slots are otherwise invisible to checks on the player's
 * own inventory.
 */
public final class Curios {

    private Curios() {}

    private static Method inventory;
    private static Method equipped;
    private static boolean failed;

    /**
     * Every stack in the entity's Curios slots, empty ones included. Empty when
     * the mod is absent, its API could not be read, or the entity has no Curios
     * inventory.
     */
    public static List<ItemStack> equipped(LivingEntity entity) {
        List<ItemStack> out = new ArrayList<>();
        if (failed || !ModList.get().isLoaded("curios"))
            return out;
        try {
            if (inventory == null) {
                inventory = Class.forName("top.theillusivec4.curios.api.CuriosApi")
                        .getMethod("getCuriosInventory", LivingEntity.class);
            }
            Object lazy = inventory.invoke(null, entity);
            Optional<?> handler = lazy instanceof LazyOptional<?> lo ? lo.resolve() : Optional.empty();
            if (handler.isEmpty())
                return out;
            if (equipped == null)
                equipped = handler.get().getClass().getMethod("getEquippedCurios");
            if (equipped.invoke(handler.get()) instanceof IItemHandler items) {
                for (int i = 0; i < items.getSlots(); i++)
                    out.add(items.getStackInSlot(i));
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Fail open and say so once; later calls skip Curios entirely.
            failed = true;
            BSPRegionGuard.LOGGER.warn("Could not read Curios slots ({}); banned items worn there are not checked.", e.toString());
        }
        return out;
    }
}
