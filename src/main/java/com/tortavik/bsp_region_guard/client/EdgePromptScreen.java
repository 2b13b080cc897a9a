/*
 * Shows a centred panel from an EdgePromptPacket, with its server name, world, rounded x/z and
 * travel and stay buttons. Layout is in HoloScreen's scaled units. draw and onClick each work out
 * the same button geometry, so a change to one must be matched in the other. answer and m_7379_
 * both set answered before sending, so each screen sends at most one EdgeAnswerPacket with the
 * prompt's token.
 */
package com.tortavik.bsp_region_guard.client;

import com.tortavik.bsp_region_guard.network.EdgeAnswerPacket;
import com.tortavik.bsp_region_guard.network.EdgePromptPacket;
import com.tortavik.bsp_region_guard.network.RegionNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Asks whether to travel to the other server or stay. The answer is sent to
 * the server once; closing without an answer counts as staying.
 */
public final class EdgePromptScreen extends HoloScreen {
    /**
     * W and H are the base size handed to HoloScreen for fitting the scale, and also the panel
     * size drawn here.
     */
    private static final int W = 220;
    private static final int H = 112;
    /**
     * Shared by draw and onClick, so drawn buttons and their hit areas stay the same size.
     */
    private static final int BTN_W = 70;
    private static final int BTN_H = 16;

    private final EdgePromptPacket prompt;
    /**
     * Set just before the one EdgeAnswerPacket is sent, so later closes or clicks send nothing
     * more.
     */
    private boolean answered;

    public EdgePromptScreen(EdgePromptPacket prompt) {
        super(Component.m_237113_(Tr.t("edge.title")), W, H);
        this.prompt = prompt;
    }

    private int left() {
        // f_96543_ already holds HoloScreen's scaled width, so centring works in base units; for
        // example, a width of 300 gives a left edge of 40.
        return (this.f_96543_ - W) / 2;
    }

    private int top() {
        return (this.f_96544_ - H) / 2;
    }

    // Does not pause the game.
    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void draw(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.m_280273_(g); // darkened background behind the panel

        int x = left();
        int y = top();
        g.m_280509_(x, y, x + W, y + H, 0xF010151C);
        frame(g, x, y, W, H, 0xFF19D3B0);

        RegionScreen.text(g, this.f_96547_, Tr.t("edge.title"), x + 10, y + 9, 0xFF19D3B0, 1f);

        // The destination server name follows the lead-in text on the same line.
        String beyond = Tr.t("edge.beyond") + " ";
        RegionScreen.text(g, this.f_96547_, beyond, x + 10, y + 28, 0xFFE6EAF2, 1f);
        // The name starts at the measured width of the lead-in, trailing space included, so the
        // two pieces read as one line.
        RegionScreen.text(g, this.f_96547_, prompt.server() + ".", x + 10 + this.f_96547_.m_92895_(beyond), y + 28, 0xFFB58CFF, 1f);

        RegionScreen.text(g, this.f_96547_, Tr.t("edge.arrive_in", worldName(prompt.world())), x + 10, y + 44, 0xFF9AA3B5, 0.85f);
        RegionScreen.text(g, this.f_96547_, Tr.t("edge.arrive_at", Math.round(prompt.x()), Math.round(prompt.z())), x + 10, y + 54, 0xFF9AA3B5, 0.85f);

        // Bottom-anchored: y + 112 - 16 - 12 = y + 84, leaving 12 px below the buttons.
        int btnY = y + H - BTN_H - 12;
        button(g, x + 10, btnY, Tr.t("travel"), 0xFF19D3B0, mouseX, mouseY);
        button(g, x + 10 + BTN_W + 8, btnY, Tr.t("stay"), 0xFF9AA3B5, mouseX, mouseY);

        // The hint is drawn at scale 0.7, so its measured width is scaled the same way to
        // right-align it 10 px from the panel edge.
        RegionScreen.text(g, this.f_96547_, Tr.t("esc_stay"), x + W - 10 - (int) (this.f_96547_.m_92895_(Tr.t("esc_stay")) * .7f),
                y + H - 18, 0xFF9AA3B5, 0.7f);

        super.draw(g, mouseX, mouseY, partial);
    }

    /** Display name for a dimension id; unknown ids are shown as they are. */
    private static String worldName(String id) {
        return switch (id) {
            case "minecraft:overworld" -> Tr.t("edge.its_overworld");
            case "minecraft:the_nether" -> Tr.t("edge.its_nether");
            case "minecraft:the_end" -> Tr.t("edge.its_end");
            default -> id;
        };
    }

    private void button(GuiGraphics g, int x, int y, String label, int colour, int mx, int my) {
        boolean hover = mx >= x && mx < x + BTN_W && my >= y && my < y + BTN_H;
        // On hover the fill keeps the button colour's RGB with alpha 0x33.
        g.m_280509_(x, y, x + BTN_W, y + BTN_H, hover ? (colour & 0x00FFFFFF) | 0x33000000 : 0xFF0C0E12);
        frame(g, x, y, BTN_W, BTN_H, colour);
        RegionScreen.text(g, this.f_96547_, label, x + (BTN_W - this.f_96547_.m_92895_(label)) / 2, y + 4, colour, 1f);
    }

    /**
     * Four 1-px strips that lie inside the w-by-h box.
     */
    private static void frame(GuiGraphics g, int x, int y, int w, int h, int colour) {
        g.m_280509_(x, y, x + w, y + 1, colour);
        g.m_280509_(x, y + h - 1, x + w, y + h, colour);
        g.m_280509_(x, y, x + 1, y + h, colour);
        g.m_280509_(x + w - 1, y, x + w, y + h, colour);
    }

    @Override
    protected boolean onClick(double mx, double my, int button) {
        // Must match the button positions in draw: the first button is at left + 10, on the row 28
        // px above the panel bottom.
        int x = left() + 10;
        int y = top() + H - BTN_H - 12;
        if (my >= y && my < y + BTN_H) {
            if (mx >= x && mx < x + BTN_W) {
                answer(true);
                return true;
            }
            // The stay button starts after the first button's width plus the 8 px gap.
            if (mx >= x + BTN_W + 8 && mx < x + BTN_W * 2 + 8) {
                answer(false);
                return true;
            }
        }
        // Clicks outside both buttons go to HoloScreen's default handling.
        return super.onClick(mx, my, button);
    }

    private void answer(boolean travel) {
        if (!answered) {
            answered = true;
            RegionNetwork.CHANNEL.sendToServer(new EdgeAnswerPacket(prompt.token(), travel));
        }
        // Closes even when already answered; m_7379_ then finds answered set and sends nothing.
        m_7379_();
    }

    // Closing without an answer (Esc included) counts as staying.
    @Override
    public void m_7379_() {
        // Reached directly by Esc or indirectly from answer; the flag keeps it to one packet
        // either way.
        if (!answered) {
            answered = true;
            RegionNetwork.CHANNEL.sendToServer(new EdgeAnswerPacket(prompt.token(), false));
        }
        super.m_7379_();
    }
}
