/*
 * Exercises region triggers end to end: the commands that add, list and remove them, the
 * completions offered while typing them, the moves they cause on enter, exit, timer and shutdown,
 * and the RegionTriggerEvent each posts on the Forge bus. Regions are built by running moves and
 * /rg pos1, pos2 and define through the harness. Each test's listener is removed in finally so
 * later tests do not see it. Triggers.parse is also called directly to check destination forms and
 * error messages.
 */
package com.tortavik.bsp_region_guard.trigger;

import static org.junit.jupiter.api.Assertions.*;

import com.tortavik.bsp_region_guard.StartedGame;
import com.tortavik.bsp_region_guard.api.event.RegionTriggerEvent;
import com.tortavik.bsp_region_guard.api.event.RegionTriggerEvent.Cause;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.Test;

class TriggersTest extends StartedGame {
    /**
     * Parses the line for the player and returns the completion texts offered for its last word;
     * the line is given without a leading slash.
     */
    private List<String> suggest(String typed) throws Exception {
        var d = game.commands.getDispatcher();
        return d.getCompletionSuggestions(d.parse(typed, player.m_20203_())).get().texts();
    }

    /**
     * Dimension id and position as one string, e.g. "minecraft:the_nether (5.0, 70.0, 5.0)", so
     * assertions can compare it whole.
     */
    private String where() {
        return player.m_284548_().m_46472_().m_135782_() + " " + player.m_20182_();
    }

    @Test
    void triggersFireOnEnterLeaveTimerAndShutdown() throws Exception {
        List<RegionTriggerEvent> seen = new ArrayList<>();
        Consumer<RegionTriggerEvent> listener = seen::add;
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, RegionTriggerEvent.class, listener);
        try {
            // Builds region t from 20 64 20 to 25 66 25 and region u from 40 64 40 to 45 66 45,
            // then leaves the player at 30 64 30, outside both.
            for (String l : new String[] {"move 20 64 20", "/rg pos1", "move 25 66 25", "/rg pos2", "/rg define t",
                    "move 40 64 40", "/rg pos1", "move 45 66 45", "/rg pos2", "/rg define u", "move 30 64 30"}) run(l);
            // A bare world name like the_nether gets the minecraft: namespace, and the words after
            // x y z become the message, shown quoted in the reply.
            assertTrue(run("/rg trigger add t enter the_nether 5 70 5 Welcome in").contains("enter -> minecraft:the_nether 5 70 5 \"Welcome in\""));
            // A destination written as server/world points at another server, so the reply marks
            // the trigger cross-server.
            assertTrue(run("/rg trigger add t exit lobby/spawn 1 2 3").contains("(cross-server"));
            // "here" takes the player's current world and position, 30 64 30 at this point, which
            // is where u's timer sends the player later.
            run("/rg trigger add u timer 1 here");
            run("/rg trigger add u shutdown overworld 7 64 7");
            run("/rg trigger add u enter here");
            // u now holds timer, shutdown and enter as numbers 1, 2 and 3, so this drops the enter
            // trigger and a second removal finds nothing.
            assertEquals("chat: Trigger 3 removed from u.", run("/rg trigger remove u 3"));
            assertTrue(run("/rg trigger remove u 3").contains("there is no number 3"));
            // After the removal the list ends with entry 2, its world written out in full as
            // minecraft:overworld.
            assertTrue(run("/rg trigger list u").endsWith("2. shutdown -> minecraft:overworld 7 64 7"));
            assertEquals(List.of("enter", "exit", "shutdown", "timer"), suggest("rg trigger add t "));
            assertTrue(suggest("rg trigger add t timer ").contains("60"));
            assertTrue(suggest("rg trigger add t enter ").containsAll(List.of("here", "the_nether", "minecraft:the_nether")));
            // After a world and an x, one completion fills in y and z together as "64 30".
            assertTrue(suggest("rg trigger add t enter the_nether 30 ").contains("64 30"));

            // Entering t and ticking twice fires t's enter trigger: the player lands in the nether
            // at 5 70 5 and gets the message.
            run("move 22 65 22");
            game.tick(2);
            assertEquals("minecraft:the_nether (5.0, 70.0, 5.0)", where());
            assertTrue(player.received.contains("chat: Welcome in"));
            // Leaving t fires its exit trigger too, but its destination is on server lobby, so it
            // only shows up as an event carrying server, world and x, and the player stays in the
            // nether.
            RegionTriggerEvent exit = seen.stream().filter(e -> e.cause() == Cause.EXIT).findFirst().orElseThrow();
            assertEquals("lobby minecraft:spawn 1.0", exit.destinationServer() + " " + exit.destinationWorld() + " " + exit.x());
            assertEquals("minecraft:the_nether", where().split(" ")[0]);

            player.m_8999_(game.server.m_129783_(), 42, 64, 42, 0, 0);
            // With the player at 42 64 42 inside u, 45 ticks cover u's one-second timer, which
            // sends the player to the 30 64 30 recorded as "here".
            game.tick(45);
            assertEquals("minecraft:overworld (30.0, 64.0, 30.0)", where());
            run("move 42 64 42");
            // Back inside u, posting ServerStoppingEvent by hand runs u's shutdown trigger at
            // once, moving the player to 7 64 7.
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(game.server));
            assertEquals("minecraft:overworld (7.0, 64.0, 7.0)", where());
        } finally {
            // Unregistering in finally keeps this listener from collecting events in later tests
            // even when an assertion fails.
            MinecraftForge.EVENT_BUS.unregister(listener);
        }
    }

    @Test
    void twoTimersOfOneRegionKeepTheirOwnClocks() {
        List<Double> fired = new ArrayList<>();
        // Records each event's x, 1 or 3, which tells v's two timers apart, and cancels the event.
        Consumer<RegionTriggerEvent> listener = e -> {
            fired.add(e.x());
            e.setCanceled(true);
        };
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, RegionTriggerEvent.class, listener);
        try {
            for (String l : new String[] {"move 60 64 60", "/rg pos1", "move 65 66 65", "/rg pos2", "/rg define v",
                    "/rg trigger add v timer 1 overworld 1 64 1", "/rg trigger add v timer 3 overworld 3 64 3"}) run(l);
            // 100 ticks cover the 3-second timer (60 ticks at 20 per second) as well as several
            // rounds of the 1-second one.
            game.tick(100);
            assertTrue(fired.contains(1.0) && fired.contains(3.0), fired.toString());
        } finally {
            MinecraftForge.EVENT_BUS.unregister(listener);
        }
    }

    @Test
    void destinationsParse() {
        run("move 3 64 4");
        // Leading and repeated spaces are allowed; "here" takes the player's world and position 3
        // 64 4, the server stays empty, seconds stay 0, and the rest becomes the message.
        assertEquals(new Trigger(Cause.ENTER, "", "minecraft:overworld", 3, 64, 4, 0, "hi there"),
                Triggers.parse(player, Cause.ENTER, " here  hi there"));
        // A timer reads its seconds first; hub/mod:w splits into server hub and world mod:w, kept
        // as written because it has a namespace, and coordinates may be negative or fractional.
        assertEquals(new Trigger(Cause.TIMER, "hub", "mod:w", 1, -2, 3.5, 30, ""),
                Triggers.parse(player, Cause.TIMER, "30 hub/mod:w 1 -2 3.5"));
        assertEquals("minecraft:the_end", Triggers.parse(player, Cause.EXIT, "the_end 0 0 0").world());
        // Each bad case gives the cause, the text after it and a piece of the expected error
        // message.
        for (String[] bad : new String[][] {{"ENTER", "", "give a destination"}, {"ENTER", "nether 1 2", "give a world and x y z"},
                {"ENTER", "nether 1 b 3", "must be numbers"}, {"TIMER", "here", "seconds first"}, {"TIMER", "0 here", "at least 1 second"},
                {"TIMER", "5", "give a destination"}}) {
            var e = assertThrows(IllegalArgumentException.class, () -> Triggers.parse(player, Cause.valueOf(bad[0]), bad[1]));
            assertTrue(e.getMessage().contains(bad[2]), e.getMessage());
        }
        // The trigger command rejects the edge cause and points to /rg border link instead.
        assertTrue(run("/rg trigger add __global__ edge here").contains("Edge travel is set with /rg border link"));
    }
}
