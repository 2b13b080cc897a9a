// Stand-in for Minecraft's MutableComponent: a literal text with a style and appended parts.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    public MutableComponent(String text) { this.text = text; }

    /** append(text) */
    public MutableComponent m_130946_(String more) { return m_7220_(Component.m_237113_(more)); }
    /** append(component) */
    public MutableComponent m_7220_(Component part) {
        siblings.add(part);
        return this;
    }

    /** withStyle(change) */
    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }
    public MutableComponent m_130940_(ChatFormatting format) { return m_130938_(s -> s.applyFormat(format)); }
    public MutableComponent m_130944_(ChatFormatting... formats) {
        for (ChatFormatting f : formats) m_130940_(f);
        return this;
    }

    @Override public String getString() {
        StringBuilder b = new StringBuilder(text);
        for (Component c : siblings) b.append(c.getString());
        return b.toString();
    }

    /**
     * Plain text here; Minecraft's toString gives a debug form such as literal{text} with its
     * style and siblings.
     */
    @Override public String toString() { return getString(); }
}
