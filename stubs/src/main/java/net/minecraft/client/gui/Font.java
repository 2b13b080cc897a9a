// Stand-in for Minecraft's Font: every character is 6 px wide and a line 9 px high; wraps on spaces.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int f_92710_ = 9; // line height

    public enum DisplayMode { NORMAL, SEE_THROUGH }

    /** A wrapped line: FormattedCharSequence holding its plain text. */
    private record Line(String text) implements FormattedCharSequence { }

    static String plain(FormattedCharSequence seq) { return seq instanceof Line l ? l.text() : String.valueOf(seq); }

    public int m_92895_(String text) { return text.codePointCount(0, text.length()) * CHAR_WIDTH; }

    // plainSubstrByWidth: the longest start of the text that fits the width
    public String m_92834_(String text, int width) {
        int chars = Math.max(0, width / CHAR_WIDTH);
        int n = text.codePointCount(0, text.length());
        return n <= chars ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    // split: word-wrap to lines no wider than width; a word too long for a line is cut
    public List<FormattedCharSequence> m_92923_(Component text, int width) {
        int max = Math.max(1, width / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                while (word.length() > max) {
                    if (line.length() > 0) { lines.add(new Line(line.toString())); line.setLength(0); }
                    lines.add(new Line(word.substring(0, max)));
                    word = word.substring(max);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > max) {
                    lines.add(new Line(line.toString()));
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(new Line(line.toString()));
        }
        return lines;
    }

    // drawInBatch into the world: recorded like GUI text, at the matrix's position
    public int m_271703_(String text, float x, float y, int colour, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        GuiGraphics.record(text, x, y, matrix, colour);
        return (int) x + m_92895_(text);
    }
}
