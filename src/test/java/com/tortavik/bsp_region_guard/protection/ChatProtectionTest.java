/*
 * Checks that command and chat rules are judged by where each player stands. blocked-cmds and
 * allowed-cmds apply at the sender's position, and admins pass them. send-chat is judged where the
 * sender stands and receive-chat where each receiver stands. run returns what the sending player
 * received, so each reply is read straight from its result.
 */
package com.tortavik.bsp_region_guard.protection;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class ChatProtectionTest extends ProtectedGame {

    @Test
    void commandsFollowWhereThePlayerStands() {
        Region r = region("r");
        at(player, IN);
        // blocked-cmds takes a comma list, and inside r a blocked /rg gets an actionbar refusal
        // instead of the region list.
        run("/rg flag r blocked-cmds /rg,home");
        assertTrue(run("/rg list").contains("actionbar: You can't use /rg here."));
        // At x 40, z 40 the player is outside r (0..10), so the same command lists r.
        run("move 40 64 40");
        assertTrue(run("/rg list").contains("r (0, 0, 0)"));
        run("move 5 64 5");
        // Back inside at 5, 5, putting Tester on the admin list lets the blocked command through.
        admin("Tester");
        assertTrue(run("/rg list").contains("r (0, 0, 0)"));
        set(r, Flags.BLOCKED_CMDS, null);
        // With blocked-cmds cleared and only home allowed, /rg is refused once the admin list is
        // emptied again.
        run("/rg flag r allowed-cmds home");
        admin();
        assertTrue(run("/rg list").contains("can't use /rg"));
        // Admin again so this /rg flag command is not itself refused by the allowed-cmds list.
        admin("Tester");
        run("/rg flag r allowed-cmds rg");
        admin();
        assertTrue(run("/rg list").contains("r (0, 0, 0)"));
    }

    @Test
    void chatFollowsWhereSenderAndReceiverStand() {
        set(region("r"), Flags.SEND_CHAT, State.DENY);
        // Bob stands at OUT, outside r, so only the sender's position decides the send-chat deny.
        ServerPlayer bob = other("Bob", OUT);
        run("move 5 64 5");
        // The refused message reaches neither the sender's chat nor Bob.
        assertTrue(run("hello").contains("actionbar: You can't do that here."));
        assertFalse(bob.received.toString().contains("hello"));
        run("move 40 64 40");
        assertTrue(run("hi").contains("chat: <Tester> hi"));
        assertTrue(bob.received.contains("chat: <Tester> hi"));

        set(region("quiet", 38, 42, RegionType.PROTECTED), Flags.RECEIVE_CHAT, State.DENY);
        // quiet (38..42) covers Bob at 40, 40 and denies receive-chat; the sender at 20, 20 is
        // outside both regions, so the sender sees the line and Bob does not.
        run("move 20 64 20");
        assertTrue(run("one").contains("chat: <Tester> one"));
        assertFalse(bob.received.contains("chat: <Tester> one"));
        // As an admin, Bob receives despite standing in quiet.
        admin("Bob");
        run("two");
        assertTrue(bob.received.contains("chat: <Tester> two"));
        admin("Tester");
        // Tester is still admin here, so sending from inside r, where send-chat is denied, goes
        // through.
        run("move 5 64 5");
        assertTrue(run("three").contains("chat: <Tester> three"));
    }
}
