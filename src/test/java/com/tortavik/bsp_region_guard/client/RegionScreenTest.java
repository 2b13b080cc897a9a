/*
 * Each test opens RegionScreen on the region spawn through open(), switches to one tab and works
 * one control by its drawn label. It then checks the server's region or the detail the client
 * received. ScreenGame ticks the game after every click and typed line, so results can be asserted
 * right away.
 */
package com.tortavik.bsp_region_guard.client;

import static org.junit.jupiter.api.Assertions.*;

import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import com.tortavik.bsp_core.BSPConfig;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RegionScreenTest extends ScreenGame {
    Region region(String id) {
        return RegionStore.get(player.m_284548_()).get(id);
    }

    @AfterEach
    void noAdmins() {
        // The wipe test makes Tester an admin; clearing the shared config keeps other tests
        // unaffected.
        BSPConfig.ADMINS.set(List.of());
    }

    /** Regions spawn and other (a mine); the wand's sneak-use opens the screen on spawn. */
    void open() {
        for (String l : "/rg pos1;move 10 70 10;/rg pos2;/rg define spawn;move 20 64 20;/rg pos1;move 30 70 30;/rg pos2;/rg define other;/rg mine create other;/rg wand;/rg claims pvp allow;sneak;use 0 64 0".split(";")) run(l);
        game.tick();
        assertInstanceOf(RegionScreen.class, screen());
        // Selects spawn in the list so later tabs act on it.
        click("spawn");
    }

    @Test
    void flagsTabSetsAFlag() {
        open();
        click("state.deny"); // first flag row: passthrough
        assertEquals("deny", RegionClient.detail().flags().get("passthrough"));
    }

    @Test
    void accessTabAddsAMember() {
        open();
        click("tab.access");
        click("add_a_player");
        type("Tester");
        // Typing the name and Enter made Tester a member of spawn on the server.
        assertTrue(region("spawn").isMember(player.m_20148_()));
    }

    @Test
    void ranksTabAddsARank() {
        open();
        click("tab.ranks");
        click("type_a_rank");
        type("vip");
        assertTrue(region("spawn").hasRank("vip"));
    }

    @Test
    void saleTabSetsThePrice() {
        open();
        click("tab.sale");
        click("set_price");
        type("50");
        // The price comes back as text in the detail's data.
        assertEquals("50", RegionClient.detail().data().get("price"));
    }

    @Test
    void teleportTabTeleports() {
        open();
        click("tab.teleport");
        click("go");
        assertTrue(frame().contains("Teleported to spawn."));
        // The teleport lands within 0.6 of x 5.5.
        assertEquals(5.5, player.m_20185_(), 0.6);
    }

    @Test
    void infoTabRaisesThePriority() {
        open();
        click("tab.info");
        // Priority goes from 0 to 10 in one click.
        click("+10");
        assertEquals(10, region("spawn").priority());
    }

    @Test
    void mineTabMakesAMine() {
        open();
        click("tab.mine");
        click("make_this_a_mine");
        assertEquals(RegionType.MINE, region("spawn").type());
    }

    @Test
    void borderTabSetsTheWorldBorder() {
        open();
        // Selects the world default before opening the border tab; the typed size comes back as
        // borderSize.
        click("World default");
        click("tab.border");
        click("set");
        type("200");
        assertEquals("200", RegionClient.detail().data().get("borderSize"));
    }

    @Test
    void bannedTabOpensTheBlockList() {
        open();
        click("tab.banned");
        assertInstanceOf(BannedBlocksScreen.class, screen());
        // Key 256 is GLFW's Escape, which returns to the region screen.
        screen().m_7933_(256, 0, 0);
        assertInstanceOf(RegionScreen.class, screen());
    }

    @Test
    void filterAndSearchNarrowTheList() {
        open();
        click("filter.mine"); // rows show their type letter: other M, spawn P
        assertTrue(frame().contains("M") && !frame().contains("P"));
        click("filter.all");
        click("search_regions");
        type("oth");
        assertTrue(frame().contains("other") && !frame().contains("W"));
    }

    @Test
    void wipeTakesOnlyTheShownCode() {
        open();
        click("tab.info");
        // Turns spawn into a claim so the claim filter and its one-region wipe include it.
        click("type.claim");
        BSPConfig.ADMINS.set(List.of("Tester"));
        click("filter.claim");
        click("wipe_all.one");
        type("wrong"); // answered on a later tick: the code field stays open for another try
        assertTrue(frame().contains("wipe_button"));
        var shown = frame();
        // Types the text drawn right after the wipe_type label, the code the screen asks for;
        // spawn is then gone.
        type(shown.get(shown.indexOf("wipe_type") + 1));
        assertNull(region("spawn"));
    }
}
