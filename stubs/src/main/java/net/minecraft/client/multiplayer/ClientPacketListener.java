// Stand-in for Minecraft's ClientPacketListener: the client's side of the connection (known levels, enabled features).
package net.minecraft.client.multiplayer;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;

public class ClientPacketListener {
    /** The server's levels, as the host announces them. */
    public final Set<ResourceKey<Level>> levels = new LinkedHashSet<>();
    public FeatureFlagSet features = new FeatureFlagSet();

    public FeatureFlagSet m_247016_() { return features; }

    public Set<ResourceKey<Level>> m_105151_() { return levels; }
}
