/*
 * Walks through the first typed steps end to end: taking the wand, setting both corners, defining
 * a region, reading its info and opening the region screen.
 */
package com.tortavik.bsp_region_guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_region_guard.client.RegionScreen;
import com.tortavik.bsp_region_guard.region.RegionStore;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** The README's first steps, typed through the start as a new user would. */
class StartTest extends StartedGame {

    @Test
    void wandCornersDefineInfoAndScreen() {
        assertTrue(run("/rg wand").contains("Region wand given"));
        run("/rg pos1");
        run("move 10 64 10");
        assertTrue(run("/rg pos2").contains("Second corner set to 10, 64, 10"));
        assertTrue(run("/rg define spawn").contains("Region spawn created: (0, 64, 0) to (10, 64, 10)"));
        assertTrue(run("/rg info spawn").contains("Bounds: (0, 64, 0) to (10, 64, 10)"));
        // The inclusive corners make the box 11 by 1 by 11, so the volume is 11 × 11 = 121 blocks
        // of area times a height of 1.
        assertEquals(121, RegionStore.get(player.m_284548_()).get("spawn").bounds().volume());
        run("/rg gui");
        // One tick runs before the client's current screen is checked for the region screen.
        game.tick();
        assertTrue(Minecraft.m_91087_().f_91080_ instanceof RegionScreen);
    }
}
