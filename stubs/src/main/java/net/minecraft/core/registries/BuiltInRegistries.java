// Stand-in for Minecraft's BuiltInRegistries: the registries that Blocks, Items, Fluids and EntityType fill as they load.
package net.minecraft.core.registries;

import java.lang.invoke.MethodHandles;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    public static final Registry<Block> f_256975_ = new Registry<>(Registries.f_256747_);
    public static final Registry<Item> f_257033_ = new Registry<>(Registries.ITEM);
    public static final Registry<Fluid> FLUID = new Registry<>(Registries.FLUID);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);

    static {
        // The game's bootstrap: the vanilla blocks and items are registered before anyone walks a registry.
        try {
            MethodHandles.lookup().ensureInitialized(Blocks.class);
            MethodHandles.lookup().ensureInitialized(Items.class);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
