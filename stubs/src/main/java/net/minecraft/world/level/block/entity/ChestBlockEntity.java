// Stand-in for Minecraft's ChestBlockEntity: the 27 item slots of a chest.
package net.minecraft.world.level.block.entity;

public class ChestBlockEntity extends BaseContainerBlockEntity {
    public ChestBlockEntity() {
        super(27);
    }
}
