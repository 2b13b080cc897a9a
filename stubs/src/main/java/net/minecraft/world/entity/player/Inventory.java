// Stand-in for Minecraft's Inventory: a player's 36 main slots (0-8 the hotbar), 4 armour slots and the off hand.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int MAIN_SIZE = 36;
    private static final int OFFHAND_SLOT = 40;

    private final ItemStack[] slots = new ItemStack[41];
    /** The selected hotbar slot. */
    public int selected;

    public Inventory() {
        Arrays.fill(slots, ItemStack.f_41583_);
    }

    @Override public int m_6643_() { return slots.length; }
    @Override public ItemStack m_8020_(int slot) { return slots[slot]; }
    @Override public void m_6836_(int slot, ItemStack stack) { slots[slot] = stack; }

    public ItemStack selectedItem() { return slots[selected]; }
    public ItemStack offhand() { return slots[OFFHAND_SLOT]; }

    /**
     * add: fills stacks of the same item first, then empty main slots. The stack given shrinks by
     * what went in; true when all of it did.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (int i = 0; i < MAIN_SIZE && stack.m_41613_() > 0; i++) {
            ItemStack s = slots[i];
            if (!s.m_41619_() && ItemStack.sameItemSameTags(s, stack)) {
                int move = Math.min(stack.m_41613_(), s.maxStackSize() - s.m_41613_());
                if (move > 0) {
                    s.setCount(s.m_41613_() + move);
                    stack.setCount(stack.m_41613_() - move);
                }
            }
        }
        for (int i = 0; i < MAIN_SIZE && stack.m_41613_() > 0; i++) {
            if (slots[i].m_41619_()) {
                ItemStack put = stack.m_41777_();
                int move = Math.min(stack.m_41613_(), stack.maxStackSize());
                put.setCount(move);
                slots[i] = put;
                stack.setCount(stack.m_41613_() - move);
            }
        }
        return stack.m_41613_() <= 0;
    }

    public boolean add(ItemStack stack) { return m_36054_(stack); }

    /** contains: some slot holds the same item. */
    public boolean m_36063_(ItemStack stack) {
        for (ItemStack s : slots) {
            if (!s.m_41619_() && s.m_150930_(stack.m_41720_())) return true;
        }
        return false;
    }
}
