/*
 * Chooses a free on-screen spot for the "banned here" button. place picks a starting row from the
 * core and support button rectangles, moves right of the buttons on that row, then repeatedly
 * jumps past any blocked rectangle or the vertically stretched panel. It wraps to a new row when
 * the button would pass the screen's middle.
 */
package com.tortavik.bsp_region_guard.client;

import java.util.List;

/**
 * Where the "banned here" button goes on a screen. Pure arithmetic on
 * rectangles given as {x, y, width, height}.
 */
public final class BannedButtonRow {
    public static final int W = 40;
    public static final int H = 14;
    public static final int GAP = 2;
    public static final int MARGIN = 2;

    /**
     * The panel is padded by this many pixels above and below; for example, panel {100,50,80,60}
     * becomes the band {100,18,80,124}.
     */
    static final int TAB_ROWS = 32;

    private BannedButtonRow() {}

    /**
     * Where the button goes, as {x, y}. The row starts on the lowest
     * {@code support} row, or else the highest {@code core} row, right of the
     * buttons on that row; it then steps past {@code blocked} rectangles and
     * the panel stretched {@link #TAB_ROWS} up and down, wrapping to a new row
     * at the middle of the screen.
     */
    public static int[] place(List<int[]> blocked, List<int[]> core, List<int[]> support, int[] panel,
            int screenWidth) {
        int x = MARGIN;
        int y = MARGIN;
        if (!core.isEmpty() || !support.isEmpty()) {
            // With support rows, the lowest one (largest y) is used; otherwise the topmost core
            // row (smallest y) is used.
            y = support.isEmpty() ? core.stream().mapToInt(r -> r[1]).min().getAsInt()
                    : support.stream().mapToInt(r -> r[1]).max().getAsInt();
            for (List<int[]> keys : List.of(core, support)) {
                for (int[] k : keys) {
                    // For example, a key at x 10 with width 20 on that row moves x to 32.
                    if (k[1] == y) x = Math.max(x, k[0] + k[2] + GAP);
                }
            }
            // Wrapping at this stage happens only when there are support rows.
            if (!support.isEmpty() && x + W > screenWidth / 2) {
                x = MARGIN;
                y += H + GAP;
            }
        }
        int[] panelBand = {panel[0], panel[1] - TAB_ROWS, panel[2], panel[3] + 2 * TAB_ROWS};
        // Step past whatever already stands at the spot, a bounded number of times.
        for (int tries = 0; tries < 64; tries++) {
            int[] hit = overlap(blocked, panelBand, x, y);
            if (hit == null) return new int[] {x, y};
            x = hit[0] + hit[2] + GAP;
            if (x + W > screenWidth / 2) {
                x = MARGIN;
                y += H + GAP;
            }
        }
        return new int[] {x, y};
    }

    private static int[] overlap(List<int[]> blocked, int[] panelBand, int x, int y) {
        for (int[] b : blocked) if (hits(b, x, y)) return b;
        return hits(panelBand, x, y) ? panelBand : null;
    }

    private static boolean hits(int[] b, int x, int y) {
        // The comparisons are strict, so rectangles that only share an edge do not count as
        // hitting.
        return x < b[0] + b[2] && x + W > b[0] && y < b[1] + b[3] && y + H > b[1];
    }
}
