// Stand-in for Forge's ForgeRegistries: Forge's view of the game's built-in registries.
package net.minecraftforge.registries;

import java.util.Iterator;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class ForgeRegistries {
    private ForgeRegistries() {}

    /**
     * Only blocks, items and entity types are exposed here, while Forge's ForgeRegistries also
     * holds sound events, fluids, menu types and many more.
     */
    public static final IForgeRegistry<Block> BLOCKS = new Backed<>(BuiltInRegistries.f_256975_);
    public static final IForgeRegistry<Item> ITEMS = new Backed<>(BuiltInRegistries.f_257033_);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new Backed<>(BuiltInRegistries.ENTITY_TYPE);

    private record Backed<V>(Registry<V> registry) implements IForgeRegistry<V> {
        @Override
        public V getValue(ResourceLocation id) {
            return registry.get(id);
        }

        @Override
        public ResourceLocation getKey(V value) {
            return registry.m_7981_(value);
        }

        @Override
        public boolean containsKey(ResourceLocation id) {
            return registry.containsKey(id);
        }

        @Override
        public Set<ResourceLocation> getKeys() {
            return registry.keySet();
        }

        @Override
        public void register(ResourceLocation id, V value) {
            registry.register(id, value);
        }

        @Override
        public Iterator<V> iterator() {
            return registry.iterator();
        }
    }
}
