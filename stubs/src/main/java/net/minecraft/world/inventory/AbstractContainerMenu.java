// Stand-in for Minecraft's AbstractContainerMenu: a menu's slots, its cursor stack and slot clicks.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>();
    public final int containerId;
    private ItemStack carried = ItemStack.f_41583_;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        f_38839_.add(slot);
        return slot;
    }

    public ItemStack m_142621_() { return carried; }
    public void m_142503_(ItemStack stack) { carried = stack; }

    /** Shift-click: moves the slot's stack to the menu's other part. */
    protected abstract void quickMove(int slotId);

    public void m_150399_(int slotId, int button, ClickType type, Player player) {
        clicked(slotId, button, type, player);
    }

    /** A click with button 0 (left) or 1 (right) on a slot. */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (slotId < 0 || slotId >= f_38839_.size()) return;
        Slot slot = f_38839_.get(slotId);
        if (type == ClickType.QUICK_MOVE) {
            quickMove(slotId);
            return;
        }
        ItemStack inSlot = slot.m_7993_();
        if (carried.m_41619_()) {
            if (inSlot.m_41619_()) return;
            int take = button == 1 ? (inSlot.m_41613_() + 1) / 2 : inSlot.m_41613_();
            carried = split(inSlot, take);
            if (inSlot.m_41613_() <= 0) slot.set(ItemStack.f_41583_);
        } else if (inSlot.m_41619_()) {
            int put = button == 1 ? 1 : carried.m_41613_();
            slot.set(split(carried, put));
            if (carried.m_41613_() <= 0) carried = ItemStack.f_41583_;
        } else if (ItemStack.sameItemSameTags(inSlot, carried)) {
            int move = Math.min(button == 1 ? 1 : carried.m_41613_(), inSlot.maxStackSize() - inSlot.m_41613_());
            inSlot.setCount(inSlot.m_41613_() + move);
            carried.setCount(carried.m_41613_() - move);
            if (carried.m_41613_() <= 0) carried = ItemStack.f_41583_;
        } else {
            slot.set(carried);
            carried = inSlot;
        }
    }

    private static ItemStack split(ItemStack from, int count) {
        ItemStack part = from.m_41777_();
        part.setCount(count);
        from.setCount(from.m_41613_() - count);
        return part;
    }

    /** Moves as much of the stack as fits into slots [from, to), same items first. */
    protected void moveTo(ItemStack stack, int from, int to) {
        for (int i = from; i < to && stack.m_41613_() > 0; i++) {
            ItemStack s = f_38839_.get(i).m_7993_();
            if (!s.m_41619_() && ItemStack.sameItemSameTags(s, stack)) {
                int move = Math.min(stack.m_41613_(), s.maxStackSize() - s.m_41613_());
                s.setCount(s.m_41613_() + move);
                stack.setCount(stack.m_41613_() - move);
            }
        }
        for (int i = from; i < to && stack.m_41613_() > 0; i++) {
            Slot slot = f_38839_.get(i);
            if (slot.m_7993_().m_41619_()) {
                slot.set(split(stack, Math.min(stack.m_41613_(), stack.maxStackSize())));
            }
        }
    }

    /** Moves a slot's whole stack into slots [from, to); what does not fit stays. */
    protected void moveSlot(int slotId, int from, int to) {
        Slot slot = f_38839_.get(slotId);
        ItemStack stack = slot.m_7993_();
        if (stack.m_41619_()) return;
        moveTo(stack, from, to);
        if (stack.m_41613_() <= 0) slot.set(ItemStack.f_41583_);
    }

    /** broadcastChanges: slots are shared in place in this single process, so nothing is sent. */
    public void m_38946_() {}

    /** sendAllDataToRemote: as m_38946_, nothing to send. */
    public void m_150429_() {}
}
