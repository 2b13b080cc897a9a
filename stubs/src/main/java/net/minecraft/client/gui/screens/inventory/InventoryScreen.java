// Stand-in for Minecraft's InventoryScreen: the survival inventory of the client's player.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class InventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    public final Player player;

    public InventoryScreen(Player player) {
        super(Component.m_237113_(""));
        this.player = player;
    }
}
