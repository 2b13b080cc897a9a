// Stand-in for Minecraft's TextureManager: the textures registered by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    public final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    public void m_118495_(ResourceLocation id, DynamicTexture texture) { textures.put(id, texture); }

    // register under a fresh id made from the name
    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        int n = counters.merge(name, 1, Integer::sum);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecraft", "dynamic/" + name + "_" + n);
        m_118495_(id, texture);
        return id;
    }

    // release
    public void m_118513_(ResourceLocation id) { textures.remove(id); }
}
