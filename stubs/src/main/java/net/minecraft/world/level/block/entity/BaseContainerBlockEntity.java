// Stand-in for Minecraft's BaseContainerBlockEntity: a block entity with item slots, saved as an "Items" list.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container {
    private final ItemStack[] items;

    protected BaseContainerBlockEntity(int size) {
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.f_41583_);
    }

    @Override public int m_6643_() { return items.length; }

    @Override public ItemStack m_8020_(int slot) { return items[slot]; }

    @Override public void m_6836_(int slot, ItemStack stack) { items[slot] = stack; }

    @Override
    public void save(CompoundTag tag) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.length; i++) {
            if (items[i].m_41619_()) continue;
            CompoundTag one = items[i].m_41739_(new CompoundTag());
            // Slot is written as an int here, whereas the game's ContainerHelper writes a byte and
            // reads it back masked to 0–255.
            one.m_128405_("Slot", i);
            list.add(one);
        }
        tag.m_128365_("Items", list);
    }

    @Override
    public void load(CompoundTag tag) {
        Arrays.fill(items, ItemStack.f_41583_);
        ListTag list = tag.m_128437_("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag one = list.m_128728_(i);
            int slot = one.m_128451_("Slot");
            if (slot < items.length) items[slot] = ItemStack.m_41712_(one);
        }
    }
}
