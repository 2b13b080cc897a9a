// Stand-in for Minecraft's ChestMenu: a container's rows of slots above the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final int containerSlots;

    public ChestMenu(int containerId, Inventory inventory, Container container, int rows) {
        super(containerId);
        this.containerSlots = rows * 9;
        for (int i = 0; i < containerSlots; i++) addSlot(new Slot(container, i));
        for (int i = 9; i < Inventory.MAIN_SIZE; i++) addSlot(new Slot(inventory, i));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i));
    }

    /** threeRows: a 27-slot chest menu. */
    public static ChestMenu m_39237_(int containerId, Inventory inventory, Container container) {
        return new ChestMenu(containerId, inventory, container, 3);
    }

    @Override
    protected void quickMove(int slotId) {
        // Fills the player slots from the first main slot on; Minecraft's chest fills them from
        // the hotbar end.
        if (slotId < containerSlots) moveSlot(slotId, containerSlots, f_38839_.size());
        else moveSlot(slotId, 0, containerSlots);
    }
}
