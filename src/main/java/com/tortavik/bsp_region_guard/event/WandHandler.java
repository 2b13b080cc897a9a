package com.tortavik.bsp_region_guard.event;

import com.tortavik.bsp_region_guard.item.RegionWandItem;
import com.tortavik.bsp_region_guard.protection.Protection;
import com.tortavik.bsp_region_guard.registry.ModItems;
import com.tortavik.bsp_region_guard.selection.Selection;
import com.tortavik.bsp_region_guard.selection.Selections;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/** Routes the wand's left-click: it sets the first corner, and block breaking is cancelled so the tool
 *  never digs. On logout the player's selection and protection state are dropped. */
public final class WandHandler {
    private WandHandler() {}

    public static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (!event.getItemStack().m_150930_(ModItems.REGION_WAND.get())) return;
        event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer player) {
            Selection sel = Selections.of(player);
            sel.setPos1(player.m_284548_().m_46472_(), event.getPos());
            RegionWandItem.tell(player, sel, "First corner", event.getPos());
            Selections.sync(player);
        }
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Selections.forget(event.getEntity().m_20148_());
        Protection.forget(event.getEntity().m_20148_());
    }
}
