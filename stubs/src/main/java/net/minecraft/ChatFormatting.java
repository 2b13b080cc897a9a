// Stand-in for Minecraft's ChatFormatting: the chat colours and formats the mod uses (colour as 0xRRGGBB).
package net.minecraft;

public enum ChatFormatting {
    GOLD(0xFFAA00), AQUA(0x55FFFF), LIGHT_PURPLE(0xFF55FF), BOLD(null);

    public final Integer color;

    ChatFormatting(Integer color) { this.color = color; }
}
