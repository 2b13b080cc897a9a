// Stand-in for Minecraft's HolderLookup: Provider is the set of registries a caller hands on (here it carries nothing).
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {}
}
