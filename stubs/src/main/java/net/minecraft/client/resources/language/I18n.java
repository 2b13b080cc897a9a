// Stand-in for Minecraft's I18n: the text for a translation key; no language file is shipped, so a key answers itself.
package net.minecraft.client.resources.language;

public class I18n {
    public static String get(String key, Object... args) {
        return key;
    }
}
