/*
 * Draws a fixed 240 by 126 popup over a dimmed background for the items carried in the packet: the
 * non-empty stacks sit centred in one row, each framed with its name and location below, then a
 * count of skipped entries, two notice lines and an OK button. Both draw and onClick work out the
 * button's rectangle from left() and top(), so the two must change together. Clicking the button
 * closes the screen.
 */
package com.tortavik.bsp_region_guard.client;

import com.tortavik.bsp_region_guard.network.BannedPopupPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Popup for a region's banned items: lists the items from the packet's snapshot and where each one is. */
public final class BannedPopupScreen extends HoloScreen {

    private static final int W = 240;
    private static final int H = 126;
    private static final int CELL = 22;
    private static final int COL = 38;
    private static final int BTN_W = 60;
    private static final int BTN_H = 15;

    private final BannedPopupPacket popup;

    public BannedPopupScreen(BannedPopupPacket popup) {
        super(Component.m_237113_(Tr.t("banned_popup_title", popup.regionId())), W, H);
        this.popup = popup;
    }

    private int left() { return (this.f_96543_ - W) / 2; }
    private int top() { return (this.f_96544_ - H) / 2; }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    protected void draw(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.m_280273_(g);
        int x = left();
        int y = top();
        g.m_280509_(x, y, x + W, y + H, 0xF010151C);
        frame(g, x, y, W, H, 0xFFFF6B5C);
        centred(g, Tr.t("banned_popup_title", popup.regionId()), y + 8, 0xFFFF6B5C, 1.0f);

        // the non-empty items, centred in one row
        int shown = 0;
        // Only non-empty stacks are counted, so the row is centred on what is actually drawn; with
        // 3 shown, startX is x + (240 - 114) / 2 = x + 63.
        for (ItemStack s : popup.items()) if (!s.m_41619_()) shown++;
        int startX = x + (W - shown * COL) / 2;
        ItemStack hovered = ItemStack.f_41583_;
        int col = 0;
        // Loops by index rather than over stacks because where() is read at the same index i; col
        // advances only for drawn stacks, so skipped entries leave no gap in the row.
        for (int i = 0; i < popup.items().size(); i++) {
            ItemStack s = popup.items().get(i);
            if (s.m_41619_()) continue;
            int cx = startX + col * COL + (COL - CELL) / 2;
            int cy = y + 24;
            g.m_280509_(cx, cy, cx + CELL, cy + CELL, 0xFF0C0E12);
            frame(g, cx, cy, CELL, CELL, 0xFFFF6B5C);
            g.m_280480_(s, cx + 3, cy + 3);
            String name = f_96547_.m_92834_(s.m_41786_().getString(), COL + 27);
            // The name is drawn at 0.55 scale, so its width is scaled the same way before it is
            // centred in its 38-pixel column.
            RegionScreen.text(g, f_96547_, name, startX + col * COL + (COL - (int) (f_96547_.m_92895_(name) * 0.55f)) / 2,
                    cy + CELL + 3, 0xFFE6EAF2, 0.55f);
            String where = f_96547_.m_92834_(popup.where().get(i), COL + 34);
            RegionScreen.text(g, f_96547_, where, startX + col * COL + (COL - (int) (f_96547_.m_92895_(where) * 0.5f)) / 2,
                    cy + CELL + 9, 0xFF6F7788, 0.5f);
            // Keeps the stack under the cursor; its tooltip is drawn last, after super.draw, so it
            // lies over everything else.
            if (mouseX >= cx && mouseX < cx + CELL && mouseY >= cy && mouseY < cy + CELL) hovered = s;
            col++;
        }
        // The empty entries that the row skipped.
        int more = popup.items().size() - shown;
        if (more > 0) centred(g, Tr.t("banned_popup_more", more), y + 66, 0xFF9AA3B5, 0.6f);

        centred(g, Tr.t("banned_popup_remove"), y + 76, 0xFFE6EAF2, 0.75f);
        centred(g, Tr.t("banned_popup_chest"), y + 86, 0xFF9AA3B5, 0.6f);

        int bx = x + (W - BTN_W) / 2;
        // The button sits 8 pixels above the bottom edge: y + 126 - 15 - 8 = y + 103.
        int by = y + H - BTN_H - 8;
        boolean hover = mouseX >= bx && mouseX < bx + BTN_W && mouseY >= by && mouseY < by + BTN_H;
        g.m_280509_(bx, by, bx + BTN_W, by + BTN_H, hover ? 0x3319D3B0 : 0x2219D3B0);
        frame(g, bx, by, BTN_W, BTN_H, 0xFF19D3B0);
        String ok = Tr.t("ok");
        RegionScreen.text(g, f_96547_, ok, bx + (BTN_W - f_96547_.m_92895_(ok)) / 2, by + 4, 0xFF19D3B0, 1.0f);

        super.draw(g, mouseX, mouseY, partial);
        if (!hovered.m_41619_()) g.m_280153_(f_96547_, hovered, mouseX, mouseY);
    }

    private void centred(GuiGraphics g, String s, int y, int colour, float scale) {
        int w = (int) (f_96547_.m_92895_(s) * scale);
        RegionScreen.text(g, f_96547_, s, left() + (W - w) / 2, y, colour, scale);
    }

    /**
     * Draws four 1-pixel edges inside the given rectangle, leaving its middle untouched.
     */
    private static void frame(GuiGraphics g, int x, int y, int w, int h, int colour) {
        g.m_280509_(x, y, x + w, y + 1, colour);
        g.m_280509_(x, y + h - 1, x + w, y + h, colour);
        g.m_280509_(x, y, x + 1, y + h, colour);
        g.m_280509_(x + w - 1, y, x + w, y + h, colour);
    }

    @Override
    protected boolean onClick(double mx, double my, int button) {
        int bx = left() + (W - BTN_W) / 2;
        int by = top() + H - BTN_H - 8;
        if (mx >= bx && mx < bx + BTN_W && my >= by && my < by + BTN_H) {
            this.m_7379_();
            return true;
        }
        // Clicks outside the button go to HoloScreen's own handling.
        return super.onClick(mx, my, button);
    }
}
