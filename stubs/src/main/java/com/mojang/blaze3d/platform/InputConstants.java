// Stand-in for Minecraft's InputConstants: key kinds, and the keys the host holds down (GLFW key codes).
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class InputConstants {
    /** Keys held down, set by the host (e.g. 340 left shift). */
    public static final Set<Integer> HELD = new HashSet<>();

    public static boolean isDown(int key) { return HELD.contains(key); }

    public enum Type { KEYSYM }
}
