// Stand-in for Minecraft's Items: the vanilla items the mod names, then every other item id of the game
// (standin/items.txt): the block's item where a block has that id, else a plain item or the kind the mod tests
// for; registered as "minecraft:<id>" on first use.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    private Items() {}

    public static final Item f_41852_ = block("air");
    public static final Item f_41905_ = block("stone");
    public static final Item f_42329_ = block("dirt");
    public static final Item f_41996_ = block("tnt");
    public static final Item f_42127_ = block("barrier");
    public static final Item f_42265_ = block("shulker_box", new Item.Properties().m_41487_(1));
    public static final Item f_42570_ = block("white_bed", new Item.Properties().m_41487_(1));
    public static final Item f_42388_ = item("diamond_sword", new Item.Properties().m_41487_(1));
    public static final Item f_42398_ = item("stick", new Item.Properties());
    public static final Item f_42409_ = register("flint_and_steel", new FlintAndSteelItem(new Item.Properties().m_41487_(1)));
    public static final Item f_42410_ = item("apple", new Item.Properties());
    public static final Item f_42412_ = item("arrow", new Item.Properties());
    public static final Item f_42415_ = item("diamond", new Item.Properties());
    public static final Item f_42448_ = item("lava_bucket", new Item.Properties().m_41487_(1));
    public static final Item f_42656_ = item("name_tag", new Item.Properties());
    /** The torch item places both the torch and the wall torch. */
    static final Item TORCH = block("torch");

    static {
        for (String id : Blocks.gameIds("items")) {
            if (BuiltInRegistries.f_257033_.containsKey(new ResourceLocation("minecraft", id))) continue;
            if (blockById(id) != null) block(id);
            else if (id.endsWith("_boat") || id.endsWith("_raft")) register(id, new BoatItem(new Item.Properties().m_41487_(1)));
            else if (id.endsWith("minecart")) register(id, new MinecartItem(new Item.Properties().m_41487_(1)));
            else if (id.equals("fire_charge")) register(id, new FireChargeItem(new Item.Properties()));
            else item(id, new Item.Properties());
        }
        Block wallTorch = blockById("wall_torch");
        if (wallTorch != null) Item.BY_BLOCK.put(wallTorch, TORCH);
        BuiltInRegistries.f_257033_.bindTag(ItemTags.create(new ResourceLocation("minecraft", "swords")), List.of(f_42388_));
        BuiltInRegistries.f_257033_.bindTag(ItemTags.create(new ResourceLocation("minecraft", "beds")), List.of(f_42570_));
    }

    private static Item item(String path, Item.Properties properties) {
        return register(path, new Item(properties));
    }

    private static Item register(String path, Item item) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", path), item);
    }

    private static Item block(String path) {
        return block(path, new Item.Properties());
    }

    /** The item of the registered block with the same id; a plain item when there is no such block. */
    private static Item block(String path, Item.Properties properties) {
        Block block = blockById(path);
        return register(path, block == null ? new Item(properties) : new BlockItem(block, properties));
    }

    private static Block blockById(String path) {
        Block air = Blocks.f_50016_; // the blocks register as Blocks loads
        Block block = BuiltInRegistries.f_256975_.get(new ResourceLocation("minecraft", path));
        return block == null || (block == air && !path.equals("air")) ? null : block;
    }
}
