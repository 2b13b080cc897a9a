/*
 * Checks the /rg border command's replies and that the world's own border follows it, then how a
 * set border treats placing, ender-pearl and command teleports, and walking out. The second test
 * puts the name Tester on the admin list and toggles bypass, undoing both in finally so the shared
 * game is reset for other tests. step() moves the player, ticks, and returns the command reply
 * followed by the latest received message.
 */
package com.tortavik.bsp_region_guard.protection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_region_guard.StartedGame;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTeleportEvent;

import org.junit.jupiter.api.Test;

/** The world border: its commands, and building, teleporting and walking past it. */
class WorldBordersTest extends StartedGame {

    @Test
    void borderIsSetShownAndLifted() {
        // Size 40 centred on 100, -50 reaches 20 each way: x 80 to 120 and z -70 to -30.
        assertEquals("chat: World border of minecraft:overworld: 40 x 40 blocks around 100, -50 (x 80 to 120, z -70 to -30)."
                + " The wall shows in game.", run("/rg border set 40 100 -50"));
        assertTrue(run("/rg border").contains("40 x 40 blocks around 100, -50"));
        assertEquals(40, player.m_284548_().m_6857_().m_61959_(), "the vanilla wall follows");
        // Leaving out the centre puts it at 0, 0.
        assertTrue(run("/rg border set 64").contains("64 x 64 blocks around 0, 0"));
        assertEquals("chat: World border of minecraft:overworld removed.", run("/rg border off"));
        assertTrue(run("/rg border").contains("has no world border"));
        // Turning it off a second time reports that there is no border rather than failing.
        assertTrue(run("/rg border off").contains("has no world border"));
        assertTrue(player.m_284548_().m_6857_().m_61959_() > 1e7, "the wall is lifted");
    }

    private String step(double x) {
        String got = run("move " + x + " 64 0");
        game.tick();
        // Takes only the last received message, so at least one message must have arrived before
        // this is called.
        return got + String.join("\n", player.received.subList(player.received.size() - 1, player.received.size()));
    }

    @Test
    void pastTheBorderBuildingTeleportsAndWalkersAreStopped() {
        // A border of 40 around 0, 0 spans x -20 to 20, so x 30 and 31 both lie outside it.
        run("/rg border set 40");
        run("place 30 64 0 minecraft:stone");
        step(5);
        step(30);
        assertEquals(30, player.m_20185_(), "operators are exempt");
        BSPConfig.ADMINS.set(List.of("Tester"));
        // As the assertion message below shows, this toggle leaves the admin without bypass; the
        // finally block toggles it back.
        run("/rg bypass");
        try {
            EntityTeleportEvent pearl = new EntityTeleportEvent.EnderPearl(player, 50, 64, 0);
            // The bus's post returns true when the event is cancelled: the pearl to x 50 is
            // stopped, while a teleport command to the same spot passes.
            assertTrue(MinecraftForge.EVENT_BUS.post(pearl), "an admin without bypass is not exempt");
            assertEquals("actionbar: You can't teleport past the edge of the world.", player.received.get(player.received.size() - 1));
            assertTrue(!MinecraftForge.EVENT_BUS.post(new EntityTeleportEvent.TeleportCommand(player, 50, 64, 0)));
            run("place 31 64 0 minecraft:stone");
            // The place at x 31 leaves the block state the assertion compares against, so building
            // past the edge is refused.
            assertEquals(Blocks.f_50016_.m_49966_(), player.m_284548_().m_8055_(new BlockPos(31, 64, 0)));
            step(5);
            // At x 12 the edge at 20 is 8 blocks away, which sends the warning; at x 19 no new one
            // is sent, so the latest message is still that one.
            assertTrue(step(12).endsWith("actionbar: The edge of the world is 8 blocks away."));
            assertTrue(step(19).endsWith("8 blocks away."), "warned once");
            // x 21 is past 20, so the move is undone and the player goes back to 19.
            assertTrue(step(21).endsWith("actionbar: You have reached the edge of the world."));
            assertEquals(19, player.m_20185_(), "put back where he stood");
            step(60);
            // A player found far outside at x 60 lands at 18.5, 1.5 blocks inside the edge at 20.
            assertEquals(18.5, player.m_20185_(), 0.01, "found outside: moved just inside");
        } finally {
            // Runs even if an assertion fails, so bypass is toggled back and the admin list
            // emptied for the tests that follow.
            run("/rg bypass");
            BSPConfig.ADMINS.set(List.of());
        }
    }
}
