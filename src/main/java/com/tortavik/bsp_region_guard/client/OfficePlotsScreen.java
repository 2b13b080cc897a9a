/*
 * Shows and edits which plots an office serves, working from a server snapshot held in state that
 * is never changed locally: every click sends an edit and waits for the next snapshot. request
 * stashes the screen to return to in OPEN_OVER and asks for the office. receive then either swaps
 * the snapshot into an already open screen for that office or opens a new one. Each frame, draw
 * rebuilds hits from scratch while painting the mode row, tabs, list and map. onClick then runs
 * the first hit under the pointer, so click areas always match what was last drawn.
 */
package com.tortavik.bsp_region_guard.client;

import com.tortavik.bsp_region_guard.claim.OfficeLists;
import com.tortavik.bsp_region_guard.network.OfficeEditPacket;
import com.tortavik.bsp_region_guard.network.OfficeStatePacket;
import com.tortavik.bsp_region_guard.network.RegionNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The office screen. Two tabs on the left. Plots tab: search, then the filtered,
 * scrollable list (tick, name, plot size), then a toolbar (tick shown / clear), then
 * the picked plot's group as wrapping chips. Groups tab: the group list with counts
 * and its own tick, then the new-group box. On the right, a map of the plots around
 * the office: ticked ones turquoise, those in a ticked group gold, the rest grey
 * (all turquoise when every plot is listed), the picked one outlined. A row above
 * sets the mode, a line below shows the office's message or a hint, and every change
 * is sent as an {@link OfficeEditPacket} and answered by a fresh {@link OfficeStatePacket}.
 */
public class OfficePlotsScreen extends HoloScreen {
    /**
     * Panel size in pixels; left() and top() centre it, and every other coordinate in draw is an
     * offset from that corner.
     */
    private static final int W = 420, H = 236;
    private static final int BG = 0xF010151C;
    private static final int INSET = 0xFF0C0E12;
    private static final int LINE = 0xFF2A2F3A;
    private static final int TQ = 0xFF19D3B0;
    private static final int GOLD = 0xFFFFD23A;
    private static final int TEXT = 0xFFE6EAF2;
    private static final int MUTED = 0xFF9AA3B5;
    private static final int HINT = 0xFF6F7788;
    private static final int AMBER = 0xFFFFB84D;
    /**
     * Plots the office does not list.
     */
    private static final int GREY = 0xFF4A5060;

    // Left list.
    private static final int LIST_X = 8, LIST_Y = 66, LIST_W = 194, ROW = 12, ROWS = 9;
    // Right map.
    private static final int MAP_X = 208, MAP_Y = 52, MAP_W = 204, MAP_H = 160;

    /**
     * A clickable rectangle recorded while drawing; contains is half-open, so a point on the right
     * or bottom edge falls outside it.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Pending opens, keyed by office: the screen to come back to, stashed when the
     * office is requested and consumed when its state packet arrives.
     */
    private static final java.util.Map<net.minecraft.core.BlockPos, Screen> OPEN_OVER =
            new java.util.HashMap<>();

    /**
     * Ask the server for an office and stash the screen to return to when the packet
     * lands ({@code parent}, may be null).
     */
    public static void request(net.minecraft.core.BlockPos office,
                               @org.jetbrains.annotations.Nullable Screen parent) {
        // A later request for the same office overwrites the stashed parent; the entry is removed
        // only when receive opens a new screen for that office.
        OPEN_OVER.put(office, parent);
        RegionNetwork.CHANNEL.sendToServer(OfficeEditPacket.open(office));
    }

    // Updates the open screen for the same office, or opens a new one.
    public static void receive(OfficeStatePacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        // A packet for the office already on screen only replaces the snapshot, keeping tab,
        // scroll, pick and typed text; a packet for a different office falls through and replaces
        // the screen.
        if (mc.f_91080_ instanceof OfficePlotsScreen s && s.state.office().equals(msg.office())) {
            s.state = msg;
            return;
        }
        // Never open over a chat line.
        if (mc.f_91074_ == null || mc.f_91080_ instanceof ChatScreen) return;
        // containsKey is used rather than a null check because a stashed parent may itself be
        // null; with nothing stashed, the current screen becomes the parent.
        Screen parent = OPEN_OVER.containsKey(msg.office()) ? OPEN_OVER.remove(msg.office()) : mc.f_91080_;
        mc.m_91152_(new OfficePlotsScreen(parent, msg));
    }

    @Nullable
    private final Screen parent;               // the screen we came from (may be null)
    private OfficeStatePacket state;          // latest snapshot from the server
    private final List<Hit> hits = new ArrayList<>();
    private boolean groupsTab;                 // false = plots, true = groups
    /**
     * Index of the first visible row, shared by both tabs; showTab resets it, and each draw clamps
     * it to the current list because onScroll moves it without bounds.
     */
    private int scroll;
    /**
     * Cleared in drawPlots when the id is no longer in the snapshot.
     */
    @Nullable
    private String picked;                    // plot id selected for group editing (plots tab)
    private EditBox search, newGroup;

    OfficePlotsScreen(@Nullable Screen parent, OfficeStatePacket state) {
        super(Component.m_237113_(Tr.t("office_plots")), W, H);
        this.parent = parent;
        this.state = state;
    }

    /**
     * All edits go through here with the office from the current snapshot; unused arguments are
     * sent as empty strings.
     */
    private void send(String action, String first, String second) {
        RegionNetwork.CHANNEL.sendToServer(new OfficeEditPacket(state.office(), action, first, second));
    }

    private boolean ticked(OfficeStatePacket.Plot p) {
        return state.tickedPlots().contains(p.id());
    }

    private boolean inTickedGroup(OfficeStatePacket.Plot p) {
        // An empty group name means no group, so such a plot never counts as in a ticked group.
        return !p.group().isEmpty() && state.tickedGroups().contains(p.group());
    }

    /**
     * Listed when the office serves every plot, or when the plot is ticked or in a
     * ticked group.
     */
    private boolean listed(OfficeStatePacket.Plot p) {
        return !state.chosenOnly() || ticked(p) || inTickedGroup(p);
    }

    private List<OfficeStatePacket.Plot> shownPlots() {
        // search is null until layout runs, and an empty query is passed to OfficeLists.matches
        // then.
        String q = search == null ? "" : search.m_94155_();
        return state.plots().stream()
                .filter(p -> OfficeLists.matches(
                        p.id(), p.name(), p.group(), q))
                .collect(Collectors.toList());
    }

    @Nullable
    private OfficeStatePacket.Plot plot(String id) {
        // Linear lookup by id; null when the snapshot no longer has that plot.
        for (OfficeStatePacket.Plot p : state.plots()) if (p.id().equals(id)) return p;
        return null;
    }

    @Override
    protected void layout() {
        int x = left(), y = top();
        // Both boxes are created afresh on each call and placed from left() and top(); which one
        // shows is decided by showTab.
        search = new EditBox(f_96547_, x + LIST_X + 4, y + 55, LIST_W - 8, 10, Component.m_237113_(Tr.t("office_search")));
        search.m_94182_(false);
        search.m_94202_(TEXT);
        search.m_257771_(Component.m_237113_(Tr.t("office_search")).m_130938_(s -> s.m_178520_(0x9AA3B5)));
        search.m_94199_(64);
        // Any edit to the query jumps the list back to its first row, so the new matches are shown
        // from the top.
        search.m_94151_(v -> scroll = 0);
        m_142416_(search);

        newGroup = new EditBox(f_96547_, x + LIST_X + 4, y + 199, LIST_W - 74, 10,
                Component.m_237113_(Tr.t("office_new_group")));
        newGroup.m_94182_(false);
        newGroup.m_94202_(TEXT);
        newGroup.m_94199_(32);
        newGroup.m_257771_(Component.m_237113_(Tr.t("office_new_group")).m_130938_(s -> s.m_178520_(0x9AA3B5)));
        m_142416_(newGroup);
        // showTab touches both boxes, so it must run after they exist.
        showTab();
    }

    private void showTab() {
        // Only the current tab's box is visible, and m_7933_ passes keys only to a visible box.
        search.f_93624_ = !groupsTab;
        newGroup.f_93624_ = groupsTab;
        scroll = 0;
    }

    private int left() {
        return (f_96543_ - W) / 2;
    }

    private int top() {
        return (f_96544_ - H) / 2;
    }

    // Does not pause the game.
    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        // Reached from the Done chip and from Escape in m_7933_.
        Minecraft.m_91087_().m_91152_(parent);   // back to the screen we came from
    }

    @Override
    protected void draw(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // hits is rebuilt every frame in drawing order, so onClick always tests the rectangles of
        // the last painted frame.
        hits.clear();
        m_280273_(g);
        int x = left(), y = top();
        g.m_280509_(x, y, x + W, y + H, BG);
        frame(g, x, y, W, H, TQ);
        text(g, Tr.t("office_plots"), x + 8, y + 8, TQ, 1f);
        BlockPos o = state.office();
        text(g, f_96547_.m_92834_(Tr.t("office_at", o.m_123341_(), o.m_123342_(), o.m_123343_(), state.world()), 400),
                x + 90, y + 10, MUTED, .6f);
        chip(g, x + W - 52, y + 6, 44, 12, Tr.t("done"), false, TEXT, .75f, this::m_7379_);

        // ---- mode (whose lists the office serves) ----
        text(g, Tr.t("office_lists"), x + LIST_X, y + 26, MUTED, .6f);
        // Each mode chip sends the mode to switch to. The highlight follows state.chosenOnly, so
        // it moves only when the next snapshot arrives, not on the click.
        chip(g, x + LIST_X + 32, y + 23, 62, 12, Tr.t("office_every"), !state.chosenOnly(), TQ, .6f,
                () -> send("mode", "0", ""));
        chip(g, x + LIST_X + 96, y + 23, 62, 12, Tr.t("office_chosen"), state.chosenOnly(), TQ, .6f,
                () -> send("mode", "1", ""));
        // Counted with listed, so in every-plot mode this equals the total, e.g. 12 of 12, and the
        // count is drawn in the hint colour then.
        long listed = state.plots().stream().filter(this::listed).count();
        text(g, Tr.t("office_listed", listed, state.plots().size()), x + LIST_X + 164, y + 26,
                state.chosenOnly() ? TEXT : HINT, .6f);

        // ---- tabs ----
        chip(g, x + LIST_X, y + 38, 60, 11, Tr.t("office_tab_plots"), !groupsTab, TEXT, .6f,
                () -> { groupsTab = false; showTab(); });
        chip(g, x + LIST_X + 62, y + 38, 60, 11, Tr.t("office_tab_groups"), groupsTab, TEXT, .6f,
                () -> { groupsTab = true; showTab(); });

        // ---- left list: plots or groups ----
        if (groupsTab) drawGroups(g, x, y, mouseX, mouseY);
        else drawPlots(g, x, y, mouseX, mouseY);

        // ---- right: the map of the plots ----
        drawMap(g, x, y, mouseX, mouseY);

        // ---- the office's message, or a hint ----
        String line = state.message().isEmpty()
                ? (state.chosenOnly() ? Tr.t("office_hint_chosen") : Tr.t("office_hint_every"))
                : state.message();
        // A non-empty message from the server replaces the hint and is drawn gold.
        text(g, f_96547_.m_92834_(line, 560), x + 8, y + H - 12,
                state.message().isEmpty() ? HINT : GOLD, .6f);
        // Drawn last so the edit boxes sit over the painted insets.
        super.draw(g, mouseX, mouseY, partial);   // EditBoxes on top
    }

    private void drawPlots(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        // Search strip.
        inset(g, x + LIST_X, y + 52, LIST_W, 14);
        List<OfficeStatePacket.Plot> shown = shownPlots();
        // With a plot picked, the list shrinks from 9 to 5 rows, freeing 48 pixels for the group
        // chips below the toolbar.
        int rows = picked == null ? ROWS : ROWS - 4;   // make room for a picked plot's group row
        int listY = y + LIST_Y;
        inset(g, x + LIST_X, listY, LIST_W, rows * ROW + 2);
        // Clamps scroll to 0..size-rows so the last page is full; e.g. 20 matches and 5 rows allow
        // 0 to 15, and fewer matches than rows force 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, shown.size() - rows)));
        if (shown.isEmpty()) text(g, Tr.t("office_no_plots"), x + LIST_X + 4, listY + 4, HINT, .6f);
        for (int i = 0; i < rows; i++) {
            if (scroll + i >= shown.size()) break;
            OfficeStatePacket.Plot p = shown.get(scroll + i);
            int ry = listY + 1 + i * ROW;
            boolean on = ticked(p);
            // Keeps TQ's RGB and swaps in alpha 0x22 for a faint highlight.
            if (p.id().equals(picked)) g.m_280509_(x + LIST_X + 1, ry, x + LIST_X + LIST_W - 1, ry + ROW, 0x22000000 | (TQ & 0xFFFFFF));
            box(g, x + LIST_X + 3, ry + 2, on);
            // The checkbox and the name are separate hits. on is captured at draw time, so a click
            // sends the opposite of what was shown.
            hits.add(new Hit(x + LIST_X + 1, ry, 12, ROW, () -> send(on ? "untick" : "tick", p.id(), "")));
            text(g, f_96547_.m_92834_(p.id(), LIST_W - 14), x + LIST_X + 16, ry + 3,
                    on || inTickedGroup(p) ? TEXT : MUTED, .6f);
            // Size counts both corner blocks: minX 10 and maxX 25 give 16 wide. An open plot shows
            // a word instead.
            String tag = p.open() ? Tr.t("office_open") : (p.maxX() - p.minX() + 1) + "x" + (p.maxZ() - p.minZ() + 1);
            if (!p.group().isEmpty()) tag = p.group() + "  " + tag;
            // Right-aligned using the tag's width at the .5 scale it is drawn at.
            int tw = (int) (f_96547_.m_92895_(tag) * .5f);
            text(g, tag, x + LIST_X + LIST_W - 5 - tw, ry + 4, inTickedGroup(p) ? GOLD : HINT, .5f);
            // Clicking the name toggles the pick, and a second click on the picked plot clears it;
            // this only changes local state, nothing is sent.
            hits.add(new Hit(x + LIST_X + 14, ry, LIST_W - 15, ROW, () -> picked = p.id().equals(picked) ? null : p.id()));
        }
        // Toolbar under the list.
        int by = listY + rows * ROW + 6;
        // Sends the raw query text, not the shown list, as the match to tick.
        chip(g, x + LIST_X, by, 70, 11, Tr.t("office_tick_shown"), false, TQ, .55f,
                () -> send("tick_matching", search.m_94155_(), ""));
        chip(g, x + LIST_X + 72, by, 40, 11, Tr.t("office_clear"), false, MUTED, .55f,
                () -> send("clear", "", ""));

        // Picked plot's group, as wrapping chips.
        OfficeStatePacket.Plot p = picked == null ? null : plot(picked);
        // A picked id missing from the newest snapshot is dropped here, which restores the full
        // 9-row list on the next frame.
        if (p == null) {
            picked = null;
            return;
        }
        int gy = by + 15;
        text(g, f_96547_.m_92834_(Tr.t("office_group_of", p.id()), W - 100), x + LIST_X, gy, MUTED, .55f);
        List<String> labels = new ArrayList<>();
        // The empty label comes first and stands for no group; it is sent with set_group like any
        // other label.
        labels.add("");
        labels.addAll(state.groups());
        int cx = x + LIST_X, right = x + LIST_X + LIST_W, bottom = y + H - 16;
        gy += 9;
        int hidden = 0;
        // Chips flow left to right and wrap to a new 13-pixel line when the next would pass the
        // list's right edge. Those that would cross bottom, 16 pixels above the panel's foot, are
        // counted in hidden instead of drawn.
        for (String grp : labels) {
            String label = grp.isEmpty() ? Tr.t("office_no_group") : grp;
            // Label width at .55 scale plus 8 padding, capped at the list width so a long name
            // still fits one line.
            int w = Math.min(LIST_W, (int) (f_96547_.m_92895_(label) * .55f) + 8);
            if (cx + w > right) {
                cx = x + LIST_X;
                gy += 13;
            }
            if (gy + 11 > bottom) {
                hidden++;
                continue;
            }
            // The label is trimmed to (w-6)/.55, the room inside the chip in unscaled font units.
            chip(g, cx, gy, w, 11, f_96547_.m_92834_(label, (int) ((w - 6) / .55f)),
                    p.group().equals(grp), GOLD, .55f, () -> send("set_group", p.id(), grp));
            cx += w + 2;
        }
        if (hidden > 0) text(g, Tr.n("office_more_groups", hidden), x + LIST_X + LIST_W - 60, bottom - 8, HINT, .5f);
    }

    private void drawGroups(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        // Count plots per group.
        Map<String, Integer> counts = new HashMap<>();
        // Plots without a group are not counted; groups with no plots get 0 from getOrDefault
        // below.
        for (OfficeStatePacket.Plot p : state.plots()) if (!p.group().isEmpty()) counts.merge(p.group(), 1, Integer::sum);
        inset(g, x + LIST_X, y + 52, LIST_W, 124);
        List<String> groups = state.groups();
        // Clamped to size minus 10 for the ten rows drawn below, e.g. 14 groups allow scroll 0 to
        // 4.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, groups.size() - ROWS - 1)));
        if (groups.isEmpty()) text(g, Tr.t("office_no_groups"), x + LIST_X + 4, y + 56, HINT, .6f);
        // Ten rows of ROW from y+54 fit the 124-pixel inset that starts at y+52.
        for (int i = 0; i < 10; i++) {
            if (scroll + i >= groups.size()) break;
            String grp = groups.get(scroll + i);
            int ry = y + 54 + i * ROW;
            boolean on = state.tickedGroups().contains(grp);
            box(g, x + LIST_X + 3, ry + 2, on);
            // The whole row is one hit, so a click anywhere on it ticks or unticks the group.
            hits.add(new Hit(x + LIST_X + 1, ry, LIST_W - 2, ROW, () -> send(on ? "untick_group" : "tick_group", grp, "")));
            text(g, f_96547_.m_92834_(grp, LIST_W + 6), x + LIST_X + 16, ry + 3, on ? GOLD : MUTED, .6f);
            String n = Tr.n("office_group_count", counts.getOrDefault(grp, 0).intValue());
            text(g, n, x + LIST_X + LIST_W - 5 - (int) (f_96547_.m_92895_(n) * .5f), ry + 4, HINT, .5f);
        }
        inset(g, x + LIST_X, y + 196, LIST_W - 66, 14);
        chip(g, x + LIST_X + LIST_W - 62, y + 197, 62, 12, Tr.t("office_add_group"), false, TQ, .55f,
                () -> {
                    // Blank names are ignored, and the box is cleared only after a send.
                    if (!newGroup.m_94155_().isBlank()) {
                        send("new_group", newGroup.m_94155_(), "");
                        newGroup.m_94144_("");
                    }
                });
    }

    private void drawMap(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        int mx0 = x + MAP_X, my0 = y + MAP_Y;
        inset(g, mx0, my0, MAP_W, MAP_H);
        BlockPos o = state.office();
        // Bounds start at the office so it always lies on the map, then widen to cover every plot.
        int minX = o.m_123341_(), minZ = o.m_123343_(), maxX = o.m_123341_(), maxZ = o.m_123343_();
        for (OfficeStatePacket.Plot p : state.plots()) {
            minX = Math.min(minX, p.minX());
            minZ = Math.min(minZ, p.minZ());
            maxX = Math.max(maxX, p.maxX());
            maxZ = Math.max(maxZ, p.maxZ());
        }
        // One scale for both axes keeps plots in proportion, set by the tighter fit; spans under
        // 16 blocks count as 16 so a few small plots are not blown up. E.g. a 96-wide, 40-deep
        // area gives min(192/96, 148/40) = 2 pixels per block.
        float scale = Math.min((MAP_W - 12f) / Math.max(16, maxX - minX + 1), (MAP_H - 12f) / Math.max(16, maxZ - minZ + 1));
        int ox = mx0 + 6, oz = my0 + 6;
        OfficeStatePacket.Plot over = null;
        for (OfficeStatePacket.Plot p : state.plots()) {
            int px1 = ox + (int) ((p.minX() - minX) * scale), pz1 = oz + (int) ((p.minZ() - minZ) * scale);
            // maxX+1 makes the far edge inclusive; a 2-pixel minimum keeps tiny plots visible and
            // clickable.
            int px2 = Math.max(px1 + 2, ox + (int) ((p.maxX() + 1 - minX) * scale));
            int pz2 = Math.max(pz1 + 2, oz + (int) ((p.maxZ() + 1 - minZ) * scale));
            // Turquoise = ticked (or every plot in every mode), gold = in a ticked group, grey = not listed.
            int colour = !state.chosenOnly() ? TQ : (ticked(p) ? TQ : inTickedGroup(p) ? GOLD : GREY);
            // In every-plot mode all fills are fainter, alpha 0x22 rather than 0x44.
            boolean dim = !state.chosenOnly();
            g.m_280509_(px1, pz1, px2, pz2, (colour & 0xFFFFFF) | (dim ? 0x22000000 : 0x44000000));
            frame(g, px1, pz1, px2 - px1, pz2 - pz1, p.id().equals(picked) ? 0xFFFFFFFF : colour);
            // Later plots overwrite over, so where plots overlap the tooltip shows the last one
            // drawn.
            if (mouseX >= px1 && mouseX < px2 && mouseY >= pz1 && mouseY < pz2) over = p;
            boolean on = ticked(p);
            // A map click both picks the plot and toggles its tick, unlike the list where these
            // are separate hits.
            hits.add(new Hit(px1, pz1, px2 - px1, pz2 - pz1, () -> {
                picked = p.id();
                send(on ? "untick" : "tick", p.id(), "");
            }));
        }
        // The office itself: an amber mark.
        int ofx = ox + (int) ((o.m_123341_() - minX) * scale), ofz = oz + (int) ((o.m_123343_() - minZ) * scale);
        g.m_280509_(ofx - 2, ofz - 2, ofx + 3, ofz + 3, AMBER);
        text(g, Tr.t("office_map_hint"), mx0, my0 + MAP_H + 3, HINT, .5f);
        if (over != null) {
            List<net.minecraft.network.chat.Component> tip = new ArrayList<>();
            tip.add(net.minecraft.network.chat.Component.m_237113_(over.name().isEmpty() ? over.id() : over.name()));
            tip.add(net.minecraft.network.chat.Component.m_237113_(over.group().isEmpty()
                    ? Tr.t("office_no_group") : Tr.t("office_in_group", over.group()))
                    .m_130938_(s -> s.m_178520_(0x9AA3B5)));
            // Given as RGB without alpha, like the other style colours in this file.
            int listedColour = listed(over) ? 0x19D3B0 : 0x6F7788;
            tip.add(net.minecraft.network.chat.Component.m_237113_(listed(over)
                    ? Tr.t("office_is_listed") : Tr.t("office_not_listed"))
                    .m_130938_(s -> s.m_178520_(listedColour)));
            g.m_280666_(f_96547_, tip, mouseX, mouseY);
        }
    }

    @Override
    protected boolean onClick(double mx, double my, int button) {
        // super gets the click first; the drawn hits are tried only when it does not take it.
        if (super.onClick(mx, my, button)) return true;
        // The first match in drawing order wins, so where hits overlap, the one drawn earlier
        // takes the click.
        for (Hit h : new ArrayList<>(hits)) if (h.contains(mx, my)) {
            h.action().run();
            return true;
        }
        return false;
    }

    @Override
    protected boolean onScroll(double mx, double my, double delta) {
        // One row per wheel notch in either direction, unclamped here; the next draw brings it
        // back in range.
        scroll -= (int) Math.signum(delta);
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape leaves through the same path as the Done chip.
        if (keyCode == 256) {
            m_7379_();
            return true;
        }
        // Keys go only to a focused, visible box, and Enter (257) in the new-group box adds the
        // group just as the Add chip does.
        for (EditBox box : new EditBox[]{search, newGroup})
            if (box.m_93696_() && box.f_93624_) {
                if (keyCode == 257 && box == newGroup && !newGroup.m_94155_().isBlank()) {
                    send("new_group", newGroup.m_94155_(), "");
                    newGroup.m_94144_("");
                    return true;
                }
                // Failing both box tests, the screen's own key handling is tried last.
                return box.m_7933_(keyCode, scanCode, modifiers) || box.m_94204_()
                        || super.m_7933_(keyCode, scanCode, modifiers);
            }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    // ---- the house style ----
    private void text(GuiGraphics g, String s, int x, int y, int colour, float scale) {
        RegionScreen.text(g, f_96547_, s, x, y, colour, scale);
    }

    /**
     * Four 1-pixel strips along the inside of the w by h rectangle.
     */
    private static void frame(GuiGraphics g, int x, int y, int w, int h, int colour) {
        g.m_280509_(x, y, x + w, y + 1, colour);
        g.m_280509_(x, y + h - 1, x + w, y + h, colour);
        g.m_280509_(x, y, x + 1, y + h, colour);
        g.m_280509_(x + w - 1, y, x + w, y + h, colour);
    }

    private static void inset(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, INSET);
        frame(g, x, y, w, h, LINE);
    }

    private void box(GuiGraphics g, int x, int y, boolean on) {
        g.m_280509_(x, y, x + 8, y + 8, on ? 0x3319D3B0 : INSET);
        frame(g, x, y, 8, 8, on ? TQ : LINE);
        if (on) g.m_280509_(x + 2, y + 2, x + 6, y + 6, TQ);
    }

    private void chip(GuiGraphics g, int x, int y, int w, int h, String label, boolean on,
                      int colour, float scale, @Nullable Runnable action) {
        // A lit chip fills with its colour at alpha 0x22 and draws its label in that colour; a
        // plain one uses the inset fill and muted text. Any action becomes a hit the chip's full
        // size.
        g.m_280509_(x, y, x + w, y + h, on ? (0x22000000 | (colour & 0xFFFFFF)) : INSET);
        frame(g, x, y, w, h, on ? colour : LINE);
        int tw = (int) (f_96547_.m_92895_(label) * scale);
        // Centred with the scaled label width and an 8-pixel line height times scale, plus one.
        text(g, label, x + (w - tw) / 2, y + (int) ((h - 8f * scale) / 2f) + 1, on ? colour : MUTED, scale);
        if (action != null) hits.add(new Hit(x, y, w, h, action));
    }
}
