// Stand-in for Minecraft's InventoryMenu: the player's own inventory screen (main slots, hotbar last).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(0);
        for (int i = 9; i < Inventory.MAIN_SIZE; i++) addSlot(new Slot(inventory, i));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i));
    }

    /** Shift-click moves between the main slots (0-26 here) and the hotbar (27-35). */
    @Override
    protected void quickMove(int slotId) {
        if (slotId < 27) moveSlot(slotId, 27, Inventory.MAIN_SIZE);
        else moveSlot(slotId, 0, 27);
    }
}
