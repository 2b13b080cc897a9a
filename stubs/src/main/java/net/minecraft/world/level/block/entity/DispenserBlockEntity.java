// Stand-in for Minecraft's DispenserBlockEntity: the 9 item slots of a dispenser.
package net.minecraft.world.level.block.entity;

public class DispenserBlockEntity extends BaseContainerBlockEntity {
    public DispenserBlockEntity() {
        super(9);
    }
}
