package com.tortavik.bsp_region_guard.flag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;

import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

/** Flag value parsing for each flag type that needs no level: what is taken and what is refused. */
class FlagParsingTest {

    private static final FlagContext NO_PLAYER = new FlagContext(null, null);

    @Test
    void stateTakesItsWordsAndRoundTrips() {
        StateFlag flag = new StateFlag("t-state", State.ALLOW, false, null);
        assertEquals(State.DENY, flag.parse("Off", NO_PLAYER));
        assertEquals(State.ALLOW, flag.load(flag.save(flag.parse("yes", NO_PLAYER))));
        assertNull(flag.load(StringTag.m_129297_("maybe")));
        assertThrows(IllegalArgumentException.class, () -> flag.parse("maybe", NO_PLAYER));
    }

    @Test
    void numbersAndBooleansRefuseOtherText() {
        assertEquals(12, new IntFlag("t-int", null).parse(" 12 ", NO_PLAYER));
        assertThrows(IllegalArgumentException.class, () -> new IntFlag("t-int2", null).parse("1.5", NO_PLAYER));
        assertEquals(2.5, new DoubleFlag("t-double", null).parse("2.5", NO_PLAYER));
        assertThrows(IllegalArgumentException.class, () -> new DoubleFlag("t-double2", null).parse("x", NO_PLAYER));
        assertEquals(true, new BooleanFlag("t-bool", null).parse("ON", NO_PLAYER));
        assertThrows(IllegalArgumentException.class, () -> new BooleanFlag("t-bool2", null).parse("2", NO_PLAYER));
    }

    @Test
    void stringSetSplitsOnCommasAndSpaces() {
        StringSetFlag flag = new StringSetFlag("t-set");
        assertEquals(Set.of("a", "b", "c"), flag.parse("b, a c", NO_PLAYER));
        assertThrows(IllegalArgumentException.class, () -> flag.parse(" , ", NO_PLAYER));
    }

    @Test
    void choicesAndGameModesTakeOnlyTheirWords() {
        StringFlag choice = new StringFlag("t-choice", null, "clear", "downfall");
        assertEquals("downfall", choice.parse("DownFall", NO_PLAYER));
        assertThrows(IllegalArgumentException.class, () -> choice.parse("rain", NO_PLAYER));
        assertEquals("Free Text", new StringFlag("t-text", null).parse("Free Text", NO_PLAYER));
        GameModeFlag mode = new GameModeFlag("t-mode");
        assertEquals(GameType.SURVIVAL, mode.load(mode.save(mode.parse("Survival", NO_PLAYER))));
        assertThrows(IllegalArgumentException.class, () -> mode.parse("flying", NO_PLAYER));
    }

    @Test
    void flagNamesAreLowerCaseWordsWithDashes() {
        assertThrows(IllegalArgumentException.class, () -> new IntFlag("Bad_Name", null));
    }
}
