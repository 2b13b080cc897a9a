// Stand-in for Minecraft's KeyMapping: a named key; the host presses it with press()/release().
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraftforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private final String name;
    private final String category;
    private final int key;
    private boolean down;
    private int clicks;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public String getName() { return name; }

    public String getCategory() { return category; }

    public int getKey() { return key; }

    // consumeClick: true once per press not yet handled.
    public boolean m_90859_() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public boolean isDown() { return down; }

    public void press() { down = true; clicks++; }

    public void release() { down = false; }
}
