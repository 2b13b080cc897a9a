/*
 * Allow/deny value. parse accepts allow/yes/true/on or deny/no/false/off in any case and returns
 * null for anything else; key gives the lower-case name.
 */
package com.tortavik.bsp_region_guard.flag;

import org.jetbrains.annotations.Nullable;

public enum State {
    ALLOW, DENY;

    public static @Nullable State parse(String input) {
        return switch (input.toLowerCase()) {
            case "allow", "yes", "true", "on" -> ALLOW;
            case "deny", "no", "false", "off" -> DENY;
            default -> null;
        };
    }

    public String key() {
        return name().toLowerCase();
    }
}
