/*
 * Checks Region's static id helpers and its two special shapes without a running game. validateId
 * lowercases an accepted id and throws IllegalArgumentException for empty, spaced, dotted,
 * accented or over-32-character ones, while idFor turns a free-form name into an id. The global
 * region is unbounded with the lowest priority, and the cornerless one contains nothing that is
 * checked.
 */
package com.tortavik.bsp_region_guard.region;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_region_guard.api.Cuboid;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** The id rules, the global region and the cornerless region. */
class RegionRulesTest {

    @Test
    void idsAreCheckedAndDerivedFromNames() {
        assertEquals("spawn-1", Region.validateId("Spawn-1"));
        assertEquals("__global__", Region.validateId("__global__"));
        assertEquals(32, Region.validateId("x".repeat(32)).length());
        for (String bad : new String[] {"", "a b", "a.b", "x".repeat(33), "caf\u00e9"}) {
            assertThrows(IllegalArgumentException.class, () -> Region.validateId(bad), bad);
        }
        // The constructor applies the same check, so the name Spawn gives the id spawn.
        assertEquals("spawn", new Region("Spawn", Level.f_46428_, Region.NO_CORNERS, RegionType.PROTECTED).id());
        // idFor trims, lowercases, turns the space into an underscore and drops #, so "  My Farm
        // #2 " becomes my_farm_2; a name made only of symbols gives an empty id instead of
        // throwing, and 40 characters are cut to 32.
        assertEquals("my_farm_2", Region.idFor("  My Farm #2 "));
        assertEquals("", Region.idFor("#!"));
        assertEquals("a".repeat(32), Region.idFor("a".repeat(40)));
    }

    @Test
    void theGlobalRegionIsEverywhereAndLowest() {
        Region global = Region.global(Level.f_46428_);
        // The global region counts as having corners and contains any point, here 12345, -64,
        // -999.
        assertTrue(global.isGlobal() && global.hasCorners() && global.contains(12345, -64, -999));
        assertEquals(Integer.MIN_VALUE, global.priority());
        // Its priority and bounds cannot be changed, and it keeps Integer.MIN_VALUE through save
        // and load.
        assertThrows(IllegalStateException.class, () -> global.setPriority(0));
        assertThrows(IllegalStateException.class, () -> global.setBounds(new Cuboid(0, 0, 0, 1, 1, 1)));
        Region loaded = Region.load(global.save());
        assertTrue(loaded.isGlobal());
        assertEquals(Integer.MIN_VALUE, loaded.priority());
        Region lone = new Region("lone", Level.f_46428_, Region.NO_CORNERS, RegionType.PROTECTED);
        // A region made with NO_CORNERS is neither global nor cornered, and does not contain 0,
        // -30000, 0.
        assertFalse(lone.isGlobal() || lone.hasCorners() || lone.contains(0, -30_000, 0));
    }
}
