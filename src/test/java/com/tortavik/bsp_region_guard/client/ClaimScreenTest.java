/*
 * Plays a non-operator who owns two claims, home and shed, through the claim screen opened by the
 * wand's sneak-use. It clicks controls by their drawn labels and checks the server's region after
 * each click. Bob joins as a second player so his name can be typed in as a member.
 */
package com.tortavik.bsp_region_guard.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;
import java.util.UUID;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.junit.jupiter.api.Test;

class ClaimScreenTest extends ScreenGame {
    Region region(String id) {
        return RegionStore.get(player.m_284548_()).get(id);
    }

    String last() {
        return player.received.get(player.received.size() - 1);
    }

    @Test
    void nonEditorWandGuiAndSelectOpenItAndItsActionsAct() {
        // Defines home from the player's starting spot to (10, 70, 10) and shed from (20, 64, 20)
        // to (30, 70, 30), then gives the wand.
        for (String l : "/rg claims pvp allow;/rg pos1;move 10 70 10;/rg pos2;/rg define home;move 20 64 20;/rg pos1;move 30 70 30;/rg pos2;/rg define shed;/rg wand".split(";")) run(l);
        for (String id : new String[] {"home", "shed"}) {
            region(id).setType(RegionType.CLAIM);
            region(id).addOwner(player.m_20148_());
        }
        ServerPlayer bob = new ServerPlayer(game.server, player.m_284548_(), new GameProfile(UUID.nameUUIDFromBytes("Bob".getBytes()), "Bob"));
        // Gives Bob a connection and handler before he joins the player list.
        new ServerGamePacketListenerImpl(game.server, new Connection(PacketFlow.SERVERBOUND), bob);
        game.server.m_6846_().join(bob);
        // Drops operator rights, so the sneak-use opens ClaimScreen, as asserted below.
        player.permissionLevel = 0;
        player.setShiftKeyDown(true);
        run("use 0 64 0");
        game.tick();
        assertTrue(screen() instanceof ClaimScreen && frame().contains("shed"));
        click(">"); // select: the server answers with the claim to open
        assertTrue(frame().contains("home"));
        click("add_member");
        type("Bob");
        assertTrue(region("home").isMember(bob.m_20148_()));
        click("Bob  x");
        assertFalse(region("home").isMember(bob.m_20148_()));
        click("str"); // the first rule's switch: not set -> allow
        assertEquals(1, region("home").flags().size());
        click("list.members");
        click("mem");
        // Opening the members list fills lists.memberSet in the client's detail.
        assertNotEquals("", RegionClient.detail().data().get("lists.memberSet"));
        // /claim gui answers nothing in chat and reopens the screen on shed after a tick.
        assertTrue(run("/claim gui").isEmpty());
        game.tick();
        assertTrue(frame().contains("shed"));
        click("teleport");
        assertEquals("actionbar: Teleported to shed.", last());
        click("plot_tool");
        assertTrue(last().startsWith("actionbar: Plot tool given"));
        click("enlarge"); // over the wand's outline: BSP-Core's Land Office is staged
        assertTrue(last().contains("land_office staged 20,20 to 30,30"));
        // Giving up takes two clicks: after the first, shed still exists until really_give_up is
        // clicked.
        click("give_up_this_claim");
        assertNotNull(region("shed"));
        click("really_give_up");
        assertNull(region("shed"));
    }
}
