// Stand-in for Minecraft's EditBox: a one-line text field; typing, deleting and cursor keys really edit its value.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean editable = true;
    private int textColour = 0xE0E0E0;
    private Component hint;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String m_94155_() { return value; }

    // setValue: refused when the filter rejects it; cut to the max length; the cursor goes to the end.
    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    public void m_94151_(Consumer<String> responder) { this.responder = responder; }

    public void m_94153_(Predicate<String> filter) { this.filter = filter; }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursor = Math.min(cursor, maxLength);
            changed();
        }
    }

    public void m_94182_(boolean bordered) { this.bordered = bordered; }

    public void m_94186_(boolean editable) { this.editable = editable; }

    public void m_94202_(int colour) { this.textColour = colour; }

    public void m_257771_(Component hint) { this.hint = hint; }

    public void m_94194_(boolean visible) { this.f_93624_ = visible; }

    public boolean m_94213_() { return f_93624_; }

    // canConsumeInput: visible, focused and editable.
    public boolean m_94204_() { return f_93624_ && m_93696_() && editable; }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    private void replace(int from, int to, String with) {
        String next = value.substring(0, from) + with + value.substring(to);
        // An insert that would pass the max length is refused whole here, whereas Minecraft's
        // EditBox cuts the inserted text to fit.
        if (next.length() > maxLength || !filter.test(next)) return;
        value = next;
        cursor = from + with.length();
        changed();
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // This stub accepts the section sign (167), which Minecraft's allowed-chat-character check
        // rejects.
        if (!m_94204_() || c < ' ' || c == 127) return false;
        replace(cursor, cursor, String.valueOf(c));
        return true;
    }

    // Backspace 259, delete 261, right 262, left 263, home 268, end 269.
    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!m_94204_()) return false;
        // Modifiers are ignored here, so there is no word-wise deletion, shift-selection or
        // clipboard shortcut, all of which Minecraft's EditBox handles.
        switch (key) {
            case 259 -> { if (cursor > 0) replace(cursor - 1, cursor, ""); }
            case 261 -> { if (cursor < value.length()) replace(cursor, cursor + 1, ""); }
            case 262 -> cursor = Math.min(value.length(), cursor + 1);
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        boolean in = isMouseOver(mx, my);
        m_93692_(in);
        return in;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_(), y = m_252907_();
        if (bordered) {
            g.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.m_280509_(x, y, x + width, y + height, 0xFF000000);
        }
        int tx = bordered ? x + 4 : x, ty = bordered ? y + (height - 8) / 2 : y;
        // No text cursor or selection highlight is drawn, unlike Minecraft.
        if (!value.isEmpty()) g.m_280056_(font, font.m_92834_(value, width - (bordered ? 8 : 0)), tx, ty, textColour, true);
        else if (hint != null && !m_93696_()) g.m_280056_(font, hint.getString(), tx, ty, textColour, true);
    }
}
