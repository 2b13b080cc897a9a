// Stand-in for Minecraft's KeyMapping: a named key; the host presses it with press().
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraftforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private final String name;
    private boolean down;
    private int clicks;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int key, String category) {
        this.name = name;
    }

    public String getName() { return name; }

    // consumeClick: true once for each press not yet handled
    public boolean m_90859_() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public void press() { down = true; clicks++; }
}
