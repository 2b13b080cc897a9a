// Stand-in for Minecraft's Style: the colour and boldness of a text part.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, false);

    /** 0xRRGGBB, or null for the default colour. */
    public final Integer color;
    public final boolean bold;

    private Style(Integer color, boolean bold) {
        this.color = color;
        this.bold = bold;
    }

    /** withColor(rgb) */
    public Style m_178520_(int rgb) { return new Style(rgb, bold); }

    /** applyFormat: a colour or bold. */
    public Style applyFormat(ChatFormatting f) {
        return f == ChatFormatting.BOLD ? new Style(color, true) : new Style(f.color, bold);
    }
}
