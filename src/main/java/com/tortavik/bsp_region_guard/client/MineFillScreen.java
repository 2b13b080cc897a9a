/*
 * Edits the fill table of one region's mine as rows of a block plus a percentage share, kept in
 * tenths of a percent so that 1000 means 100%. The constructor shows any cached detail for the
 * region at once and asks the server for fresh details, which onDetail applies only until the user
 * edits. Each draw rebuilds the click targets in hits and rebinds a fixed pool of nine edit boxes
 * to the visible rows through boundTo. onClick runs the first target under the cursor or adds the
 * block picked in the browser. save checks problem, gives the rest filler 1000 minus the other
 * shares, sends a "mine-fill" action and returns to the previous screen.
 */
package com.tortavik.bsp_region_guard.client;

import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.mine.MineData;
import com.tortavik.bsp_region_guard.network.RegionActionPacket;
import com.tortavik.bsp_region_guard.network.RegionDetailPacket;
import com.tortavik.bsp_region_guard.network.RegionNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Editor for a mine's fill table: which blocks the mine is filled with and in
 * which percentage shares. Shares are kept in tenths of a percent; one row may
 * be the rest filler, which takes whatever share the other rows leave.
 */
public final class MineFillScreen extends HoloScreen {
    /**
     * Panel width; the panel height 236 is written out in the constructor, top and draw, so those
     * places must change together.
     */
    private static final int W = 420;
    private static final int LIST_X = 10, LIST_W = 176, LIST_Y = 38;
    private static final int ROW = 15, ROWS = 9;
    /**
     * Browser grid origin relative to the panel corner and its size in columns and rows, passed to
     * place both in layout and on every frame.
     */
    private static final int BROWSE_X = 194, BROWSE_Y = 26, BROWSE_COLS = 12, BROWSE_ROWS = 8;

    private static final int TQ = 0xFF19D3B0, GOLD = 0xFFFFD23A, BAD = 0xFFFF6B5C;
    private static final int TEXT = 0xFFE6EAF2, MUTED = 0xFF9AA3B5;

    /**
     * One table entry: block and icon never change, while text is the share as typed and may not
     * parse, which problem reports.
     */
    private static final class Row {
        final ResourceLocation block;
        final ItemStack icon;
        String text;
        Row(ResourceLocation block, String text) {
            this.block = block;
            this.icon = BlockBrowser.iconOf(block);
            this.text = text;
        }
    }

    private final String id;
    private final Screen back;
    private final java.util.List<Row> rows = new ArrayList<>();
    /**
     * Block of the row acting as rest filler, or null; load and remove keep it pointing at an
     * existing row.
     */
    @Nullable private ResourceLocation rest;
    /**
     * Set by any user change; once true, onDetail stops replacing rows, so server updates never
     * overwrite unsaved edits.
     */
    private boolean edited;
    private String size = "";
    private String status = "";
    /**
     * Index of the first visible row; drawList clamps it to 0..rows.size()-ROWS on each frame.
     */
    private int scroll;

    /**
     * Click targets, rebuilt from scratch during each draw, so onClick acts on exactly what was
     * last drawn.
     */
    private final java.util.List<Hit> hits = new ArrayList<>();
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * A fixed pool of ROWS edit boxes, reused for whichever rows are scrolled into view.
     */
    private final EditBox[] boxes = new EditBox[ROWS];
    /**
     * For each box slot, the row index it mirrors, or -1; -1 makes drawList refill the box and
     * makes the box's responder ignore changes.
     */
    private final int[] boundTo = new int[ROWS];
    private EditBox search;
    private BlockBrowser browser;

    public MineFillScreen(String id, Screen back) {
        super(Component.m_237113_(Tr.t("fill.title", id)), W, 236);
        this.id = id;
        this.back = back;

        // The reply to the select action arrives later through onDetail.
        RegionDetailPacket detail = RegionClient.detail();
        if (detail != null && detail.id().equals(id)) {
            load(detail);
        }
        // Ask the server for fresh details of this region.
        RegionNetwork.CHANNEL.sendToServer(RegionActionPacket.of("select", id));
    }

    /**
     * Receives each detail update; it is ignored for other regions and after the user has edited.
     */
    void onDetail(RegionDetailPacket detail) {
        if (!edited && detail.id().equals(id)) load(detail);
    }

    /**
     * Replaces all rows from a detail packet and scales the shares to 1000, so a freshly loaded
     * table always totals 100%.
     */
    private void load(RegionDetailPacket detail) {
        rows.clear();
        List<ResourceLocation> blocks = new ArrayList<>();
        List<Integer> thousandths = new ArrayList<>();
        // The table is "block=share" parts joined by ';'. Parts with no '=', an unparsable block
        // or a non-integer share are skipped, and negative shares become 0; lastIndexOf keeps
        // everything before the last '=' as the block.
        for (String part : detail.data().getOrDefault("fill", "").split(";")) {
            int eq = part.lastIndexOf('=');
            ResourceLocation block = eq < 0 ? null : ResourceLocation.m_135820_(part.substring(0, eq));
            if (block == null) continue;
            try {
                thousandths.add(Math.max(0, Integer.parseInt(part.substring(eq + 1))));
                blocks.add(block);
            } catch (NumberFormatException ignored) {}
        }
        // Scale the shares to sum to 1000, giving any rounding remainder to the biggest one.
        int total = thousandths.stream().mapToInt(Integer::intValue).sum();
        int[] shares = new int[thousandths.size()];
        int sum = 0, biggest = 0;
        for (int i = 0; i < shares.length; i++) {
            // Shares that already sum to 1000 are kept. Otherwise each is scaled: three shares of
            // 300 (total 900) become 333 each, summing to 999, and the first one gets the extra 1
            // to read 334. Math.max(1, total) avoids dividing by zero; if all shares are 0, the
            // first row gets all 1000.
            shares[i] = total == MineData.WHOLE ? thousandths.get(i)
                : (int) Math.round(thousandths.get(i) * 1000.0 / Math.max(1, total));
            sum += shares[i];
            // Strict greater-than keeps the earliest row when several rows tie for biggest.
            if (shares[i] > shares[biggest]) biggest = i;
        }
        if (shares.length > 0 && sum != MineData.WHOLE) shares[biggest] += MineData.WHOLE - sum;
        for (int i = 0; i < shares.length; i++) rows.add(new Row(blocks.get(i), percent(shares[i])));
        String filler = detail.data().getOrDefault("mineFiller", "");
        rest = filler.isEmpty() ? null : ResourceLocation.m_135820_(filler);
        // A filler that names no row in the table is dropped.
        if (rest != null && rows.stream().noneMatch(r -> r.block.equals(rest))) rest = null;

        Cuboid b = detail.bounds();
        size = b == null ? "" : Tr.t("fill.size", b.sizeX(), b.sizeY(), b.sizeZ(),
            String.format(Locale.ROOT, "%,d", b.volume()));
        // The rows were replaced, so every box must be refilled from the new row texts on the next
        // draw.
        Arrays.fill(boundTo, -1);
    }

    /**
     * 250 gives "25"; 334 gives "33.4".
     */
    private static String percent(int tenths) {
        return tenths % 10 == 0 ? String.valueOf(tenths / 10) : String.format(Locale.ROOT, "%.1f", tenths / 10.0);
    }

    /** Percentage text -> thousandths, or {@code -1} when it is not a share. */
    static int tenths(String s) {
        try {
            // A comma is accepted as the decimal point, so "12,5" gives 125; blank or non-numeric
            // text gives -1.
            double v = Double.parseDouble(s.trim().replace(',', '.'));
            // Rounding to the nearest tenth turns "0.04" into 0, which problem then reports as a
            // zero share.
            return v < 0 || Double.isNaN(v) ? -1 : (int) Math.round(v * 10);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Sum of the non-filler rows, or -1 if any row is not a number. */
    private int others() {
        int sum = 0;
        for (Row r : rows) {
            // The rest row's text is ignored, since its share is derived.
            if (r.block.equals(rest)) continue;
            int t = tenths(r.text);
            if (t < 0) return -1;
            sum += t;
        }
        return sum;
    }

    /** Why the table cannot be saved, or {@code null}. */
    @Nullable
    private String problem() {
        if (rows.isEmpty()) return Tr.t("fill.add_hint");
        int others = others();
        if (others < 0) return Tr.t("fill.bad_number");
        // Zero shares are rejected only on rows that are not the filler.
        for (Row r : rows) if (!r.block.equals(rest) && tenths(r.text) == 0) return Tr.t("fill.zero");
        // With a filler, the other rows must leave it at least one tenth: others at 999 leaves the
        // filler 1, while 1000 is rejected.
        if (rest != null) {
            return others >= MineData.WHOLE ? Tr.t("fill.rest_empty") : null;
        }
        // Without a filler, the shares must sum to exactly 1000: 950 reports 5% left, and 1010
        // reports 1% too much.
        if (others < MineData.WHOLE) return Tr.t("fill.left", percent(MineData.WHOLE - others) + "%");
        return others > MineData.WHOLE ? Tr.t("fill.too_much", percent(others - MineData.WHOLE) + "%") : null;
    }

    /**
     * Nothing is sent while problem reports anything, which matches the save chip getting no
     * action in that case.
     */
    private void save() {
        if (problem() != null) return;
        int others = others();
        // The rest filler is stored with whatever share the other rows leave.
        StringBuilder table = new StringBuilder();
        for (Row r : rows) {
            // For example, others at 700 stores the filler as 300; rows keep their list order.
            int t = r.block.equals(rest) ? MineData.WHOLE - others : tenths(r.text);
            table.append(table.length() == 0 ? "" : ";").append(r.block).append('=').append(t);
        }
        // The filler block, or an empty string when there is none, is sent alongside the table
        // text.
        RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("mine-fill", id,
            rest == null ? "" : rest.toString(), table.toString()));
        // m_7379_ switches back to the screen given to the constructor.
        m_7379_();
    }

    /**
     * Centres the panel horizontally in f_96543_; top does the same vertically with the 236
     * height.
     */
    private int left() {
        return (this.f_96543_ - W) / 2;
    }

    private int top() {
        return (this.f_96544_ - 236) / 2;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Creates the nine share boxes, hidden and unbound, and the search box that feeds the block
     * browser; drawList binds rows to boxes later.
     */
    @Override
    protected void layout() {
        for (int i = 0; i < ROWS; i++) {
            final int slot = i;
            EditBox box = new EditBox(this.f_96547_, 0, 0, 30, 11, Component.m_237113_(Tr.t("fill.percent")));
            box.m_94199_(6);
            // drawList sets a box's text only while its slot is unbound, so those writes are
            // ignored here and never set edited.
            box.m_94151_(v -> {
                int r = boundTo[slot];
                if (r >= 0 && r < rows.size()) {
                    rows.get(r).text = v;
                    edited = true;
                }
            });
            box.f_93624_ = false;
            boxes[i] = this.m_142416_(box);
        }
        Arrays.fill(boundTo, -1);

        search = new EditBox(this.f_96547_, 0, 0, 98, 10, Component.m_237113_(Tr.t("search_blocks")));
        search.m_94182_(false);
        search.m_94202_(TEXT);
        search.m_257771_(BlockBrowser.hint());
        this.m_142416_(search);
        browser = new BlockBrowser(this.f_96547_, search);
        browser.place(left() + BROWSE_X, top() + BROWSE_Y, BROWSE_COLS, BROWSE_ROWS);
        browser.load();
    }

    @Override
    protected void draw(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.m_280273_(g);
        // Clearing here keeps hits in step with the current frame; chip and the browser's sink add
        // targets as they draw.
        hits.clear();
        int x = left(), y = top();
        g.m_280509_(x, y, x + W, y + 236, 0xF010151C);
        BlockBrowser.frame(g, x, y, W, 236, TQ);

        RegionScreen.text(g, f_96547_, f_96547_.m_92834_(Tr.t("fill.title", id), 209), x + 10, y + 8, TQ, 0.85f);
        RegionScreen.text(g, f_96547_, size, x + 10, y + 19, MUTED, 0.6f);

        drawList(g, x, y);

        // The grid is placed again on every frame so that it follows the panel when the screen
        // size changes.
        browser.place(x + BROWSE_X, y + BROWSE_Y, BROWSE_COLS, BROWSE_ROWS);
        browser.draw(g, mouseX, mouseY, b -> rows.stream().anyMatch(r -> r.block.equals(b)),
            new BlockBrowser.HitSink() {
                @Override public void add(int hx, int hy, int w, int h, Runnable action) {
                    hits.add(new Hit(hx, hy, w, h, action));
                }
                @Override public void chip(GuiGraphics gg, int cx, int cy, int w, int h, String label, Runnable action) {
                    MineFillScreen.this.chip(gg, cx, cy, w, h, label, false, MUTED, action);
                }
            });

        // A null problem both highlights the save chip and gives it an action; otherwise the chip
        // is drawn with no click target.
        String problem = problem();
        chip(g, x + W - 128, y + 236 - 20, 56, 14, Tr.t("cancel"), false, MUTED, this::m_7379_);
        chip(g, x + W - 66, y + 236 - 20, 56, 14, Tr.t("fill.save"), problem == null, TQ,
            problem == null ? this::save : null);

        if (!status.isEmpty()) {
            RegionScreen.text(g, f_96547_, f_96547_.m_92834_(status, 466), x + 10, y + 236 - 15,
                GOLD, 0.6f);
        }

        super.draw(g, mouseX, mouseY, partial);
    }

    private void drawList(GuiGraphics g, int x, int y) {
        int lx = x + LIST_X, ly = y + LIST_Y;
        RegionScreen.text(g, f_96547_, Tr.t("fill.block"), lx + 16, y + LIST_Y - 8, MUTED, 0.5f);
        RegionScreen.text(g, f_96547_, "%", lx + 116 - 4, y + LIST_Y - 8, MUTED, 0.5f);
        RegionScreen.text(g, f_96547_, Tr.t("fill.rest"), lx + 145, y + LIST_Y - 8, MUTED, 0.5f);

        g.m_280509_(lx, ly - 1, lx + LIST_W, ly + ROWS * ROW, 0xFF0C0E12);
        // Clamped after rows may have been added or removed; for example, 12 rows allow scroll
        // values 0 to 3.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - ROWS)));

        // Sum of the typed shares; the rest row shows what is left of 100%.
        int others = others();
        for (int i = 0; i < ROWS; i++) {
            int index = scroll + i;
            int ry = ly + i * ROW;
            EditBox box = boxes[i];
            // Slots past the last row are hidden and unbound, so a leftover box cannot write into
            // any row.
            if (index >= rows.size()) {
                box.f_93624_ = false;
                boundTo[i] = -1;
                continue;
            }
            Row r = rows.get(index);
            boolean isRest = r.block.equals(rest);

            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(lx + 1, ry + 1, 0);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1);
            g.m_280480_(r.icon, 0, 0);
            g.m_280168_().m_85849_();
            String name = r.icon.m_41619_() ? r.block.toString() : r.icon.m_41786_().getString();
            RegionScreen.text(g, f_96547_, f_96547_.m_92834_(name, LIST_W - 40), lx + 16, ry + 4, TEXT, 0.6f);

            // A box is refilled only when it is rebound to another row, so the user's typing is
            // not overwritten each frame. The rest row is refilled every frame because its value
            // follows the other rows. Unbinding first keeps the responder from copying the new
            // text back into the row.
            if (boundTo[i] != index || isRest) {
                boundTo[i] = -1;
                // The rest row shows 1000 minus the others, never below 0, or "?" while any share
                // is unreadable; others at 640 shows "36".
                box.m_94144_(isRest ? (others < 0 ? "?" : percent(Math.max(0, MineData.WHOLE - others))) : r.text);
                boundTo[i] = index;
            }
            // The rest box is read-only and drawn in its own colour; unreadable shares are drawn
            // in the error colour.
            box.m_94186_(!isRest);
            box.m_94202_(isRest ? GOLD : tenths(r.text) < 0 ? BAD : TEXT);
            box.m_252865_(lx + 100);
            box.m_253211_(ry + 1);
            box.f_93624_ = true;

            RegionScreen.text(g, f_96547_, "%", lx + 132, ry + 4, MUTED, 0.6f);

            // Toggles this row as filler; picking another row replaces the previous filler, since
            // rest holds a single block.
            chip(g, lx + 140, ry + 1, 24, 11, Tr.t("fill.rest"), isRest, GOLD, () -> {
                rest = isRest ? null : r.block;
                edited = true;
                Arrays.fill(boundTo, -1);
            });
            // The action captures the row itself, so it removes the right row even if indices
            // shift before the click.
            chip(g, lx + 166, ry + 1, 10, 11, "x", false, BAD, () -> remove(r));
        }
        if (rows.size() > ROWS) {
            RegionScreen.text(g, f_96547_, Tr.t("fill.more", rows.size() - ROWS),
                lx + 2, ly + ROWS * ROW + 1, MUTED, 0.5f);
        }

        // Running total.
        int ty = y + LIST_Y + ROWS * ROW + 9;
        g.m_280509_(lx, ty - 4, lx + LIST_W, ty - 3, 0xFF2A2F3A);
        String problem = problem();
        // With a filler, the total shows at least 100% because the filler takes the gap: others at
        // 640 shows 100, and 1100 shows 110.
        int total = others < 0 ? -1 : rest != null ? Math.max(others, MineData.WHOLE) : others;
        String label = Tr.t("fill.total") + "  ";
        RegionScreen.text(g, f_96547_, label, lx, ty, MUTED, 0.75f);
        RegionScreen.text(g, f_96547_, total < 0 ? "?" : percent(total) + "%",
            lx + (int) (f_96547_.m_92895_(label) * 0.75f), ty, problem == null ? TQ : BAD, 0.75f);
        String hint = problem != null ? problem : rest != null ? Tr.t("fill.rest_hint") : Tr.t("fill.biggest_hint");
        int hy = ty + 11;
        for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(hint), 293)) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(lx, hy, 0);
            g.m_280168_().m_85841_(0.6f, 0.6f, 1);
            g.m_280649_(f_96547_, line, 0, 0, problem == null ? MUTED : BAD, false);
            g.m_280168_().m_85849_();
            hy += 6;
        }
    }

    /**
     * Unbinding every box makes the rows that moved up refill their boxes from their own texts.
     */
    private void remove(Row r) {
        edited = true;
        rows.remove(r);
        if (r.block.equals(rest)) rest = null;
        Arrays.fill(boundTo, -1);
    }

    /**
     * Adds the picked block as a new row with an empty share, refusing duplicates and any row past
     * the 24th; status tells the user the outcome.
     */
    private void add(ItemStack s) {
        ResourceLocation b = BlockBrowser.blockOf(s);
        if (b == null) return;
        if (rows.stream().anyMatch(r -> r.block.equals(b))) {
            status = Tr.t("fill.already", s.m_41786_().getString());
            return;
        }
        if (rows.size() >= MineData.MAX_ROWS) {
            status = Tr.t("fill.full", MineData.MAX_ROWS);
            return;
        }
        edited = true;
        rows.add(new Row(b, ""));
        // The first block added becomes the rest filler.
        if (rows.size() == 1) rest = b;
        // Scrolls to the end so that the new row is visible; drawList clamps the value.
        scroll = Math.max(0, rows.size() - ROWS);
        Arrays.fill(boundTo, -1);
        status = rest != null && rest.equals(b)
            ? Tr.t("fill.first_is_rest")
            : Tr.t("fill.type_share", s.m_41786_().getString());
    }

    private void chip(GuiGraphics g, int x, int y, int w, int h, String label, boolean on,
                      int colour, @Nullable Runnable action) {
        // An active chip is filled with its own colour at low alpha: the RGB is kept and the alpha
        // is replaced with 0x22.
        g.m_280509_(x, y, x + w, y + h, on ? (colour & 0x00FFFFFF) | 0x22000000 : 0xFF0C0E12);
        BlockBrowser.frame(g, x, y, w, h, on ? colour : 0xFF2A2F3A);
        // Chips 14 or more pixels high get larger text, and the label is centred using the scaled
        // width and an 8-pixel line height.
        float scale = h >= 14 ? 0.75f : 0.5f;
        RegionScreen.text(g, f_96547_, label, x + (w - (int) (f_96547_.m_92895_(label) * scale)) / 2,
            y + (int) ((h - 8 * scale) / 2) + 1, on ? colour : MUTED, scale);
        // Chips without an action are drawn but never become clickable.
        if (action != null) hits.add(new Hit(x, y, w, h, action));
    }

    @Override
    protected boolean onClick(double mx, double my, int button) {
        // Walks a copy of hits; the first target that contains the point runs and consumes the
        // click, so earlier-drawn targets win where they overlap.
        for (Hit h : java.util.List.copyOf(hits)) {
            if (h.contains(mx, my)) {
                h.action().run();
                return true;
            }
        }
        // A click on no chip falls through to the browser grid, which returns the stack under the
        // cursor or null.
        ItemStack s = browser.at(mx, my);
        if (s != null) {
            add(s);
            return true;
        }
        return super.onClick(mx, my, button);
    }

    @Override
    protected boolean onScroll(double mx, double my, double delta) {
        // Inside the row list, each wheel event moves one row against the sign of delta and forces
        // every box to rebind. Elsewhere the browser may take the event before the superclass
        // does.
        int lx = left() + LIST_X, ly = top() + LIST_Y;
        if (mx >= lx && mx < lx + LIST_W && my >= ly && my < ly + ROWS * ROW) {
            scroll -= (int) Math.signum(delta);
            Arrays.fill(boundTo, -1);
            return true;
        }
        return browser.scroll(mx, my, delta) || super.onScroll(mx, my, delta);
    }

    @Override
    public void m_7379_() {
        // Returns to the screen given to the constructor; nothing happens when f_96541_ is null.
        if (this.f_96541_ != null) this.f_96541_.m_91152_(back);
    }
}
