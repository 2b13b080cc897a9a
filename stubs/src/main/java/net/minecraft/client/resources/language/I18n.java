// Stand-in for Minecraft's I18n: the text for a translation key; no language file is shipped, so an unknown key answers itself.
package net.minecraft.client.resources.language;

import java.util.HashMap;
import java.util.Map;

public class I18n {
    /** Loaded translations (key -> format); empty unless the host loads some. */
    public static final Map<String, String> LANGUAGE = new HashMap<>();

    public static String get(String key, Object... args) {
        String format = LANGUAGE.get(key);
        return format == null ? key : String.format(format, args);
    }

    public static boolean exists(String key) { return LANGUAGE.containsKey(key); }
}
