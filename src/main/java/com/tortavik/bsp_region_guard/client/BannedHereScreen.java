/*
 * Shows every banned block for the player's region as a scrollable, filterable grid, built from a
 * BannedListPacket that the constructor resolves once into all and tallies per rule into counts.
 * layout creates the search box, whose every change calls rebuild; rebuild filters by the selected
 * rule and search text and flattens the result into lines, which are mod headings and rows of up
 * to COLS blocks. Each frame, draw clears hits and lets chip re-register the clickable toggles,
 * drawGrid records the hovered block, and drawCard shows its details. onClick tests clicks against
 * the hits from the latest frame, and closing returns to parent.
 */
package com.tortavik.bsp_region_guard.client;

import com.tortavik.bsp_region_guard.network.BannedListPacket;
import com.tortavik.bsp_region_guard.protection.BannedBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Every banned block in the player's region, with what each rule means.
 * Opened from the button on the inventory screen.
 */
public class BannedHereScreen extends HoloScreen {
    /**
     * Panel size; left and top centre it in the window, and go negative when the window is
     * smaller.
     */
    private static final int W = 420, H = 236;

    private static final int BG = 0xF010151C;
    private static final int INSET = 0xFF0C0E12;
    private static final int LINE = 0xFF2A2F3A;
    private static final int TQ = 0xFF19D3B0;
    private static final int VIO = 0xFFB58CFF;
    private static final int GOLD = 0xFFFFD23A;
    private static final int BAD = 0xFFFF6B5C;
    private static final int TEXT = 0xFFE6EAF2;
    private static final int MUTED = 0xFF9AA3B5;
    private static final int HINT = 0xFF6F7788;
    private static final int SLOT = 0xFF171B22;
    private static final int SLOT_LINE = 0xFF262B35;

    /** Rule colour, also used for the slot borders in the grid. */
    static int colour(BannedBlocks.Rule r) {
        return switch (r) {
            case PLACE -> GOLD;
            case USE   -> TQ;
            case BREAK -> VIO;
            case CARRY -> BAD;
        };
    }

    @Nullable private final Screen parent;
    private final BannedListPacket list;
    /** Everything, resolved once. Page never asks for it again. */
    private final List<BannedHereClient.Banned> all;
    /**
     * Blocks per rule, indexed by ordinal and filled once; a block with several rules counts under
     * each, so the toggle totals can add up to more than all.size().
     */
    private final int[] counts = new int[BannedBlocks.Rule.values().length];

    private EditBox search;
    /**
     * Rule filter for the grid; null means every block is listed.
     */
    @Nullable private BannedBlocks.Rule only;
    /**
     * The flattened grid; scroll is the index of the first visible line and is only brought into
     * range inside drawGrid.
     */
    private List<Line> lines = List.of();
    private int scroll;

    /** What the mouse is over right now, for the info strip below the grid. */
    @Nullable private BannedHereClient.Banned hover;

    /**
     * Clickable areas added by chip during the latest draw, cleared at the start of each one.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * 16-pixel slot plus one pixel of gap, so 23 columns span 391 pixels from GRID_X, inside the
     * inset and left of the scrollbar.
     */
    private static final int CELL = 17;                 // slot + gap
    private static final int GRID_X = 12, GRID_Y = 42;
    private static final int COLS = 23;

    public BannedHereScreen(@Nullable Screen parent, BannedListPacket list) {
        super(Component.m_237113_(Tr.t("banned_here")), W, H);
        this.parent = parent;
        this.list = list;
        this.all = BannedHereClient.resolve(list);
        // Tallies each rule a block carries, so the toggle labels never have to rescan all.
        for (var b : all) for (var r : b.rules()) counts[r.ordinal()]++;
    }

    private int left() { return (f_96543_ - W) / 2; }
    private int top() { return (f_96544_ - H) / 2; }

    /** The rule whose colour borders a slot: carry first, then place, use, break. */
    private static BannedBlocks.Rule strongest(Set<BannedBlocks.Rule> rules) {
        if (rules.contains(BannedBlocks.Rule.CARRY)) return BannedBlocks.Rule.CARRY;
        if (rules.contains(BannedBlocks.Rule.PLACE)) return BannedBlocks.Rule.PLACE;
        if (rules.contains(BannedBlocks.Rule.USE)) return BannedBlocks.Rule.USE;
        // Fallback, so a block with an empty rule set is also bordered in the break colour.
        return BannedBlocks.Rule.BREAK;
    }

    private static String ruleName(BannedBlocks.Rule r) {
        return Tr.t("player_rule." + r.name().toLowerCase(Locale.ROOT));
    }

    @Override public boolean m_7043_() { return false; }
    /**
     * Both the close chip and key 256 come here; the screen hands control back to parent, which
     * may be null.
     */
    @Override public void m_7379_() { Minecraft.m_91087_().m_91152_(parent); }

    @Override
    protected void layout() {
        int x = left(), y = top();
        // Placed over the inset that draw paints at y + 22.
        search = new EditBox(f_96547_, x + 12, y + 25, 110, 10, Component.m_237113_(Tr.t("search_blocks")));
        search.m_94182_(false);
        search.m_94202_(TEXT);
        search.m_257771_(Component.m_237113_(Tr.t("search_blocks_hint")).m_130938_(s -> s.m_178520_(0x9AA3B5)));
        // Every edit rebuilds the grid and jumps back to the top.
        search.m_94151_(v -> rebuild());
        m_142416_(search);
        // Builds the grid once for the starting text, before any typing.
        rebuild();
    }

    /** The grid, as drawn: a mod heading, then its blocks in rows of {@link #COLS}. */
    private record Line(@Nullable String mod, List<BannedHereClient.Banned> items) {}

    private void rebuild() {
        // Treats a missing box as an empty query.
        String q = search == null ? "" : search.m_94155_();
        List<Line> out = new ArrayList<>();
        String mod = null;
        List<BannedHereClient.Banned> row = null;
        for (var b : all) {
            if (only != null && !b.rules().contains(only)) continue;
            if (!BannedBlocks.searchMatches(q, b.id(), b.name())) continue;
            // A heading starts each run of same-mod blocks; if all were not grouped by mod, that
            // mod would get a heading for every run. Clearing row makes the next block start a
            // fresh row under the heading.
            if (!b.mod().equals(mod)) { mod = b.mod(); out.add(new Line(mod, List.of())); row = null; }
            // A row is started when none is open or the open one holds COLS blocks: 30 blocks of
            // one mod give a heading, a row of 23 and a row of 7.
            if (row == null || row.size() == COLS) { row = new ArrayList<>(); out.add(new Line(null, row)); }
            row.add(b);
        }
        lines = out;
        // The filtered list can be shorter, so the view returns to the first line.
        scroll = 0;
    }

    @Override
    protected void draw(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Cleared first, because the chips drawn below add their areas afresh each frame.
        hits.clear();
        m_280273_(g);
        int x = left(), y = top();
        g.m_280509_(x, y, x + W, y + H, BG);
        frame(g, x, y, W, H, TQ);

        // Header.
        text(g, Tr.t("banned_here"), x + 8, y + 8, TQ, 1f);
        // An empty region name means the list applies to the whole world.
        String where = list.regionName().isEmpty() ? Tr.t("banned_here_world") : list.regionName();
        text(g, f_96547_.m_92834_(Tr.t("banned_here_sub", where, all.size()), W), x + 80, y + 10, MUTED, .6f);
        chip(g, x + W - 52, y + 6, 44, 12, Tr.t("close"), false, TEXT, .75f, this::m_7379_);

        // Toolbar: find + one toggle per rule.
        inset(g, x + 8, y + 22, 120, 14);
        int cx = x + 134;
        // The All chip is lit while no filter is set, and clicking it clears the filter.
        chip(g, cx, y + 23, 34, 12, Tr.t("banned_here_all", all.size()), only == null, TEXT, .55f, () -> { only = null; rebuild(); });
        cx += 36;
        for (var rule : BannedBlocks.Rule.values()) {
            int n = counts[rule.ordinal()];
            String label = ruleName(rule) + " " + n;
            // Chip width is the label width at 0.55 scale plus 10 pixels of padding; chips run
            // left to right with a 2-pixel gap.
            int w = (int) (f_96547_.m_92895_(label) * .55f) + 10;
            // Rules with no blocks are greyed and get no action, so chip never makes them
            // clickable. Clicking the active rule again clears the filter.
            chip(g, cx, y + 23, w, 12, label, only == rule, n > 0 ? colour(rule) : HINT, .55f,
                n == 0 ? null : () -> { only = only == rule ? null : rule; rebuild(); });
            cx += w + 2;
        }

        drawGrid(g, x, y, mouseX, mouseY);
        drawCard(g, x, y);

        // Runs after the panel so the search box draws over it; the item tooltip comes last so it
        // sits on top of everything.
        super.draw(g, mouseX, mouseY, partial);
        if (hover != null && mouseY < y + GRID_Y + ROWS * CELL) {
            g.m_280153_(f_96547_, hover.stack(), mouseX, mouseY);
        }
    }

    /**
     * Visible lines: 9 × 17 gives a 153-pixel grid, and drawCard assumes that same height.
     */
    private static final int ROWS = 9;

    private void drawGrid(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        inset(g, x + 8, y + 38, W - 16, 161);

        int max = Math.max(0, lines.size() - ROWS);
        // onScroll does not bound scroll, so it is clamped here: with 12 lines, max is 3 and a
        // scroll of -2 or 7 becomes 0 or 3.
        scroll = Math.max(0, Math.min(scroll, max));

        // Reset every frame, so it stays null unless the pointer is over a slot this frame.
        hover = null;
        if (lines.isEmpty()) {
            // Tells an empty region apart from a filter that matched nothing.
            text(g, all.isEmpty() ? Tr.t("banned_here_nothing") : Tr.t("banned_here_no_match"),
                x + 14, y + 46, HINT, .7f);
        }

        for (int i = 0; i < ROWS && scroll + i < lines.size(); i++) {
            var line = lines.get(scroll + i);
            int ly = y + GRID_Y + i * CELL;
            // A heading takes a whole row cell and has no slots.
            if (line.mod() != null) {
                // Mod heading row: the name and an underline.
                text(g, line.mod().toUpperCase(Locale.ROOT), x + GRID_X, ly + 6, MUTED, .6f);
                g.m_280509_(x + GRID_X, ly + 13, x + GRID_X + 389, ly + 14, LINE);
                continue;
            }
            for (int c = 0; c < line.items().size(); c++) {
                var b = line.items().get(c);
                int sx = x + GRID_X + c * CELL;
                // Only the 16-pixel slot counts as hovered, not the gap.
                boolean over = mouseX >= sx && mouseX < sx + 16 && mouseY >= ly && mouseY < ly + 16;
                slot(g, sx, ly, colour(strongest(b.rules())), over);
                g.m_280480_(b.stack(), sx, ly);
                if (over) hover = b;
            }
        }

        // Scrollbar.
        int top = y + GRID_Y, h = ROWS * CELL;
        g.m_280509_(x + W - 14, top, x + W - 10, top + h, SLOT);
        if (lines.size() > ROWS) {
            // Bar length is proportional to the visible share, at least 12 pixels: 18 lines give
            // 153 × 9 / 18 = 76.
            int bar = Math.max(12, h * ROWS / lines.size());
            // Bar travels over the rest of the track: with 18 lines and scroll 9 (the maximum), it
            // sits 77 pixels down, flush with the bottom.
            int by = top + (h - bar) * scroll / (lines.size() - ROWS);
            g.m_280509_(x + W - 14, by, x + W - 10, by + bar, 0xFF4A5060);
        }
    }

    /** Info under the grid - always there, so the panel never jumps. */
    private void drawCard(GuiGraphics g, int x, int y) {
        // The card begins 8 pixels below the 9-row grid, at y + 203, and ends 8 pixels above the
        // panel bottom, so ch is 25.
        int cy = y + GRID_Y + ROWS * CELL + 8;
        int ch = y + H - 8 - cy;
        g.m_280509_(x + 8, cy, x + W - 8, y + H - 8, 0xFF0A0D12);
        frame(g, x + 8, cy, W - 16, ch, LINE);

        // The hint depends on whether anything here may not be carried.
        boolean anyCarry = counts[BannedBlocks.Rule.CARRY.ordinal()] > 0;
        // The hint is picked from the tallies, so it stays fixed whatever the filter.
        String hint = anyCarry ? Tr.t("banned_here_carry_hint") : Tr.t("banned_here_keep_hint");

        if (hover == null) {
            text(g, Tr.t("banned_here_hover"), x + 12, cy + 5, HINT, .6f);
            text(g, hint, x + 12, cy + 14, MUTED, .6f);
            return;
        }

        g.m_280480_(hover.stack(), x + 11, cy + 4);
        text(g, f_96547_.m_92834_(hover.name(), W - 160), x + 30, cy + 4, TEXT, .7f);
        text(g, f_96547_.m_92834_(hover.mod() + "  " + hover.id(), W - 90), x + 30, cy + 13, HINT, .55f);

        // Right-aligns the four rule chips at 46-pixel steps, so the first starts at x + 224.
        int rx = x + W - 12 - 46 * BannedBlocks.Rule.values().length;
        for (var rule : BannedBlocks.Rule.values()) {
            // The lit chips show which rules apply; with no action they are display only.
            chip(g, rx, cy + 6, 44, 11, ruleName(rule), hover.rules().contains(rule), colour(rule), .5f, null);
            rx += 46;
        }
    }

    @Override
    protected boolean onClick(double mx, double my, int button) {
        // Widgets such as the search box get the click first.
        if (super.onClick(mx, my, button)) return true;
        // Iterates a copy, so an action that changes hits cannot disturb the loop; only the first
        // chip under the pointer runs.
        for (var h : new ArrayList<>(hits)) {
            if (h.contains(mx, my)) { h.action().run(); return true; }
        }
        return false;
    }

    @Override
    protected boolean onScroll(double mx, double my, double delta) {
        // Two lines per notch, moving against the wheel direction; drawGrid clamps the result on
        // the next frame.
        scroll -= (int) Math.signum(delta) * 2;
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Key code 256 (GLFW Escape) closes even while the search box has focus.
        if (keyCode == 256) { m_7379_(); return true; }
        // The search box gets the key first while it has focus, so typing does not
        // trigger screen shortcuts.
        if (search.m_93696_()) return search.m_7933_(keyCode, scanCode, modifiers)
            || search.m_94204_() || super.m_7933_(keyCode, scanCode, modifiers);
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    // Scaled text, drawn through RegionScreen's helper.
    private void text(GuiGraphics g, String s, int x, int y, int colour, float scale) {
        RegionScreen.text(g, f_96547_, s, x, y, colour, scale);
    }

    private static void frame(GuiGraphics g, int x, int y, int w, int h, int colour) {
        // Four one-pixel edges drawn inside the rectangle, leaving its middle untouched.
        g.m_280509_(x, y, x + w, y + 1, colour);
        g.m_280509_(x, y + h - 1, x + w, y + h, colour);
        g.m_280509_(x, y, x + 1, y + h, colour);
        g.m_280509_(x + w - 1, y, x + w, y + h, colour);
    }

    private static void inset(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, INSET);
        frame(g, x, y, w, h, LINE);
    }

    private static void slot(GuiGraphics g, int x, int y, int border, boolean hovered) {
        g.m_280509_(x, y, x + 16, y + 16, SLOT);
        // The border sits one pixel outside the slot, 18 × 18, and turns white while hovered.
        frame(g, x - 1, y - 1, 18, 18, hovered ? 0xFFFFFFFF : border);
    }

    private void chip(GuiGraphics g, int x, int y, int w, int h, String label,
                      boolean on, int colour, float scale, @Nullable Runnable action) {
        // An active chip is filled with its colour at low alpha, keeping the RGB and replacing the
        // alpha byte.
        g.m_280509_(x, y, x + w, y + h, on ? (colour & 0xFFFFFF) | 0x22000000 : INSET);
        frame(g, x, y, w, h, on ? colour : LINE);
        int tw = (int) (f_96547_.m_92895_(label) * scale);
        // Centres the scaled text: at h 12 and scale 0.55, (12 − 4.4) / 2 = 3.8 truncates to 3,
        // plus 1 gives 4.
        text(g, label, x + (w - tw) / 2, y + (int) ((h - 8f * scale) / 2f) + 1, on ? colour : MUTED, scale);
        // Only chips with an action can be clicked.
        if (action != null) hits.add(new Hit(x, y, w, h, action));
    }

    private record Hit(int x, int y, int w, int h, Runnable action) {
        /**
         * Half-open bounds, so neighbouring chips never both match one point.
         */
        boolean contains(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }
}
