/*
 * Tests three pieces of client logic without drawing: where BannedButtonRow places the
 * banned-blocks button among other widgets, how BannedBlocks.searchMatches reads a query, and the
 * numbers RegionMap picks when framing a box or the player.
 */
package com.tortavik.bsp_region_guard.client;

import static org.junit.jupiter.api.Assertions.*;

import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.protection.BannedBlocks;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class ClientRulesTest {
    /**
     * Rectangles as {x, y, width, height}; KITS starts 2 after TEAM ends at 42.
     */
    static final int[] TEAM = {2, 2, 40, 14}, KITS = {44, 2, 40, 14};

    /**
     * Every widget counts as blocked. The container is 176 x 166, centred on a w x h screen; for
     * 455 x 256 its corner is at (139, 45).
     */
    static String at(List<int[]> core, List<int[]> support, List<int[]> others, int w, int h) {
        List<int[]> blocked = new ArrayList<>(core);
        blocked.addAll(support);
        blocked.addAll(others);
        int[] p = BannedButtonRow.place(blocked, core, support, new int[] {(w - 176) / 2, (h - 166) / 2, 176, 166}, w);
        return p[0] + "," + p[1];
    }

    @Test
    void bannedButtonFollowsTheKeysStepsPastWidgetsAndWraps() {
        assertEquals("2,2", at(List.of(), List.of(), List.of(), 455, 256));
        // KITS ends at 44 + 40 = 84, and the button goes 2 further on, at 86.
        assertEquals("86,2", at(List.of(TEAM, KITS), List.of(), List.of(), 455, 256));
        int[] support = {2, 18, 62, 14};
        // The support widget ends at 64 on row 18, so the button goes to 66.
        assertEquals("66,18", at(List.of(TEAM, KITS), List.of(support), List.of(), 455, 256));
        assertEquals("92,18", at(List.of(TEAM, KITS), List.of(support), List.of(new int[] {70, 18, 20, 14}), 455, 256));
        // A widget reaching x 192 leaves no room on row 18, so the button wraps to row 34, 16
        // lower.
        assertEquals("2,34", at(List.of(TEAM, KITS), List.of(support), List.of(new int[] {70, 18, 122, 14}), 455, 256));
        // On a 640 x 360 screen the support widget starts at 256, which leaves the start of row 18
        // free.
        assertEquals("2,18", at(List.of(TEAM, KITS), List.of(new int[] {256, 2, 62, 14}), List.of(), 640, 360));
    }

    @Test
    void blockSearchMatchesIdNameAndModPrefix() {
        ResourceLocation wool = new ResourceLocation("minecraft:white_wool");
        // Case is ignored, and either the id's path or the shown name can match.
        assertTrue(BannedBlocks.searchMatches("WOOL", wool, "White Wool"));
        assertTrue(BannedBlocks.searchMatches("minecraft:white", wool, "x"));
        assertTrue(BannedBlocks.searchMatches("white wool", wool, "White Wool"));
        // A leading @ word filters by namespace prefix, and the words after it must still match.
        assertTrue(BannedBlocks.searchMatches("@mine wool", wool, "White Wool"));
        assertTrue(BannedBlocks.searchMatches("@minecraft", wool, "White Wool"));
        assertFalse(BannedBlocks.searchMatches("@create wool", wool, "White Wool"));
        assertFalse(BannedBlocks.searchMatches("stone", wool, "White Wool"));
    }

    @Test
    void mapFramesTheRegionOrThePlayer() {
        RegionMap map = RegionMap.create();
        map.size(262, 118);
        map.frame(Cuboid.of(new BlockPos(0, 0, 0), new BlockPos(999, 9, 49)), BlockPos.f_121853_, false);
        assertEquals(List.of(500, 25, 6), List.of(map.cx, map.cz, map.bpp)); // 1000 * 1.4 / 262 rounded up
        // A 3 x 3 box gives 1.
        map.frame(Cuboid.of(new BlockPos(10, 0, 10), new BlockPos(12, 0, 12)), BlockPos.f_121853_, false);
        assertEquals(1, map.bpp);
        map.zoom(3);
        // After zoom(3), framing the player with true gives (-7, 9) and 4; the same call with
        // false gives 2.
        map.frame(null, new BlockPos(-7, 64, 9), true);
        assertEquals(List.of(-7, 9, 4), List.of(map.cx, map.cz, map.bpp));
        map.frame(null, new BlockPos(-7, 64, 9), false);
        assertEquals(2, map.bpp);
    }
}
