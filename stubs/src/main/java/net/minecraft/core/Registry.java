// Stand-in for Minecraft's Registry: maps ResourceLocation ids to values and back; the owners of blocks, items, ... register into it.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /** Adds a value under its id and returns it. */
    public <V extends T> V register(ResourceLocation id, V value) {
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    /** Puts the values in the tag (they must be registered). */
    public void bindTag(TagKey<T> tag, Collection<? extends T> values) {
        for (T v : values) tag.bind(m_7981_(v));
    }

    public T get(ResourceLocation id) { return byId.get(id); }
    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    public Set<ResourceLocation> keySet() { return byId.keySet(); }
    /** The value's id, or null when it was never registered. */
    public ResourceLocation m_7981_(T value) { return ids.get(value); }

    public boolean inTag(T value, TagKey<T> tag) {
        ResourceLocation id = m_7981_(value);
        return id != null && tag.holds(id);
    }

    /** getTag: the registered members of the tag, empty when nothing is in the tag. */
    public Optional<HolderSet.Named<T>> m_203431_(TagKey<T> tag) {
        if (tag.ids().isEmpty()) return Optional.empty();
        List<Holder<T>> members = new ArrayList<>();
        byId.forEach((id, v) -> { if (tag.holds(id)) members.add(new Holder<>(ResourceKey.m_135785_(key, id), v)); });
        return Optional.of(new HolderSet.Named<>(members));
    }

    @Override public Iterator<T> iterator() { return byId.values().iterator(); }
}
