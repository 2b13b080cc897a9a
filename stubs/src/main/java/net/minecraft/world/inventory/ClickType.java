// Stand-in for Minecraft's ClickType: how a menu slot was clicked.
package net.minecraft.world.inventory;

public enum ClickType {
    /** A plain click: pick up, put down, merge or swap with the cursor stack. */
    PICKUP,
    /** A shift-click: move the slot's stack to the other part of the menu. */
    QUICK_MOVE
}
