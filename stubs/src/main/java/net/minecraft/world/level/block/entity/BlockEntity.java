// Stand-in for Minecraft's BlockEntity: extra data kept at a block's position, saved to and loaded from NBT.
package net.minecraft.world.level.block.entity;

import net.minecraft.nbt.CompoundTag;

public class BlockEntity {
    /** Writes this block entity's data into the tag. */
    public void save(CompoundTag tag) {
    }

    /** Reads the data {@link #save} wrote. */
    public void load(CompoundTag tag) {
    }
}
