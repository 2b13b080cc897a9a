// Stand-in for Minecraft's ClientLevel: the level as the client sees it (a level of its own, with no server).
package net.minecraft.client.multiplayer;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() { };

    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, Level.typeOf(dimension), true); }

    @Override
    public MinecraftServer m_7654_() { return null; }

    // registryAccess
    public HolderLookup.Provider m_9598_() { return REGISTRIES; }
}
