// Stand-in for Forge's ForgeCapabilities: the built-in capability keys used here.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.items.IItemHandler;

public final class ForgeCapabilities {
    private ForgeCapabilities() {}

    /** The slots an item (a backpack, a shulker box ...) holds inside. */
    public static final Capability<IItemHandler> ITEM_HANDLER = new Capability<>("item_handler");
}
