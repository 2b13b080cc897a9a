/*
 * Offers a new plot buyer a choice after the purchase: teleport there, stay, or, when anyone is
 * banned on the plot, open that ban list. The banned count is asked for once in the constructor
 * and arrives through a callback into bannedCount. Until it is positive, the warning line and
 * third button are neither drawn nor clickable. draw and onClick each work out the same button row
 * from left() and top(), so their positions must change together.
 */
package com.tortavik.bsp_region_guard.client;

import com.tortavik.bsp_region_guard.network.ClaimActionPacket;
import com.tortavik.bsp_region_guard.network.PlotBoughtPacket;
import com.tortavik.bsp_region_guard.network.RegionNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Shown after a plot purchase: a small holo card that offers a teleport to the plot
 * or to stay where you are, and a link to the ban list when players are banned there.
 */
public final class PlotBoughtScreen extends HoloScreen {
    private static final int W = 260, H = 108, BTN_W = 72, BTN_H = 16;

    private final PlotBoughtPacket bought;
    private int bannedCount = -1; // -1 unknown, 0 none, >0 banned count — shows the banned-here button

    public PlotBoughtScreen(PlotBoughtPacket bought) {
        super(Component.m_237113_(Tr.t("bought.title", bought.name())), W, H);
        this.bought = bought;
        // The callback may land after the first frames, so draw reads bannedCount every frame.
        BannedHereClient.count(bought.claimId(), n -> bannedCount = n);
    }

    private int left() {
        return (f_96543_ - W) / 2;
    }

    private int top() {
        return (f_96544_ - H) / 2;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void draw(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_280273_(g);
        int x = left(), y = top();
        g.m_280509_(x, y, x + W, y + H, 0xF010151C);
        frame(g, x, y, W, H, 0xFF19D3B0);
        RegionScreen.text(g, f_96547_, f_96547_.m_92834_(Tr.t("bought.title", bought.name()), W - 20),
                x + 10, y + 9, 0xFF19D3B0, 1f);
        int qy = y + 26;
        // The question wraps to W-20 at 10 pixels per line, and qy ends below it, so the banned
        // line follows however many lines it took.
        for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(Tr.t("bought.question")), W - 20)) {
            g.m_280649_(f_96547_, line, x + 10, qy, 0xFFE6EAF2, false);
            qy += 10;
        }
        if (bannedCount > 0) {
            g.m_280056_(f_96547_, Tr.n("bought.banned", bannedCount), x + 10, qy + 4, 0xFFFF6B5C, false);
        }
        // Two buttons: teleport to the plot, or stay.
        button(g, x + 10, y + H - BTN_H - 12, Tr.t("bought.teleport"), 0xFF19D3B0, mouseX, mouseY);
        button(g, x + 10 + BTN_W + 8, y + H - BTN_H - 12, Tr.t("stay"), 0xFF9AA3B5, mouseX, mouseY);
        // Only offered when someone is banned here.
        if (bannedCount > 0) {
            button(g, x + 10 + BTN_W * 2 + 16, y + H - BTN_H - 12, Tr.t("banned_here"), 0xFFFF6B5C,
                    mouseX, mouseY);
        }
        // Escape also stays.
        RegionScreen.text(g, f_96547_, Tr.t("esc_stay"), x + W - 10 - (int) (f_96547_.m_92895_(Tr.t("esc_stay")) * .7f),
                y + H - 18, 0xFF9AA3B5, .7f);
        super.draw(g, mouseX, mouseY, partial);
    }

    private void button(GuiGraphics g, int x, int y, String label, int colour, int mx, int my) {
        boolean hover = mx >= x && mx < x + BTN_W && my >= y && my < y + BTN_H;
        // Hover tints the fill with the button colour at alpha 0x33.
        g.m_280509_(x, y, x + BTN_W, y + BTN_H, hover ? (0x33000000 | (colour & 0xFFFFFF)) : 0xFF0C0E12);
        frame(g, x, y, BTN_W, BTN_H, colour);
        RegionScreen.text(g, f_96547_, label, x + (BTN_W - f_96547_.m_92895_(label)) / 2, y + 4, colour, 1f);
    }

    private static void frame(GuiGraphics g, int x, int y, int w, int h, int colour) {
        g.m_280509_(x, y, x + w, y + 1, colour);
        g.m_280509_(x, y + h - 1, x + w, y + h, colour);
        g.m_280509_(x, y, x + 1, y + h, colour);
        g.m_280509_(x + w - 1, y, x + w, y + h, colour);
    }

    @Override
    protected boolean onClick(double mx, double my, int button) {
        // Mirrors the layout in draw: buttons are BTN_W+8 apart, so with BTN_W 72 they start at
        // bx, bx+80 and bx+160.
        int bx = left() + 10, by = top() + H - BTN_H - 12;
        if (my >= by && my < by + BTN_H) {
            if (mx >= bx && mx < bx + BTN_W) {
                // Teleport sends the request and closes at once, without waiting for a reply.
                RegionNetwork.CHANNEL.sendToServer(ClaimActionPacket.of("teleport", bought.claimId()));
                m_7379_();
                return true;
            }
            if (mx >= bx + BTN_W + 8 && mx < bx + BTN_W * 2 + 8) {
                m_7379_();
                return true;
            }
            // bannedCount is tested again so the undrawn third button can't be clicked.
            if (bannedCount > 0 && mx >= bx + BTN_W * 2 + 16 && mx < bx + BTN_W * 3 + 16) {
                // Show who is banned in this region.
                BannedHereClient.openRegion(bought.claimId(), this);
                // Passes this screen along; this screen is not closed here.
                return true;
            }
        }
        return super.onClick(mx, my, button);
    }
}
