// Stand-in for Minecraft's Holder: a registry value with its key; tags are asked by the key's id.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class Holder<T> {
    private final ResourceKey<T> key;
    private final T value;

    public Holder(ResourceKey<T> key, T value) {
        this.key = key;
        this.value = value;
    }

    public T m_203334_() { return value; }
    /** is(key) */
    public boolean m_203565_(ResourceKey<T> other) { return key == other; }
    /** is(tag) */
    public boolean m_203656_(TagKey<T> tag) { return tag.holds(key.m_135782_()); }
}
