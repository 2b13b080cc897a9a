/*
 * Drives the admin plot map from the server side, both directly through PlotMapSync.apply and as
 * packets sent over RegionNetwork.CHANNEL, then checks regions in RegionStore and blocks in the
 * world. The helpers turn an action, two text operands, a low corner, a priority and a confirm
 * flag into a PlotMapActionPacket for a 4 x 3 x 4 box. apply returns the state packet the map
 * would receive, and say keeps only its message. Before each test the player's PlotMap record is
 * forgotten and Tester becomes the sole BSP-Core admin; afterwards the admin list is emptied
 * again.
 */
package com.tortavik.bsp_region_guard.claim;

import static org.junit.jupiter.api.Assertions.*;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_region_guard.StartedGame;
import com.tortavik.bsp_region_guard.client.MapTileCache;
import com.tortavik.bsp_region_guard.client.PlotMapScreen;
import com.tortavik.bsp_region_guard.network.*;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PlotMapTest extends StartedGame {
    @BeforeEach
    void admin() {
        run("/rg claims pvp allow");
        // Forgets what PlotMap holds for this player, so the first undo in
        // undoAndRedoWalkTheHistory finds nothing left over from an earlier test.
        PlotMap.forget(player.m_20148_());
        BSPConfig.ADMINS.set(List.of("Tester"));
    }

    @AfterEach
    void noAdmin() {
        BSPConfig.ADMINS.set(List.of());
    }

    /** An action on the 4 x 3 x 4 box whose low corner is (x, 64, z). */
    private boolean blocks;

    /**
     * The price is fixed at "100" and the corners are (x, 64, z) and (x + 3, 66, z + 3), so x = 20
     * gives a box from 20 to 23 on x and z. The blocks field is passed as the second-to-last
     * argument.
     */
    private PlotMapActionPacket at(String action, String a, String b, int x, int z, int priority, boolean flag) {
        return new PlotMapActionPacket(action, a, b, "100", x, 64, z, x + 3, 66, z + 3, priority, flag, blocks, 0);
    }

    /**
     * Runs the action at once on the server without the channel, so ok(), message(), redo() and
     * askOwner() of the answer can be read straight away.
     */
    private PlotMapStatePacket apply(String action, String a, String b, int x, int z, int priority, boolean flag) {
        return PlotMapSync.apply(player, at(action, a, b, x, z, priority, flag));
    }

    private String say(String action, String a, String b, int x, int z, int priority, boolean flag) {
        return apply(action, a, b, x, z, priority, flag).message();
    }

    /**
     * Null when no region has that id, which the delete and undo checks rely on.
     */
    private Region region(String id) {
        return RegionStore.get(player.m_284548_()).get(id);
    }

    /**
     * Only y 64 is read, the floor of every box built by at.
     */
    private Block block(int x, int z) {
        return player.m_284548_().m_8055_(new BlockPos(x, 64, z)).m_60734_();
    }

    @Test
    void anAdminMovesCopiesBacksUpAndRestoresPlotsOnTheMap() {
        blocks = true;
        // With an empty admin list even /rg map is refused.
        BSPConfig.ADMINS.set(List.of());
        assertEquals("chat: Only BSP-Core admins can use the plot map.", run("/rg map"));
        BSPConfig.ADMINS.set(List.of("Tester"));
        run("/rg plotmap");
        game.tick();
        assertInstanceOf(PlotMapScreen.class, Minecraft.m_91087_().f_91080_);
        // Closes the screen so the next check sees the one opened by /rg map, not the one left
        // from /rg plotmap.
        Minecraft.m_91087_().m_91152_(null);
        run("/rg map");
        game.tick();
        assertInstanceOf(PlotMapScreen.class, Minecraft.m_91087_().f_91080_);

        // Puts a block at (1, 64, 1) inside p's future box; moving p's low corner from 0 to 20
        // should carry it to (21, 64, 21).
        player.m_284548_().m_46597_(new BlockPos(1, 64, 1), Blocks.f_50069_.m_49966_());
        // The order matters: a new plot is locked and must be unlocked before it can move. Twenty
        // ticks give the server time to handle the queued packets.
        for (PlotMapActionPacket p : List.of(at("create", "p", "plot_for_sale", 0, 0, 0, false),
                at("unlock", "p", "", 0, 0, 0, false), at("move", "p", "", 20, 20, 0, false)))
            RegionNetwork.CHANNEL.sendToServer(p);
        game.tick(20);
        // One string holds three checks: p's minX is now 20, the old spot holds f_50016_, and the
        // block arrived at the new spot.
        assertEquals("20 " + Blocks.f_50016_ + " " + Blocks.f_50069_, region("p").bounds().minX() + " " + block(1, 1) + " " + block(21, 21));
        // Paste copies p as p2 at low corner 30, so the block at offset (1, 1) lands at (31, 64,
        // 31); a backup of p is queued behind it.
        RegionNetwork.CHANNEL.sendToServer(at("paste", "p", "p2", 30, 30, 0, false));
        RegionNetwork.CHANNEL.sendToServer(at("backup", "p", "", 0, 0, 0, false));
        game.tick(20);
        assertEquals(Blocks.f_50069_, block(31, 31));
        assertEquals(RegionType.PLOT_FOR_SALE, region("p2").type());

        // After p is renamed to pp, its backup is listed under pp and none remains under the old
        // id p.
        RegionNetwork.CHANNEL.sendToServer(at("rename", "p", "pp", 0, 0, 0, false));
        game.tick();
        String backups = run("/rg plot backups pp");
        assertTrue(backups.startsWith("chat: Backups of pp, newest first:"), backups);
        // Picks the first listed file name ending in __backup.nbt; trim drops the list's
        // indentation.
        String file = backups.lines().filter(l -> l.endsWith("__backup.nbt")).findFirst().orElseThrow().trim();
        assertEquals(List.of(), PlotBlocks.backups(game.server, "p"));
        // Clears the carried block so only the restore can put it back.
        player.m_284548_().m_46597_(new BlockPos(21, 64, 21), Blocks.f_50016_.m_49966_());
        assertEquals("chat: Restoring " + file + "...", run("/rg plot restore " + file));
        game.tick(20);
        assertEquals(Blocks.f_50069_, block(21, 21));
        // A quoted name with a parent-directory step gets the same answer as any unknown backup.
        assertEquals("chat: No backup called ../x.nbt.", run("/rg plot restore \"../x.nbt\""));

        // Asks for two map tiles by key; two ticks let the answer reach MapTileCache, where key 0
        // holds 256 entries and key 99 also has one.
        RegionNetwork.CHANNEL.sendToServer(new MapTilesRequestPacket("minecraft:overworld", true, List.of(0L, 99L)));
        game.tick(2);
        assertEquals(256, MapTileCache.chunk("minecraft:overworld", 0L).length);
        assertNotNull(MapTileCache.chunk("minecraft:overworld", 99L));
    }

    @Test
    void plotsNeedRoomAndOwnersConsent() {
        assertTrue(say("create", "a", "plot_for_sale", 0, 0, 0, false).startsWith("a made: plot for sale, 4 x 4, y 64 to 66"));
        // b from 2 to 5 shares part of a's 0 to 3.
        assertEquals("Can't put it here: it partly overlaps a.", say("create", "b", "plot_for_sale", 2, 2, 0, false));
        // The price text "x" gives no price above 0, so the create is refused.
        assertEquals("A plot for sale needs a price above 0.", PlotMapSync.apply(player, new PlotMapActionPacket(
                "create", "b", "plot_for_sale", "x", 10, 64, 10, 11, 65, 11, 0, false, false, 0)).message());
        // From -1 to 4, b would enclose a entirely, which is refused as covering it.
        PlotMapActionPacket wide = new PlotMapActionPacket("create", "b", "plot_for_sale", "5", -1, 64, -1, 4, 66, 4, 0, false, false, 0);
        assertEquals("Can't put it here: it would cover a.", PlotMapSync.apply(player, wide).message());
        // From 1 to 2, b lies inside a. Priority 0 is refused, while priority 1 on the next line
        // succeeds.
        PlotMapActionPacket inner = new PlotMapActionPacket("create", "b", "plot_for_sale", "5", 1, 64, 1, 2, 65, 2, 0, false, false, 0);
        assertEquals("Can't put it here: it sits inside a, so its priority must be above 0.", PlotMapSync.apply(player, inner).message());
        assertTrue(PlotMapSync.apply(player, new PlotMapActionPacket("create", "b", "plot_for_sale", "5", 1, 64, 1, 2, 65, 2, 1,
                false, false, 0)).ok());
        assertEquals("The map makes protected regions, plots for sale and mines.", say("create", "c", "claim", 40, 40, 0, false));

        // New plots start locked, so moving a needs an unlock first.
        assertEquals("a is locked. Unlock it first.", say("move", "a", "", 20, 20, 0, false));
        say("unlock", "a", "", 0, 0, 0, false);
        // The target spans 20 to 24 on x (5 wide) and 20 to 23 on z, not a's 4 x 4, so the move is
        // refused.
        assertEquals("a keeps its size when moved: 4 x 4, 3 high.", PlotMapSync.apply(player, new PlotMapActionPacket(
                "move", "a", "", "", 20, 64, 20, 24, 66, 23, 0, false, false, 0)).message());
        run("/rg addowner a Tester");
        // Once a has an owner, a move without the confirm flag only asks and sets askOwner; the
        // same move with the flag succeeds.
        PlotMapStatePacket ask = apply("move", "a", "", 40, 40, 0, false);
        assertEquals("Move a, which someone owns? Their builds stay where they are. true", ask.message() + " " + ask.askOwner());
        assertTrue(apply("move", "a", "", 40, 40, 0, true).ok());
        assertEquals(40, region("a").bounds().minX());
        say("create", "c", "protected", 60, 60, 0, false);
        assertEquals("c is not a plot, claim or open area.", say("lock", "c", "", 0, 0, 0, false));

        PlotMapStatePacket nether = apply("view", "minecraft:the_nether", "", 0, 0, 0, true);
        assertEquals("minecraft:the_nether false", nether.dimension() + " " + nether.editable());
        assertEquals("No world mars on this server.", say("view", "mars", "", 0, 0, 0, true));
        // Admin status is checked on each action, so after it is dropped the delete is refused and
        // a stays.
        BSPConfig.ADMINS.set(List.of());
        assertEquals("Only BSP-Core admins can use the plot map.", say("delete", "a", "", 0, 0, 0, false));
        assertNotNull(region("a"));
    }

    @Test
    void undoAndRedoWalkTheHistory() {
        assertEquals("Nothing to undo.", say("undo", "", "", 0, 0, 0, false));
        say("create", "a", "plot_for_sale", 0, 0, 0, false);
        // Undoing the create removes a and leaves one step to redo.
        assertEquals(1, apply("undo", "", "", 0, 0, 0, false).redo());
        assertNull(region("a"));
        assertTrue(apply("redo", "", "", 0, 0, 0, false).ok());
        assertEquals(RegionType.PLOT_FOR_SALE, region("a").type());
        say("unlock", "a", "", 0, 0, 0, false);
        say("move", "a", "", 20, 20, 0, false);
        say("undo", "", "", 0, 0, 0, false);
        assertEquals(0, region("a").bounds().minX());
        // bare has no corners here, as hasCorners after the undo confirms.
        run("/rg define bare");
        // Gives bare the box 2 to 5, which overlaps plot a at 0 to 3.
        say("corners", "bare", "", 2, 2, 0, false);
        assertTrue(apply("undo", "", "", 0, 0, 0, false).ok());
        assertFalse(region("bare").hasCorners());
        assertTrue(apply("redo", "", "", 0, 0, 0, false).ok(), "a protected region may overlap plot a");
        assertEquals(2, region("bare").bounds().minX());
        // A new action empties the redo list.
        say("create", "m", "mine", 50, 50, 0, false);
        assertEquals("Nothing to redo.", say("redo", "", "", 0, 0, 0, false));
        assertTrue(say("shell", "m", "", 0, 0, 0, false).startsWith("m_shell surrounds m by 5 blocks"));
        assertEquals("Region m priority is now 7.", say("priority", "m", "", 0, 0, 7, false));
        // The mine and its shell come back as two history steps: the first undo restores m only,
        // the second m_shell.
        assertEquals("m deleted with its shell. UNDO brings the mine back, a second UNDO its shell.", say("delete", "m", "", 0, 0, 0, false));
        say("undo", "", "", 0, 0, 0, false);
        assertNull(region("m_shell"));
        PlotMapStatePacket back = apply("undo", "", "", 0, 0, 0, false);
        assertEquals(7 + " " + RegionType.MINE, region("m").priority() + " " + region("m").type(), back.message());
        assertNotNull(region("m_shell"));
    }
}
