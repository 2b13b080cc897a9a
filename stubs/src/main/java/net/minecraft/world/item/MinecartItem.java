// Stand-in for Minecraft's MinecartItem: an item that places a minecart.
package net.minecraft.world.item;

public class MinecartItem extends Item {
    public MinecartItem(Properties properties) {
        super(properties);
    }
}
