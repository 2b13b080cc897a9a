// Stand-in for Minecraft's FlintAndSteelItem: flint and steel, which lights fires.
package net.minecraft.world.item;

public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Properties properties) {
        super(properties);
    }
}
