/*
 * A screen for previewing and editing how an owned plot's marker looks. The constructor reads the
 * plot's summary from the client's own list, or else from the general list, and falls back to the
 * default look and the plot id. Each frame, draw rebuilds the clickable hit boxes from chips,
 * swatches and steppers, and onClick tests presses against the boxes from the last frame. Edits
 * only replace the local look. Save sends the look's line to the server and returns to the screen
 * that opened this one, while cancel returns without sending. A press inside the preview pane
 * starts a drag that turns the model until the button is released.
 */
package com.tortavik.bsp_region_guard.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.tortavik.bsp_region_guard.claim.PlotLook;
import com.tortavik.bsp_region_guard.network.RegionActionPacket;
import com.tortavik.bsp_region_guard.network.RegionListPacket;
import com.tortavik.bsp_region_guard.network.RegionNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Preview and edit the way an owned plot's marker looks (colour, size, marker, height).  The
 * turntable draws the marker with {@link PlotMarkers#draw}.  Edits travel as one line through
 * {@link RegionActionPacket}{@code ("set-data", id, "look", line)}.
 */
public final class PlotLookScreen extends HoloScreen {

    /**
     * W and H give the panel size. The PV_ values place the preview pane relative to the panel's
     * top-left corner, and RX is the x offset of the controls column.
     */
    private static final int W = 372, H = 214;
    private static final int PV_X = 10, PV_Y = 24, PV_W = 200, PV_H = 150;
    private static final int RX = 220;
    /**
     * Colours are ARGB with full alpha.
     */
    private static final int TQ = 0xFF19D3B0;
    private static final int GOLD = 0xFFFFD23A;
    private static final int BAD = 0xFFFF6B5C;
    private static final int TEXT = 0xFFE6EAF2;
    private static final int MUTED = 0xFF9AA3B5;

    private final String id;
    private final Screen back;
    private final String name, price;
    private final int plotHeight;

    /**
     * Every edit replaces this through the look's with methods, and it reaches the server only in
     * save.
     */
    private PlotLook look;
    /**
     * This is the turntable angle. The turn chips change it by 0.4 and dragging by 0.01 per unit
     * of dx, and it is passed negated to the markers.
     */
    private float turn = -0.6F;
    /**
     * This is true only between a press inside the preview pane and the next release.
     */
    private boolean dragging;
    private @Nullable EditBox hex;
    /**
     * These hit boxes are cleared and refilled on every draw, so clicks match what was drawn last.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * The wrapped hint lines are computed on the first draw and then reused.
     */
    private @Nullable List<FormattedCharSequence> hint;

    /**
     * A rectangle that holds its left and top edges but not its right and bottom edges, tested in
     * onClick.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {}

    public PlotLookScreen(String id, Screen back) {
        super(Component.m_237113_(Tr.t("look.title", id)), W, H);
        this.id = id;
        this.back = back;
        // The own list is preferred when present.
        RegionListPacket list = RegionClient.ownList() != null ? RegionClient.ownList() : RegionClient.list();
        RegionListPacket.Summary s = list == null ? null : list.find(id);
        // When no summary is found, the screen edits the default look under the plot id as its
        // name.
        this.look = s != null && s.look() != null ? s.look() : PlotLook.DEFAULT;
        this.name = s == null ? id : s.name();
        // Plots without a price of their own show an example price instead.
        this.price = s != null && !s.price().isEmpty() ? s.price() : Tr.t("look.price_example");
        // Height of the plot, used to cap the marker's raise; 32 when it is unknown.
        this.plotHeight = s != null && s.bounds() != null ? s.bounds().sizeY() : 32;
    }

    /**
     * This centres the panel, so a width of 500 gives (500 - 372) / 2 = 64.
     */
    private int left() { return (this.f_96543_ - W) / 2; }
    private int top() { return (this.f_96544_ - H) / 2; }

    @Override public boolean m_7043_() { return false; }

    @Override
    protected void layout() {
        this.hex = new EditBox(this.f_96547_, left() + RX, top() + 92, 62, 12,
                Component.m_237113_(Tr.t("look.colour")));
        this.hex.m_94199_(7);
        this.hex.m_94144_(this.look.hex());
        // Only text that parses as a colour changes the look, so half-typed or invalid text keeps
        // the last valid colour.
        this.hex.m_94151_(v -> {
            Integer c = PlotLook.parseColour(v);
            if (c != null) this.look = this.look.withColour(c);
        });
        this.m_142416_(this.hex);
    }

    @Override
    protected void draw(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.m_280273_(g);
        // Boxes from the previous frame are dropped, so buttons that are no longer drawn cannot be
        // clicked.
        this.hits.clear();
        int x = left(), y = top();
        g.m_280509_(x, y, x + W, y + H, 0xF010151C);
        frame(g, x, y, W, H, TQ);
        RegionScreen.text(g, this.f_96547_, this.f_96547_.m_92834_(Tr.t("look.title", id), W - 20),
                x + 10, y + 9, TQ, 1F);

        // --- preview pane: the plot from above, drawn with the real markers -----------------
        int px = x + PV_X, py = y + PV_Y;
        g.m_280509_(px, py, px + PV_W, py + PV_H, 0xFF0C0E12);
        frame(g, px, py, PV_W, PV_H, 0xFF2A2F3A);
        // The preview is clipped to the pane's interior, one pixel inside its border, until the
        // call below ends the clip.
        scissor(g, px + 1, py + 1, px + PV_W - 1, py + PV_H - 1);
        // The model's origin is the pane's horizontal centre, 30 pixels above its bottom edge.
        preview(g, px + PV_W / 2F, py + PV_H - 30F);
        g.m_280618_();
        chip(g, px, py + PV_H + 5, 40, 12, Tr.t("look.turn_left"), false, MUTED, () -> turn -= 0.4F);
        chip(g, px + 43, py + PV_H + 5, 40, 12, Tr.t("look.turn_right"), false, MUTED, () -> turn += 0.4F);
        RegionScreen.text(g, this.f_96547_, Tr.t("look.drag_to_turn"), px + 88, py + PV_H + 8, MUTED, 0.6F);

        // --- controls ------------------------------------------------------------------------
        int rx = x + RX, ry = y + 24;
        RegionScreen.text(g, this.f_96547_, Tr.t("look.marker"), rx, ry, MUTED, 0.75F);
        int cx = rx, row = ry + 9;
        for (String m : PlotLook.MARKERS) {
            String label = Tr.t("look_marker." + m);
            int cw = (int) (this.f_96547_.m_92895_(label) * 0.75F) + 8;
            // A chip that would pass 8 pixels short of the panel's right edge starts a new row 14
            // pixels lower.
            if (cx + cw > x + W - 8) { cx = rx; row += 14; }
            // The chip width is the label width at 0.75 scale plus 8 pixels of padding.
            chip(g, cx, row, cw, 12, label, look.marker().equals(m), TQ, () -> look = look.withMarker(m));
            cx += cw + 3;
        }

        ry = row + 18;
        RegionScreen.text(g, this.f_96547_, Tr.t("look.colour"), rx, ry, MUTED, 0.75F);
        int sx = rx;
        for (int c : PlotLook.COLOURS) {
            // Only the RGB bits are compared, so a look colour with any alpha still marks its
            // swatch.
            boolean on = (look.colour() & 0xFFFFFF) == c;
            g.m_280509_(sx, ry + 9, sx + 12, ry + 21, 0xFF000000 | c);
            frame(g, sx - 1, ry + 8, 14, 14, on ? 0xFFFFFFFF : 0xFF2A2F3A);
            // A swatch click also rewrites the hex box so the text matches the chosen colour.
            hits.add(new Hit(sx, ry + 9, 12, 12, () -> { look = look.withColour(c);
                if (hex != null) hex.m_94144_(look.hex()); }));
            sx += 15;
        }
        // The hex box is moved every frame because the colour row shifts down when the marker
        // chips wrap.
        if (hex != null) { hex.m_252865_(rx); hex.m_253211_(ry + 26); }
        // This box, beside the hex box, shows the current full colour.
        g.m_280509_(rx + 66, ry + 26, rx + 78, ry + 38, 0xFF000000 | look.colour());

        ry += 46;
        // Size and name size step by 0.25, and any lower or upper limit is left to withSize and
        // withText.
        ry = stepper(g, rx, ry, Tr.t("look.size"),
                String.format(Locale.ROOT, "%.2fx", look.size()),
                () -> look = look.withSize(look.size() - 0.25F),
                () -> look = look.withSize(look.size() + 0.25F));
        ry = stepper(g, rx, ry, Tr.t("look.name_size"),
                String.format(Locale.ROOT, "%.2fx", look.text()),
                () -> look = look.withText(look.text() - 0.25F),
                () -> look = look.withText(look.text() + 0.25F));
        // Raising stops below the plot's top, and never goes past 64 blocks.
        int maxHeight = Math.max(0, Math.min(PlotLook.MAX_HEIGHT, plotHeight - 1));
        // Only raising is capped here. With plotHeight 10 the cap is 9, and with plotHeight 0 it
        // is max(0, -1) = 0. Lowering relies on withHeight.
        ry = stepper(g, rx, ry, Tr.t("look.height"),
                look.height() == 1 ? Tr.t("look.block") : Tr.t("look.blocks", look.height()),
                () -> look = look.withHeight(look.height() - 1),
                () -> look = look.withHeight(Math.min(maxHeight, look.height() + 1)));

        int hy = ry + 2;
        // The wrap width is divided by 0.6 because the lines are drawn at 0.6 scale, so W - 8 - RX
        // = 144 pixels becomes 240.
        if (hint == null)
            hint = this.f_96547_.m_92923_(Component.m_237113_(Tr.t("look.shows_while_for_sale")),
                    (int) ((x + W - 8 - rx) / 0.6F));
        for (FormattedCharSequence line : hint) {
            // Each line is scaled to 0.6 in its own pushed pose, and the lines are spaced 6 pixels
            // apart.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(rx, hy, 0);
            g.m_280168_().m_85841_(0.6F, 0.6F, 1F);
            g.m_280649_(this.f_96547_, line, 0, 0, MUTED, false);
            g.m_280168_().m_85849_();
            hy += 6;
        }

        // --- actions ---------------------------------------------------------------------------
        chip(g, x + W - 128, y + H - 22, 56, 14, Tr.t("cancel"), false, MUTED, this::m_7379_);
        chip(g, x + W - 66, y + H - 22, 56, 14, Tr.t("look.save"), true, TQ, this::save);

        super.draw(g, mouseX, mouseY, partial);
    }

    private int stepper(GuiGraphics g, int x, int y, String label, String value, Runnable down, Runnable up) {
        RegionScreen.text(g, this.f_96547_, label, x, y + 3, MUTED, 0.75F);
        chip(g, x + 62, y, 12, 12, "-", false, TEXT, down);
        RegionScreen.text(g, this.f_96547_, value, x + 78, y + 3, TEXT, 0.75F);
        chip(g, x + 122, y, 12, 12, "+", false, TEXT, up);
        // The stepper returns the y of the next row, 16 pixels lower.
        return y + 16;
    }

    /**
     * Draw the plot from above, tilted, with a checkered ground and the same
     * {@link PlotMarkers#draw markers} the world uses.
     */
    private void preview(GuiGraphics g, float cx, float cy) {
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(cx, cy, 150);
        // The model shrinks as the marker grows. Size 1 at height 0 gives 150 / 11.5, about 13
        // pixels per block, while size 2 at height 10 gives 150 / 22, about 6.8, because height
        // counts at most 6. The negative y scale turns world up into screen up.
        float k = 150F / (7F + 4.5F * look.size() + Math.min(look.height(), 6));
        pose.m_85841_(k, -k, k);
        pose.m_252781_(Axis.f_252529_.m_252977_(22F));
        pose.m_252781_(Axis.f_252436_.m_252961_(turn));
        MultiBufferSource.BufferSource buffers = g.m_280091_();
        Matrix4f m = pose.m_85850_().m_252922_();

        // Checkered ground, a little darker outside the plot's 10x10 square.
        VertexConsumer fill = buffers.m_6299_(RenderType.m_269166_());
        // The 12 by 12 unit tiles run from -6 to 5. The inner 10 by 10 tiles get base 0.62 and the
        // border tiles 0.50, plus 0 to 0.12 from (i*7 + j*13) & 3; for example i=0, j=1 gives 13 &
        // 3 = 1, so 0.66.
        for (int i = -6; i < 6; i++) {
            for (int j = -6; j < 6; j++) {
                boolean inside = i >= -5 && i < 5 && j >= -5 && j < 5;
                float shade = (((i * 7 + j * 13) & 3) * 0.04F) + (inside ? 0.62F : 0.50F);
                fill.m_252986_(m, i, 0F, j).m_85950_(0.33F * shade, 0.62F * shade, 0.24F * shade, 1F).m_5752_();
                fill.m_252986_(m, i + 1, 0F, j).m_85950_(0.33F * shade, 0.62F * shade, 0.24F * shade, 1F).m_5752_();
                fill.m_252986_(m, i + 1, 0F, j + 1).m_85950_(0.33F * shade, 0.62F * shade, 0.24F * shade, 1F).m_5752_();
                fill.m_252986_(m, i, 0F, j + 1).m_85950_(0.33F * shade, 0.62F * shade, 0.24F * shade, 1F).m_5752_();
            }
        }

        // The look colour is split into red, green and blue fractions from 0 to 1 for the line
        // vertices.
        float r = ((look.colour() >> 16) & 255) / 255F, gr = ((look.colour() >> 8) & 255) / 255F, b = (look.colour() & 255) / 255F;
        // The plot's own outline in the chosen colour, at most 10 blocks tall.
        float top = Math.min(10, plotHeight);
        VertexConsumer lines = buffers.m_6299_(GuiRenderTypes.LINES);
        // These are the corners of the plot's 10 by 10 square around the origin.
        float[][] c = {{-5F, -5F}, {5F, -5F}, {5F, 5F}, {-5F, 5F}};
        for (int i = 0; i < 4; i++) {
            float[] p = c[i], q = c[(i + 1) % 4];
            // Each edge draws a full-alpha base raised 0.02 above the ground quads, then a fainter
            // top edge and a vertical post at the corner.
            PlotMarkers.line(lines, pose.m_85850_(), p[0], 0.02F, p[1], q[0], 0.02F, q[1], r, gr, b, 1F);
            PlotMarkers.line(lines, pose.m_85850_(), p[0], top, p[1], q[0], top, q[1], r, gr, b, 0.45F);
            PlotMarkers.line(lines, pose.m_85850_(), p[0], 0F, p[1], p[0], top, p[1], r, gr, b, 0.45F);
        }

        // The marker itself, raised by the chosen height but kept below the outline's top.
        float foot = Math.min(look.height(), top - 1F);
        // The marker's foot lies between 0 and one block below the outline top. With top 10 and
        // height 12 it is 9, and with plotHeight 0 the foot min(h, -1) is raised back to 0.
        PlotMarkers.draw(pose, buffers, this.f_96547_, look, name, price,
                Math.max(0F, foot), -turn, Util.m_137550_(), GuiRenderTypes.LINES);
        // Both buffers are flushed here so the batched preview draws while the pane's clip is
        // still active.
        buffers.m_109912_(RenderType.m_269166_());
        buffers.m_109912_(GuiRenderTypes.LINES);
        g.m_280262_();
        pose.m_85849_();
    }

    private void chip(GuiGraphics g, int x, int y, int w, int h, String label, boolean on, int colour,
                      @Nullable Runnable action) {
        // A selected chip is filled with its colour at low alpha, and other chips with the dark
        // pane colour.
        g.m_280509_(x, y, x + w, y + h, on ? (colour & 0xFFFFFF) | 0x22000000 : 0xFF0C0E12);
        frame(g, x, y, w, h, on ? colour : 0xFF2A2F3A);
        // The label is centred using its width at 0.75 scale.
        RegionScreen.text(g, this.f_96547_, label, x + (w - (int) (this.f_96547_.m_92895_(label) * 0.75F)) / 2,
                y + (h - 6) / 2, on ? colour : MUTED, 0.75F);
        // A chip with a null action is drawn but cannot be clicked.
        if (action != null) hits.add(new Hit(x, y, w, h, action));
    }

    private static void frame(GuiGraphics g, int x, int y, int w, int h, int colour) {
        g.m_280509_(x, y, x + w, y + 1, colour);
        g.m_280509_(x, y + h - 1, x + w, y + h, colour);
        g.m_280509_(x, y, x + 1, y + h, colour);
        g.m_280509_(x + w - 1, y, x + w, y + h, colour);
    }

    @Override
    protected boolean onClick(double mx, double my, int button) {
        // The first matching box in draw order wins, and it runs its action.
        for (Hit h : List.copyOf(hits)) {
            if (mx >= h.x && mx < h.x + h.w && my >= h.y && my < h.y + h.h) {
                h.action.run();
                return true;
            }
        }
        int px = left() + PV_X, py = top() + PV_Y;
        // A press inside the pane that hits no box starts a drag. The turn chips sit below the
        // pane, so they never start one.
        if (mx >= px && mx < px + PV_W && my >= py && my < py + PV_H) {
            dragging = true;
            return true;
        }
        return super.onClick(mx, my, button);
    }

    @Override
    protected boolean onRelease(double mx, double my, int button) {
        // A release anywhere ends the drag, even outside the pane.
        dragging = false;
        return super.onRelease(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (dragging) {
            // Horizontal movement turns the model by 0.01 per unit of dx.
            turn += (float) dx * 0.01F;
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    private void save() {
        // The whole look travels as one line, after which the screen closes.
        RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("set-data", id, "look", look.line()));
        m_7379_();
    }

    @Override
    public void m_7379_() {
        // Closing always returns to the screen that opened this one rather than leaving the client
        // with no screen.
        if (f_96541_ != null) f_96541_.m_91152_(back);
    }
}
