// Stand-in for Minecraft's Item: an item kind with a stack size and a rarity; uses do nothing by default.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item {
    public static class Properties {
        int maxStackSize = 64;
        Rarity rarity = Rarity.COMMON;

        public Properties m_41487_(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        public Properties m_41497_(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }
    }

    static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final int maxStackSize;
    private final Rarity rarity;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.rarity = properties.rarity;
    }

    /** The item that places the block, or air. */
    public static Item byBlock(Block block) { return BY_BLOCK.getOrDefault(block, Items.f_41852_); }

    /** The registered item with this id, or null. */
    public static Item byId(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return key == null ? null : BuiltInRegistries.f_257033_.get(key);
    }

    public int maxStackSize() { return maxStackSize; }

    /** "minecraft:lava_bucket" gives "Lava Bucket"; an unregistered item is "Unknown". */
    public String displayName() {
        return ResourceLocation.inWords(BuiltInRegistries.f_257033_.m_7981_(this));
    }

    /** use: passes, leaving the held stack as it is. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return new InteractionResultHolder<>(InteractionResult.PASS, player.m_21120_(hand));
    }

    /** useOn: passes. */
    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }
}
