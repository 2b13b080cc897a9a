/*
 * Checks where BannedButtonRow.place puts the BANNED button, using fixed key rectangles in a
 * 2-pixel grid of 14-pixel rows. Each test builds a core list (TEAM, KITS), a pinned list (SUPPORT
 * BSP), a blocked list holding both plus any extra widgets, and a centred 176 x 166 panel, then
 * compares only the returned x and y with the expected corner. The cases cover keys sharing a row,
 * keys stacked one per row, missing keys, and rows filled up to or past the panel's left edge.
 */
package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.client.BannedButtonRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Where the BANNED button is placed among the other keys of the screen.
 */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class BannedButtonRowGameTests {

    private static final String EMPTY = "empty";
    /** x, y, width, height per entry */
    private static final int[] TEAM = {2, 2, 40, 14};
    /**
     * KITS starts at 44 = TEAM's x 2 + width 40 + a 2-pixel gap, the same spacing the expected
     * positions below follow.
     */
    private static final int[] KITS = {44, 2, 40, 14};

    /**
     * Integer division floors the offset: a 455 x 256 window gives {139, 45, 176, 166}, 640 x 360
     * gives {232, 97, ...}.
     */
    private static int[] panel(int w, int h) {
        // a 176 x 166 panel, centred in the window
        return new int[] {(w - 176) / 2, (h - 166) / 2, 176, 166};
    }

    /** Blocks both the core keys and the support keys, then places the button. */
    private static int[] place(int w, int h, List<int[]> core, List<int[]> pinned) {
        // A mutable copy is needed because callers pass List.of lists, which cannot take addAll.
        List<int[]> blocked = new ArrayList<>(core);
        blocked.addAll(pinned);
        // The same core and pinned lists go in twice: once merged as obstacles and once
        // separately, with the window width as the last argument.
        return BannedButtonRow.place(blocked, core, pinned, panel(w, h), w);
    }

    @GameTest(m_177046_ = EMPTY)
    public void banned_follows_support_bsp_on_a_455_by_256_window(GameTestHelper h) {
        // SUPPORT BSP on the second row: BANNED follows it there
        int[] support = {2, 18, 62, 14};
        // Expected x 66 = SUPPORT BSP's x 2 + width 62 + gap 2, on its row y 18.
        at(h, place(455, 256, List.of(TEAM, KITS), List.of(support)), 66, 18,
                "with SUPPORT BSP: TEAM KITS / SUPPORT BSP BANNED");
        // without SUPPORT BSP BANNED follows KITS on the first row
        at(h, place(455, 256, List.of(TEAM, KITS), List.of()), 86, 2,
                "SUPPORT BSP not drawn: after KITS on the first row, as before");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void banned_follows_support_bsp_when_bsp_core_is_absent(GameTestHelper h) {
        int[] support = {2, 2, 62, 14};
        // With an empty core list the button still follows the pinned key: 2 + 62 + 2 = 66.
        at(h, place(455, 256, List.of(), List.of(support)), 66, 2,
                "no BSP-Core: right after SUPPORT BSP");
        // Nothing blocked at all: the result is the first grid corner (2, 2).
        at(h, place(455, 256, List.of(), List.of()), 2, 2,
                "no keys at all: the window's corner");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void banned_ends_the_row_on_a_wide_window(GameTestHelper h) {
        // Expected x 150 = 86 + 62 + 2, still left of this panel's edge at x 232.
        at(h, place(640, 360, List.of(TEAM, KITS), List.of(new int[] {86, 2, 62, 14})), 150, 2,
                "TEAM KITS SUPPORT BSP BANNED");
        at(h, place(640, 360, List.of(TEAM, KITS), List.of()), 86, 2,
                "TEAM KITS BANNED");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void banned_follows_support_bsp_when_every_key_has_its_own_row(GameTestHelper h) {
        // TEAM / KITS / SUPPORT BSP / BANNED, each on its own row
        List<int[]> core = List.of(TEAM, new int[] {2, 18, 40, 14});
        // Expected y 50 = SUPPORT BSP's y 34 + height 14 + gap 2, back at x 2.
        at(h, place(320, 240, core, List.of(new int[] {2, 34, 62, 14})), 2, 50,
                "TEAM / KITS / SUPPORT BSP / BANNED");
        // without support keys the button sits right below KITS
        at(h, place(320, 240, core, List.of()), 2, 34,
                "SUPPORT BSP not drawn: below KITS, as before");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void banned_keeps_to_the_left_half_after_support_bsp(GameTestHelper h) {
        // the first row is filled up to SUPPORT BSP, so BANNED drops to the
        // next row from the left
        List<int[]> core = List.of(TEAM, KITS);
        // SUPPORT BSP ends at 256 + 62 = 318, so the next slot on that row would start at 320,
        // beyond the panel's left edge at 232.
        List<int[]> support = List.of(new int[] {256, 2, 62, 14});
        List<int[]> blocked = new ArrayList<>(core);
        // A 168-wide obstacle covers x 86 to 254, the whole gap between KITS and SUPPORT BSP, so
        // no slot is free earlier on the first row.
        blocked.add(new int[] {86, 2, 168, 14});
        blocked.addAll(support);
        at(h, BannedButtonRow.place(blocked, core, support, panel(640, 360), 640),
                2, 18, "the next row, from the left");
        // a creative-sized panel on a 320 x 240 window
        List<int[]> creative = List.of(new int[] {86, 2, 62, 14});
        List<int[]> keys = new ArrayList<>(core);
        keys.addAll(creative);
        // This panel is given directly rather than through panel(); its left edge at x 62 lies
        // before SUPPORT BSP's end at 148.
        int[] creativePanel = {62, 52, 195, 136};
        at(h, BannedButtonRow.place(keys, core, creative, creativePanel, 320),
                2, 18, "creative 320 x 240: TEAM KITS SUPPORT BSP / BANNED");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void banned_steps_past_other_widgets_after_support_bsp(GameTestHelper h) {
        // another widget right of SUPPORT BSP: BANNED follows it; once the row
        // is full it drops to the next row
        List<int[]> core = List.of(TEAM, KITS);
        List<int[]> support = List.of(new int[] {2, 18, 62, 14});
        List<int[]> blocked = new ArrayList<>(core);
        blocked.addAll(support);
        // Starts at 70, before 66 + a button width would end, so the expected x becomes 70 + 20 +
        // 2 = 92.
        blocked.add(new int[] {70, 18, 20, 14});
        at(h, BannedButtonRow.place(blocked, core, support, panel(455, 256), 455),
                92, 18, "past the other widget");
        // Blocks x 92 to 192; the next free x would be 194, past the panel's edge at 139, and the
        // expected position is (2, 34) = row y 18 + 14 + 2.
        blocked.add(new int[] {92, 18, 100, 14});
        at(h, BannedButtonRow.place(blocked, core, support, panel(455, 256), 455),
                2, 34, "down to the next row");
        h.m_177412_();
    }

    private static void at(GameTestHelper h, int[] got, int x, int y, String what) {
        // Only x and y are compared; width and height of the result are ignored but appear in the
        // failure message.
        h.m_246336_(got[0] == x && got[1] == y,
                what + ": expected " + x + "," + y + ", got " + Arrays.toString(got));
    }
}
