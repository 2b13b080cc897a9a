// Stand-in for Minecraft's CreativeModeInventoryScreen: the creative inventory. The mod only tests for it;
// nothing opens one here.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    private CreativeModeInventoryScreen() { super(Component.m_237113_("")); }
}
