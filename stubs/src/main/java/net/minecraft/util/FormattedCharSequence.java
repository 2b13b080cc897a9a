// Stand-in for Minecraft's FormattedCharSequence: a line of text ready to draw (Font makes them).
package net.minecraft.util;

public interface FormattedCharSequence {
}
