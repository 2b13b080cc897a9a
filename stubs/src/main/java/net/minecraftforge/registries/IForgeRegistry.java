// Stand-in for Forge's IForgeRegistry: ids to values and back for one kind of game object.
package net.minecraftforge.registries;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> extends Iterable<V> {
    /** Null when nothing has the id. */
    V getValue(ResourceLocation id);

    /** Null when the value was never registered. */
    ResourceLocation getKey(V value);

    boolean containsKey(ResourceLocation id);

    Set<ResourceLocation> getKeys();

    /** Adds a value (what DeferredRegister does when the registry event fires). */
    void register(ResourceLocation id, V value);
}
