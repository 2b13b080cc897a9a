// Stand-in for Minecraft's TagKey: a named tag of a registry; one shared table says which ids each tag holds.
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<TagKey<?>, Set<ResourceLocation>> MEMBERS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** Puts the ids in this tag; returns the tag. */
    public TagKey<T> bind(ResourceLocation... ids) {
        Set<ResourceLocation> set = MEMBERS.computeIfAbsent(this, k -> ConcurrentHashMap.newKeySet());
        for (ResourceLocation id : ids) set.add(id);
        return this;
    }

    public boolean holds(ResourceLocation id) { return ids().contains(id); }
    public Set<ResourceLocation> ids() { return MEMBERS.getOrDefault(this, Set.of()); }

    /** The tag named {@code name} with "minecraft:" members. */
    static <T> TagKey<T> of(ResourceKey<? extends Registry<T>> registry, String name, String... members) {
        TagKey<T> tag = create(registry, new ResourceLocation("minecraft", name));
        for (String m : members) tag.bind(new ResourceLocation("minecraft", m));
        return tag;
    }
}
