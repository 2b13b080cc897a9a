// Stand-in for Minecraft's CreativeModeTab: a creative inventory tab and the stacks it lists once built.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;

public class CreativeModeTab {
    public enum Type { CATEGORY }

    private final ResourceKey<CreativeModeTab> key;
    private final Component displayName;
    private final Type type;
    private final Supplier<List<Item>> contents;
    private final List<ItemStack> displayItems = new ArrayList<>();

    public CreativeModeTab(ResourceKey<CreativeModeTab> key, Component displayName, Type type, Supplier<List<Item>> contents) {
        this.key = key;
        this.displayName = displayName;
        this.type = type;
        this.contents = contents;
    }

    public ResourceKey<CreativeModeTab> key() { return key; }
    public Component m_40786_() { return displayName; }
    public Type m_257962_() { return type; }

    /** getIconItem: the first listed stack, or the first item it will list. */
    public ItemStack m_40787_() {
        if (!displayItems.isEmpty()) return displayItems.get(0);
        List<Item> items = contents.get();
        return items.isEmpty() ? ItemStack.f_41583_ : new ItemStack(items.get(0));
    }

    /** getDisplayItems: what the last build listed (empty before the first). */
    public Collection<ItemStack> m_260957_() { return displayItems; }

    /** shouldDisplay: a category tab shows once it lists something. */
    public boolean m_257497_() { return type != Type.CATEGORY || !displayItems.isEmpty(); }

    void buildContents() {
        displayItems.clear();
        for (Item item : contents.get()) displayItems.add(new ItemStack(item));
    }
}
