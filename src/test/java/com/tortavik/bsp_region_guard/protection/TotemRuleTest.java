/*
 * Drives a started game through region commands and config switches to check when a recorded totem
 * lets a player past a region's entry, build and pvp denials. A region is defined with all three
 * flags denied, then raids() is called again after each config change, and each change narrows
 * which exemption still applies. Nothing set here is restored, so every later assertion depends on
 * the switches flipped before it.
 */
package com.tortavik.bsp_region_guard.protection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.StartedGame;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.region.RegionQuery;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** A raider near another player's placed totem, in a PvP world, passes the region's raid, build and pvp flags. */
class TotemRuleTest extends StartedGame {
    private static final BlockPos STONE = new BlockPos(7, 64, 5);

    private void totem(UUID owner) {
        // Records a totem for the given owner at 8 64 5, one block east of STONE, in the ledger of
        // the running server.
        TotemLedger.get(game.server).recordPlaced(owner, GlobalPos.m_122643_(Level.f_46428_, new BlockPos(8, 64, 5)), 1);
    }

    /** Steps out and back in at x 9; answers whether the player got in and broke the stone there. */
    private boolean raids() {
        // Resets STONE on every call; otherwise a break left over from an earlier call would make
        // the second clause true on its own.
        player.m_284548_().m_46597_(STONE, Blocks.f_50069_.m_49966_());
        // Leaves to x 12, past the corner at x 10 set in the test, and comes back to x 9 with a
        // tick after each move, so entry is checked afresh on every call.
        run("move 12 64 5");
        game.tick();
        run("move 9 64 5");
        game.tick();
        run("break 7 64 5");
        // Both must hold: a refused entry leaves the player somewhere else, and a refused build
        // leaves STONE standing.
        return player.m_20185_() == 9 && player.m_284548_().m_8055_(STONE).m_60795_();
    }

    @Test
    void raidersPassNearAnotherPlayersTotemOnly() {
        run("/rg pos1");
        run("move 10 64 10");
        run("/rg pos2");
        run("/rg define base");
        run("/rg flag base entry deny");
        run("/rg flag base build deny");
        run("/rg flag base pvp deny");
        // No totem is recorded yet, so nothing is exempt.
        assertFalse(raids());
        // The totem belongs to a random id rather than the player's own, so the exemption applies.
        totem(UUID.randomUUID());
        assertTrue(raids());
        assertTrue(RegionQuery.allows(player.m_284548_(), STONE, Flags.PVP, player));
        RegionGuardConfig.TOTEM_EXEMPT_BUILD.set(false);
        RegionGuardConfig.TOTEM_EXEMPT_PVP.set(false);
        // With the build and pvp exemptions off the break is refused, yet the player still ends at
        // x 9 because entry has no such switch.
        assertFalse(raids());
        assertEquals(9, player.m_20185_(), "entry stays exempt");
        assertFalse(RegionQuery.allows(player.m_284548_(), STONE, Flags.PVP, player));
        RegionGuardConfig.TOTEM_EXEMPT_BUILD.set(true);
        // Build is exempt again, but only the_nether counts as a PvP world now, so no exemption
        // applies.
        RegionGuardConfig.PVP_WORLDS.set(List.of("the_nether"));
        assertFalse(raids(), "not a PvP world");
        RegionGuardConfig.PVP_WORLDS.set(List.of("overworld"));
        // The totem at x 8 is one block from both STONE and x 9, so radius 0 leaves them out.
        RegionGuardConfig.TOTEM_EXEMPT_RADIUS.set(0);
        assertFalse(raids(), "outside the exempt radius");
        RegionGuardConfig.TOTEM_EXEMPT_RADIUS.set(-1);
        totem(player.m_20148_());
        assertFalse(raids(), "one's own totem exempts nothing");
    }
}
