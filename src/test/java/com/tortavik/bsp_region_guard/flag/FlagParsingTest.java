/*
 * Calls the flag classes' parse, save and load directly with a context that holds no player: state
 * words round-trip through storage, numbers are trimmed, booleans take only their fixed words, an
 * all-blank string set is refused and flag names must be lower-case words joined by dashes.
 */
package com.tortavik.bsp_region_guard.flag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.minecraft.nbt.StringTag;

import org.junit.jupiter.api.Test;

/** Flag parsing and storage that typing /rg flag does not reach (RegionAdminTest types the rest). */
class FlagParsingTest {

    /**
     * Both fields are null, so every parse below must work without a player or level.
     */
    private static final FlagContext NO_PLAYER = new FlagContext(null, null);

    @Test
    void stateTakesItsWordsAndRoundTrips() {
        StateFlag flag = new StateFlag("t-state", State.ALLOW, false, null);
        // "Off" is matched without regard to case and gives DENY, and saving then loading returns
        // the same value.
        assertEquals(State.DENY, flag.load(flag.save(flag.parse("Off", NO_PLAYER))));
        // A string tag that holds no state word loads as null instead of throwing.
        assertNull(flag.load(StringTag.m_129297_("maybe")));
    }

    @Test
    void numbersAreTrimmedAndBooleansRefuseOtherText() {
        // Spaces around the number are removed before it is read, so " 12 " gives 12.
        assertEquals(12, new IntFlag("t-int", null).parse(" 12 ", NO_PLAYER));
        assertThrows(IllegalArgumentException.class, () -> new DoubleFlag("t-double", null).parse("x", NO_PLAYER));
        // Boolean words are matched without regard to case, so "ON" is true.
        assertEquals(true, new BooleanFlag("t-bool", null).parse("ON", NO_PLAYER));
        // Text outside the boolean words, even a digit, throws instead of being read as true or
        // false.
        assertThrows(IllegalArgumentException.class, () -> new BooleanFlag("t-bool2", null).parse("2", NO_PLAYER));
    }

    @Test
    void aBlankStringSetIsRefused() {
        // Splitting " , " at the comma leaves only blank entries, and a set with nothing in it is
        // refused.
        assertThrows(IllegalArgumentException.class, () -> new StringSetFlag("t-set").parse(" , ", NO_PLAYER));
    }

    @Test
    void flagNamesAreLowerCaseWordsWithDashes() {
        // The check runs in the constructor, so upper-case letters or an underscore fail before
        // the flag can be used.
        assertThrows(IllegalArgumentException.class, () -> new IntFlag("Bad_Name", null));
    }
}
