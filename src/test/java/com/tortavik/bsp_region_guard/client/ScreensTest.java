/*
 * Walks several screens end to end on the in-process client. The first test saves a mine fill, a
 * sale marker and a banned block through the region editor, then uses the plot map screen. The
 * second triggers popups and views from movement, the inventory, a land office block, a purchase
 * and an edge prompt, and checks the UI scale. The third toggles region outlines with a key and
 * then leaves the world. After each test the admins are cleared and the UI scale is set back to
 * 2.0.
 */
package com.tortavik.bsp_region_guard.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;
import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.api.BspBank;
import com.tortavik.bsp_region_guard.RegionGuardClientConfig;
import com.tortavik.bsp_region_guard.api.client.BannedListView;
import com.tortavik.bsp_region_guard.api.client.OfficePlotsView;
import com.tortavik.bsp_region_guard.network.EdgePromptPacket;
import com.tortavik.bsp_region_guard.network.RegionNetwork;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ScreensTest extends ScreenGame {
    final Minecraft mc = Minecraft.m_91087_();

    Region region(String id) {
        return RegionStore.get(player.m_284548_()).get(id);
    }

    /**
     * Runs each ;-separated line, then one tick so the answers arrive.
     */
    void lines(String lines) {
        for (String l : lines.split(";")) run(l);
        game.tick();
    }

    @AfterEach
    void defaults() {
        BSPConfig.ADMINS.set(List.of());
        RegionGuardClientConfig.UI_SCALE.set(2.0);
    }

    @Test
    void editorsSaveAFillALookABanAndThePlotMapShowsTilesAndActs() {
        lines("/rg claims pvp allow;/rg pos1;move 10 70 10;/rg pos2;/rg define pit;/rg mine create pit;move 20 64 20;/rg pos1;move 30 70 30;/rg pos2;/rg define lot;/rg sale lot 100;/rg gui");
        click("pit");
        click("tab.mine");
        click("fill.edit");
        // Clicks the cell 5 right and 23 down from the typed text, scaled by the screen's scale.
        pickFirst("minecraft:stone", 5, 23);
        click("fill.save");
        // A single pick is saved with weight 1000.
        assertEquals("minecraft:stone=1000", RegionClient.detail().data().get("fill"));
        click("lot");
        click("tab.sale");
        click("look.button");
        click("look_marker.beacon");
        click("look.save");
        assertTrue(RegionClient.detail().data().get("look").contains("marker:\"beacon\""));
        click("tab.banned");
        click("rule.place");
        InputConstants.HELD.add(340); // shift-click bans with the chosen rule
        // A negative dx reaches a cell to the left of the typed query.
        pickFirst("minecraft:dirt", -104, 22);
        InputConstants.HELD.clear();
        assertEquals("minecraft:dirt", RegionClient.detail().flags().get("deny-place"));

        BSPConfig.ADMINS.set(List.of("Tester"));
        // A block at (1, 64, 1) gives tile 0 something to show.
        player.m_284548_().m_46597_(new BlockPos(1, 64, 1), Blocks.f_50069_.m_49966_());
        run("/rg plotmap");
        game.tick();
        assertInstanceOf(PlotMapScreen.class, screen());
        frame(); // drawing asks for the tiles in view
        game.tick();
        assertNotNull(MapTileCache.chunk("minecraft:overworld", 0L), "the tiles came");
        click("lot", 1); // its row in the list
        click("+");
        // + raised lot's priority from 0 to 1.
        assertEquals(1, region("lot").priority());
        click("delete"); // armed for lot
        click("pit", 1);
        click("delete");
        assertNotNull(region("pit"), "picking another plot disarms the delete");
        // The flags tab leaves the plot map for the region screen.
        click("tab.flags");
        assertInstanceOf(RegionScreen.class, screen());
    }

    @Test
    void popupsAndViewsOpenFromTheirTriggersAndAnswer() {
        // lot bans placing dirt; keep, from (20, 64, 0) to (30, 70, 10), bans carrying tnt; a land
        // office block stands at (40, 64, 40).
        lines("/rg claims pvp allow;/rg pos1;move 10 70 10;/rg pos2;/rg define lot;/rg sale lot 100;/rg flag lot deny-place minecraft:dirt;move 20 64 0;/rg pos1;move 30 70 10;/rg pos2;/rg define keep;/rg flag keep deny-carry minecraft:tnt;place 40 64 40 bsp_core:land_office");
        player.m_150109_().m_36054_(new ItemStack(Items.f_41996_));
        // Stepping from x 19 to 21 while holding the item added above would enter keep, so the
        // player stays at 19 and BannedPopupScreen opens.
        run("move 19 64 5");
        game.tick();
        run("move 21 64 5");
        game.tick();
        assertInstanceOf(BannedPopupScreen.class, screen());
        assertEquals(19, player.m_20185_(), "kept out");
        click("ok");
        assertNull(screen());

        run("move 5 64 5");
        mc.m_91152_(new InventoryScreen(mc.f_91074_));
        game.tick(); // the button shows once the server's list came
        click("banned_button");
        // lot has one place ban, the dirt rule.
        assertTrue(screen() instanceof BannedHereScreen && frame().contains("player_rule.place 1"));
        // A one-element array lets the callback store the count; it stays -1 until the answer
        // arrives a tick later.
        int[] count = {-1};
        BannedListView.count("keep", n -> count[0] = n);
        game.tick();
        assertEquals(1, count[0]);
        // The land office screen opened at its block lists lot, which is for sale.
        OfficePlotsView.open(new BlockPos(40, 64, 40));
        game.tick();
        assertTrue(screen() instanceof OfficePlotsScreen && frame().contains("lot"));
        BannedListView.open("lot");
        game.tick();
        assertInstanceOf(BannedHereScreen.class, screen());

        BSPConfig.ADMINS.set(List.of("Tester"));
        // The credit covers lot's price of 100, so /claim buy succeeds from outside the plot.
        BspBank.credit(game.server, player.m_20148_(), 1000, "test", "start", ok -> {});
        mc.m_91152_(null);
        run("move 50 64 50");
        run("/claim buy lot");
        game.tick();
        assertInstanceOf(PlotBoughtScreen.class, screen());
        click("bought.teleport");
        // The teleport on the bought screen lands at x 5.5.
        assertEquals(5.5, player.m_20185_(), 0.01);

        RegionNetwork.sendTo(player, new EdgePromptPacket(7, "there", "minecraft:overworld", 1, 2));
        game.tick();
        // Setting the same screen again lays it out at the new scale; its first text is twice as
        // wide at 2.0 as at 1.0.
        RegionGuardClientConfig.UI_SCALE.set(1.0);
        mc.m_91152_(screen());
        int small = drawn().get(0).width();
        RegionGuardClientConfig.UI_SCALE.set(2.0);
        mc.m_91152_(screen());
        assertEquals(2 * small, drawn().get(0).width(), "drawn at the configured scale");
        click("stay");
        assertNull(screen());
    }

    @Test
    void showRegionsKeyOutlinesAndLoggingOutClears() {
        lines("move 400 64 0;/rg pos1;move 410 70 10;/rg pos2;/rg define spawn;move 405 66 -20"); // the client's player follows
        ClientSetup.SHOW_REGIONS.press();
        game.tick();
        assertTrue(RegionClient.showRegions());
        assertEquals("actionbar: bsp_region_guard.regions_shown", mc.f_91074_.received.get(mc.f_91074_.received.size() - 1));
        mc.renderFrame(0, 0);
        // The region's label is drawn in the world frame while outlines are on.
        assertTrue(GuiGraphics.drawn.stream().anyMatch(d -> d.text().equals("spawn")), "its label is drawn");
        // Leaving clears the client's region list and turns outlines off.
        mc.leave();
        assertNull(RegionClient.list());
        assertFalse(RegionClient.showRegions());
    }
}
