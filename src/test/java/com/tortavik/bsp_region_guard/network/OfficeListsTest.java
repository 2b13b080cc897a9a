/*
 * Tests a Land Office's plot list: edits are sent as OfficeEditPacket over the network channel, or
 * passed straight to OfficeSync.change to read its reply. plots() puts plots a and b up for sale
 * and places the office, and listed() reads how many plots the office offers and whether b is one
 * of them, which is how each edit's effect shows.
 */
package com.tortavik.bsp_region_guard.network;

import static org.junit.jupiter.api.Assertions.*;

import com.tortavik.bsp_region_guard.StartedGame;
import com.tortavik.bsp_region_guard.api.ClaimService;
import com.tortavik.bsp_region_guard.api.RegionGuardApi;
import com.tortavik.bsp_region_guard.client.OfficePlotsScreen;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.region.RegionStore;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Plots a (0..3) and b (10..13) for sale, a Land Office at (5,64,5). */
class OfficeListsTest extends StartedGame {
    private final BlockPos office = new BlockPos(5, 64, 5);

    @BeforeEach
    void plots() {
        // Each move sets the position that the following pos1 or pos2 takes, and both plots must
        // exist and be for sale before the office is placed.
        for (String l : new String[] {"/rg claims pvp allow", "move 0 64 0", "/rg pos1", "move 3 64 3", "/rg pos2", "/rg define a",
                "/rg sale a 100", "move 10 64 10", "/rg pos1", "move 13 64 13", "/rg pos2", "/rg define b", "/rg sale b 50",
                "place 5 64 5 bsp_core:land_office", "/rg wand"}) run(l);
    }

    /**
     * The tick lets the server handle the packet before the next assertion reads the result.
     */
    private void edit(String action, String a, String b) {
        RegionNetwork.CHANNEL.sendToServer(new OfficeEditPacket(office, action, a, b));
        game.tick();
    }

    /**
     * Gives "<count> <b listed>", for example "2 true" when the office offers both plots.
     */
    private String listed() {
        ClaimService claims = RegionGuardApi.get().claims();
        return claims.plotsForSale(player.m_284548_(), office).size() + " " + claims.listedAt(player.m_284548_(), office, "b");
    }

    @Test
    void theWandOpensTheOfficeAndItsEditsChooseThePlots() {
        run("sneak");
        // Using the office block while sneaking opens OfficePlotsScreen on the client after one
        // tick.
        run("use 5 64 5");
        game.tick();
        assertInstanceOf(OfficePlotsScreen.class, Minecraft.m_91087_().f_91080_);
        assertEquals("2 true", listed());
        // Ticking a plot switches the office to its chosen plots, so only a remains and b is
        // dropped: "1 false".
        edit("tick", "a", "");
        assertEquals("1 false", listed());
        // "North Row" is stored as "north_row": lower case, with the space turned into an
        // underscore.
        edit("set_group", "b", "North Row");
        assertEquals("north_row", RegionStore.get(player.m_284548_()).get("b").flag(Flags.SALE_GROUP));
        // Ticking the group brings b back through the group, next to the ticked a: "2 true".
        edit("tick_group", "north_row", "");
        assertEquals("2 true", listed());
        edit("untick", "a", "");
        edit("untick_group", "north_row", "");
        // "north" matches b, and b is ticked as a plot, not through its group, as the state below
        // shows.
        edit("tick_matching", "north", "");
        OfficeStatePacket state = OfficeSync.state(player.m_284548_(), office, "");
        assertEquals("true [b] [] [north_row]", state.chosenOnly() + " " + state.tickedPlots() + " " + state.tickedGroups() + " " + state.groups());
        // With nothing ticked and only chosen plots listed, the office offers none: "0 false".
        edit("clear", "", "");
        assertEquals("0 false", listed());
        // Mode 0 goes back to listing every plot for sale.
        edit("mode", "0", "");
        assertEquals("2 true", listed());
    }

    @Test
    void officeEditsAreCheckedBeforeTheyChangeAnything() {
        var level = player.m_284548_();
        // A match that finds no plot changes nothing and only returns its reason.
        assertEquals("Nothing to tick: no plot for sale matches.", OfficeSync.change(level, new OfficeEditPacket(office, "tick_matching", "zzz", "")));
        assertEquals("This office now lists only the chosen plots and groups.", OfficeSync.change(level, new OfficeEditPacket(office, "tick", "b", "")));
        // The dot breaks the name rule, so no group is made.
        assertEquals("A group name is 1 to 32 letters, digits, - or _.", OfficeSync.change(level, new OfficeEditPacket(office, "new_group", "a.b", "")));
        assertEquals("Group south made. Put plots in it on the PLOTS tab.", OfficeSync.change(level, new OfficeEditPacket(office, "new_group", "South", "")));
        assertEquals("That plot is no longer for sale.", OfficeSync.change(level, new OfficeEditPacket(office, "set_group", "__global__", "x")));
        // A blank group name takes b out of any group.
        assertEquals("b is in no group.", OfficeSync.change(level, new OfficeEditPacket(office, "set_group", "b", " ")));
        // The new group stays in the list though no plot is in it yet.
        assertEquals(List.of("south"), OfficeSync.state(level, office, "").groups());

        // At permission level 0 the edit is refused, and the list keeps only b: "1 true".
        player.permissionLevel = 0;
        edit("clear", "", "");
        assertEquals("actionbar: Only admins can choose a Land Office's plots.", player.received.get(player.received.size() - 1));
        assertEquals("1 true", listed());
        player.permissionLevel = 2;
        // Once the office block is replaced, an edit at its position is refused.
        player.m_284548_().m_46597_(office, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_());
        edit("clear", "", "");
        assertEquals("actionbar: There is no Land Office there any more.", player.received.get(player.received.size() - 1));
    }
}
