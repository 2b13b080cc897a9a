/*
 * Drives one mine through chat commands and network packets on a running game, then reads the
 * blocks in its 4×3×4 box, the reset events, the player's position and the lines the player
 * received. mine() builds the region, turns it into a mine and sets its spawn before each test.
 * count scans the box after a reset, and waitFor ticks the game until a given line arrives, for
 * resets driven by the timer.
 */
package com.tortavik.bsp_region_guard.mine;

import static org.junit.jupiter.api.Assertions.*;

import com.tortavik.bsp_region_guard.StartedGame;
import com.tortavik.bsp_region_guard.api.RegionGuardApi;
import com.tortavik.bsp_region_guard.api.event.MineResetEvent;
import com.tortavik.bsp_region_guard.network.RegionActionPacket;
import com.tortavik.bsp_region_guard.network.RegionNetwork;
import com.tortavik.bsp_region_guard.region.RegionStore;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A mine m over (0,60,0)..(3,62,3), 48 blocks, spawn above it at (1,70,1). */
class MinesTest extends StartedGame {
    @BeforeEach
    void mine() {
        // pos1 and pos2 take the player's position when they run, so each move must come before
        // its corner command.
        for (String l : new String[] {"move 0 60 0", "/rg pos1", "move 3 62 3", "/rg pos2", "/rg define m"}) run(l);
        assertTrue(run("/rg mine info m").contains("m is not a mine"));
        run("/rg mine create m");
        run("move 1 70 1");
        // The spawn is taken from where the player stands, here (1,70,1).
        assertEquals("chat: Players in m are moved here when it resets.", run("/rg mine spawn m"));
    }

    /**
     * Visits the 48 blocks by index: x = i % 4, z = i / 4 % 4 and y = 60 + i / 16, so each layer
     * holds 16 blocks. For i = 21, x = 1, z = 5 % 4 = 1 and y = 61.
     */
    private int count(Block block) {
        int n = 0;
        for (int i = 0; i < 48; i++)
            if (game.server.m_129783_().m_8055_(new BlockPos(i % 4, 60 + i / 16, i / 4 % 4)).m_60734_() == block) n++;
        return n;
    }

    /**
     * Only lines that arrive after the call are searched and returned, so earlier chat can't
     * satisfy the wait.
     */
    private String waitFor(String line) throws InterruptedException {
        int from = player.received.size();
        // The sleep sits in the loop's update step, so the first tick runs at once, and after 5 s
        // the loop ends even without the line.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            game.tick();
            if (player.received.subList(from, player.received.size()).contains(line)) break;
        }
        // All new lines are returned whether or not the wanted one came, so a failed assertion
        // shows what did arrive.
        return String.join("\n", player.received.subList(from, player.received.size()));
    }

    @Test
    void mineCommandsRefillTheBlocks() {
        List<MineResetEvent> resets = new ArrayList<>();
        Consumer<MineResetEvent> listener = resets::add;
        // The finally block removes the listener even when an assertion fails.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, MineResetEvent.class, listener);
        try {
            assertTrue(run("/rg mine reset m").contains("m has no blocks in its fill table yet"));
            run("/rg mine add m minecraft:stone 9");
            run("/rg mine add m minecraft:iron_ore 3");
            // After this removal the table holds stone with weight 9, and coal ore is added below
            // with weight 1.
            assertEquals("chat: minecraft:iron_ore removed from m.", run("/rg mine remove m minecraft:iron_ore"));
            run("/rg mine add m minecraft:coal_ore 1"); // any block id of the game
            assertEquals("chat: m_shell surrounds m by 2 blocks: only the mine can be dug there, nothing can be placed.",
                    run("/rg mine shell m 2"));
            // The 4×3×4 box grows by 2 on every side: (4+4) × (3+4) × (4+4) = 448.
            assertEquals(8 * 7 * 8, RegionStore.get(player.m_284548_()).get("m_shell").bounds().volume());
            run("/rg mine interval m 300");
            // The shares are 9 / (9 + 1) = 90% and 1 / 10 = 10%; the countdown is replaced by N
            // because it depends on timing.
            assertEquals("chat: m: 48 blocks, resets every 300 s, next in N s\n  minecraft:stone  9  (90%)\n  minecraft:coal_ore  1  (10%)",
                    run("/rg mine info m").replaceAll("in \\d+ s", "in N s"));
            // The player stands inside the mine so the reset has someone to move to the spawn.
            run("move 1.5 61 1.5");
            assertTrue(run("/rg mine reset m").endsWith("chat: m is resetting (48 blocks)."));
            assertEquals(new BlockPos(1, 70, 1), player.m_20183_());
            assertEquals("m 48", resets.get(0).mineId() + " " + resets.get(0).blocks());
            // Right after the command the box does not yet hold the counted block; it is filled on
            // the next tick.
            assertEquals(0, count(Blocks.f_50069_));
            game.tick();
            assertEquals(43, count(Blocks.f_50069_));
            // The two counts, 43 and 5, add up to all 48 blocks of the box.
            assertEquals(5, count(ForgeRegistries.BLOCKS.getValue(new ResourceLocation("minecraft:coal_ore"))));
        } finally {
            MinecraftForge.EVENT_BUS.unregister(listener);
        }
    }

    @Test
    void theRestBlockTakesWhatTheSharesLeave() {
        // The first packet names gold ore as filler and lists it among the shares, the second
        // gives an empty filler and the third names dirt, which its share list doesn't hold.
        RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("mine-fill", "m", "minecraft:gold_ore", "minecraft:stone=600;minecraft:gold_ore=400"));
        RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("mine-fill", "m", "", "minecraft:stone=600;minecraft:gold_ore=350"));
        RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("mine-fill", "m", "minecraft:dirt", "minecraft:stone=600;minecraft:gold_ore=400"));
        game.tick();
        // After all three packets the filler is still gold ore, the one set by the first packet.
        assertEquals("minecraft:gold_ore", MineData.filler(RegionStore.get(player.m_284548_()).get("m")).toString());
        run("/rg mine reset m");
        game.tick();
        assertEquals(29, count(Blocks.f_50069_));
        // 29 + 19 = 48, so the two blocks fill the whole box.
        assertEquals(19, count(Blocks.f_49995_));
    }

    @Test
    void timedResetWarnsOnceAndMovesPlayersToTheSpawn() throws Exception {
        run("/rg mine add m minecraft:stone 1");
        // A 3 s interval lets the timed reset arrive within waitFor's 5 s limit.
        run("/rg mine interval m 3");
        run("move 1.5 61 1.5");
        String seen = waitFor("actionbar: m is resetting.");
        // Splitting with limit -1 keeps trailing pieces, so the piece count minus one is the
        // number of warnings: exactly two.
        assertEquals(2, seen.split("chat: m resets in ", -1).length - 1, seen);
        assertTrue(seen.indexOf("resets in") < seen.indexOf("m is resetting"), seen);
        assertEquals(new BlockPos(1, 70, 1), player.m_20183_());
        game.tick();
        assertEquals(48, count(Blocks.f_50069_));
        // A countdown of at least 1 s after the reset shows the timer started again.
        assertTrue(Mines.secondsToReset(RegionStore.get(player.m_284548_()).get("m")) >= 1);
    }

    @Test
    void aPlayerInTheBlocksAfterLoginIsFreedAndTheBackWarpKept() {
        run("/rg mine add m minecraft:stone 1");
        run("/rg mine reset m");
        game.tick();
        run("move 1.5 61 1.5");
        // Standing inside the freshly filled blocks leaves a check pending for this player's id.
        assertTrue(Mines.loginCheckPending(player.m_20148_()));
        // After 45 ticks the pending check has run, moving the player to the spawn and sending the
        // away message.
        game.tick(45);
        assertEquals(new BlockPos(1, 70, 1), player.m_20183_());
        assertTrue(player.received.contains("actionbar: m reset while you were away."));
        // Once the player stands at the spawn there is nothing left to free, so unstick returns
        // false.
        assertFalse(Mines.unstick(player));

        // The warp name is trimmed and stored as "mines_hub".
        RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("mine-backwarp", "m", " mines_hub ", ""));
        game.tick();
        assertEquals("mines_hub", RegionGuardApi.get().mines().backWarp(player.m_284548_(), "m"));
        // A name with a space is refused, and the earlier back warp stays.
        RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("mine-backwarp", "m", "two words", ""));
        game.tick();
        assertEquals("mines_hub", RegionGuardApi.get().mines().backWarp(player.m_284548_(), "m"));
        // "None" clears the back warp to an empty string.
        RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("mine-backwarp", "m", "None", ""));
        game.tick();
        assertEquals("", RegionGuardApi.get().mines().backWarp(player.m_284548_(), "m"));
    }
}
