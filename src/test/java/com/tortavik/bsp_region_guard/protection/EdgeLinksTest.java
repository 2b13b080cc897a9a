/*
 * Runs one edge link end to end on the storage harness. It makes a second server named there by
 * copying this server's global row under that name and publishing an edge-links message. It then
 * links the east border edge to there and walks the player over that edge. After answering the
 * prompt, it checks the trigger event and the edge-arrival message published for the landing spot.
 * Finally it plays an arrival from there and checks the player is set down on a block before
 * unlinking.
 */
package com.tortavik.bsp_region_guard.protection;

import static org.junit.jupiter.api.Assertions.*;

import com.tortavik.bsp_region_guard.api.event.RegionTriggerEvent;
import com.tortavik.bsp_region_guard.network.EdgeAnswerPacket;
import com.tortavik.bsp_region_guard.network.RegionNetwork;
import com.tortavik.bsp_region_guard.storage.MirrorBackend;
import com.tortavik.bsp_region_guard.storage.RegionMirror;
import com.tortavik.bsp_region_guard.storage.StorageGame;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

/** Edge links between servers: link, links, unlink, the prompt on walking over, and the arrival. */
class EdgeLinksTest extends StorageGame {
    /**
     * Filled by the listener registered once in the static block, so it collects trigger events
     * from the whole class; the test clears it just before the walk.
     */
    static final List<RegionTriggerEvent> triggers = new CopyOnWriteArrayList<>();
    static {
        MinecraftForge.EVENT_BUS.addListener((RegionTriggerEvent e) -> triggers.add(e));
    }

    @Test
    void linkAskTravelAndArrive() throws Exception {
        restart(3306, false);
        run("/rg border set 200");
        // until polls until the stored global row of here shows a border of 200, so the copy made
        // next carries that size.
        until(() -> RegionMirror.deserialize(row("here", "__global__").data()).typeData().m_128451_("borderSize") == 200);
        // "there" publishes its world with a border of 200 and tells the network.
        db.upsertRegion(new MirrorBackend.RegionRow("there", DIM, "__global__", 1, 1, row("here", "__global__").data(), false));
        db.publish(message("edge-links", "__global__", ""));
        // Waits for EdgeLinks to see the published network before linking to there.
        until(() -> !EdgeLinks.network().isEmpty());
        // Shrinking the local border to 100 puts the east edge at x 50, while there keeps 200.
        run("/rg border set 100");

        assertEquals("chat: The east edge now leads to there (minecraft:overworld), arriving at its west edge. The link works both ways.",
                run("/rg border link east there \"minecraft:overworld\" west"));
        assertTrue(run("/rg border links").contains("east: there minecraft:overworld, its west edge\n  south: not linked"));

        triggers.clear();
        run("move 49.5 70 20"); // over the east edge (x 50)
        game.tick(2);
        // Two ticks after crossing, the client shows the edge prompt.
        assertEquals("EdgePromptScreen", Minecraft.m_91087_().f_91080_.getClass().getSimpleName());
        // The answer is tied to the player through the pending token, and answering yes is what
        // sets off the travel.
        RegionNetwork.CHANNEL.sendToServer(new EdgeAnswerPacket(EdgeLinks.pendingToken(player), true));
        game.tick();
        RegionTriggerEvent t = triggers.get(0);
        assertEquals(List.of(RegionTriggerEvent.Cause.EDGE, "there", DIM), List.of(t.cause(), t.destinationServer(), t.destinationWorld()));
        // Its border of 200 puts its west edge at x -100, so -100 + 16 = -84; z 20 is 70% along
        // -50..50, and 70% along -100..100 is 40.
        String landing = player.m_20148_() + ";there;" + DIM + ";-84.0;40.0"; // 16 in from its west edge, as far along
        until(() -> db.fetchMessagesAfter(0, 10).stream().anyMatch(m -> m.kind().equals("edge-arrival") && m.payload().equals(landing)));

        // Someone arrives from "there": set down on the ground at the reserved spot.
        game.server.m_129783_().m_46597_(new BlockPos(-40, 60, 5), Blocks.f_50069_.m_49966_());
        // A block is placed at (-40, 60, 5) as ground, then an arrival for this player at x -40, z
        // 5 is published.
        db.publish(message("edge-arrival", "__global__", player.m_20148_() + ";here;" + DIM + ";-40;5"));
        until(() -> EdgeLinks.expecting(player.m_20148_()));
        // The player is moved well above the reserved spot to check the landing.
        run("move -39.5 90 5.5");
        game.tick();
        // After one tick the player stands at y 61, the top of the block at y 60, and the arrival
        // is no longer expected.
        assertEquals(61.0, player.m_20186_());
        assertFalse(EdgeLinks.expecting(player.m_20148_()));

        assertEquals("chat: The east edge no longer leads anywhere.", run("/rg border unlink east"));
        // A second unlink of the same edge reports that it is not linked.
        assertEquals("chat: The east edge is not linked.", run("/rg border unlink east"));
    }
}
