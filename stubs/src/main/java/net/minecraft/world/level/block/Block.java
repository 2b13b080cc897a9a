// Stand-in for Minecraft's Block: a kind of block with its map colour, collision height, properties and tags.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public class Block {
    private final MapColor color;
    private final double height;
    private final BlockState defaultState;
    /** Whether fire can burn it away. */
    boolean flammable;

    /** height: the top of the collision box, 0 for blocks one walks through, 1 for a full cube. */
    public Block(MapColor color, double height, Property<?>... properties) {
        this.color = color;
        this.height = height;
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : properties) values.put(p, p.values().get(0));
        this.defaultState = new BlockState(this, values);
    }

    public BlockState m_49966_() { return defaultState; }

    public Item m_5456_() { return Item.byBlock(this); }

    public ResourceLocation id() { return BuiltInRegistries.f_256975_.m_7981_(this); }

    /** getName: the id's path in words, "oak_planks" as "Oak Planks". */
    public Component m_49954_() {
        return Component.m_237113_(ResourceLocation.inWords(id()));
    }

    public MapColor mapColor() { return color; }

    public double height() { return height; }

    public boolean isAir() { return this == Blocks.f_50016_; }

    public boolean isFlammable() { return flammable; }

    public boolean isIn(TagKey<Block> tag) { return BuiltInRegistries.f_256975_.inTag(this, tag); }

    public FluidState fluidState(BlockState state) { return FluidState.EMPTY; }

    /** The block entity a newly set state of this block gets, or null. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }

    /** tick: the block's scheduled tick. */
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    /** randomTick: the block's random tick. */
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    @Override
    public String toString() { return "Block{" + id() + "}"; }
}
