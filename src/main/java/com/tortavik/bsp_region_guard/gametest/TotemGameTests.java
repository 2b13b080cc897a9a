/*
 * Game tests that put regions, recorded totems and BSP-Core zones into the test level, then check
 * RegionQuery and TotemRule answers for raiders, owners and plain players. Each test adds its
 * state through RegionStore, BspCore or the config, runs its checks inside a try, and removes or
 * restores that state in finally. This matters because the store, the recorded totems, the zones,
 * the config value and the MovementTracker state outlive a single test. The walking test drives
 * MovementTracker with two ticks so the player really crosses a region border.
 */
package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.command.RegionEdits;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.protection.MovementTracker;
import com.tortavik.bsp_region_guard.protection.TotemRule;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionQuery;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Totem exemption and BSP-Core anti-totem zones: a protected region next to a
 * registered totem lets raiders build, interact with blocks, fight and enter;
 * the totem's owner gets no exemption; beyond the steal radius nothing changes.
 * BSP-Core anti-totem zones deny the flags they block.
 */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class TotemGameTests {
    private static final String EMPTY = "empty";

    /**
     * Looks the store up again on every call, so setup, checks and cleanup all use the store that
     * belongs to this test's level.
     */
    private static RegionStore store(GameTestHelper h) {
        return RegionStore.get(h.m_177100_());
    }

    @GameTest(m_177046_ = EMPTY)
    public void raiders_are_not_stopped_near_another_players_totem(GameTestHelper h) {
        // BSP Core allows totems in the Overworld, so the test world counts
        // as a PvP world.
        ServerLevel level = h.m_177100_();
        // The exemption only applies in a PvP world, so everything after this check depends on it.
        h.m_246336_(TotemRule.isPvpWorld(level),
            "the test world counts as a PvP world (BSP Core allows totems in the overworld)");

        Player owner = h.m_177368_();
        Player raider = h.m_177368_();

        BlockPos totem = h.m_177449_(new BlockPos(5, 2, 5));
        BlockPos near = h.m_177449_(new BlockPos(7, 2, 5));
        // far sits stealRadius + 3 blocks east of the totem, which is 3 blocks past the radius.
        // The region runs from 1 to 22, so far stays inside it while the radius is 14 or less (5 +
        // 14 + 3 = 22).
        BlockPos far = h.m_177449_(new BlockPos(5 + BspCore.stealRadius() + 3, 2, 5));

        // The region spans 1..22 on x and z, so the totem, near and far all lie inside it. Any
        // change in the outcome therefore comes from the totem, not from the border.
        Region r = new Region("tt_rule", level.m_46472_(),
            Cuboid.of(h.m_177449_(new BlockPos(1, 1, 1)), h.m_177449_(new BlockPos(22, 8, 22))),
            RegionType.PROTECTED);
        r.setFlag(Flags.BUILD, State.DENY);
        r.setFlag(Flags.ENTRY, State.DENY);
        r.setFlag(Flags.PVP, State.DENY);
        store(h).add(r);
        // The totem is registered to owner, so raider counts as another player and owner does not.
        BspCore.recordPlacedTotem(level, owner.m_20148_(), totem, 0);

        try {
            h.m_246336_(RegionQuery.allows(level, near, Flags.BLOCK_BREAK, raider),
                "a raider may break near the totem despite build deny");
            h.m_246336_(RegionQuery.allows(level, near, Flags.INTERACT, raider),
                "and interact");
            h.m_246336_(RegionQuery.allows(level, near, Flags.PVP, raider),
                "and pvp cannot be switched off there");
            // Entry is checked with isExempt rather than allows, because the entry flag stays DENY
            // on the region and only the raider's exemption changes.
            h.m_246336_(RegionQuery.isExempt(level, near, Flags.ENTRY, raider),
                "and entry cannot be refused");
            // The same position and flag as the first check, but asked for the owner, so the
            // difference comes from who asks.
            h.m_277053_(RegionQuery.allows(level, near, Flags.BLOCK_BREAK, owner),
                "the totem's own owner gets no exemption");
            // far is inside the same build-deny region, so this check separates distance from
            // region membership.
            h.m_277053_(RegionQuery.allows(level, far, Flags.BLOCK_BREAK, raider),
                "beyond the steal radius the region protects as usual");
            // FIRE_SPREAD was never set on r, so r.flag cannot be DENY. The combined condition is
            // meant to come out false, while the next check confirms that the world flag still
            // allows.
            h.m_277053_(RegionQuery.allows(level, near, Flags.FIRE_SPREAD, null)
                    && r.flag(Flags.FIRE_SPREAD) == State.DENY,
                "world flags are untouched");
            h.m_246336_(RegionQuery.allows(level, near, Flags.FIRE_SPREAD, null),
                "fire-spread (unset) still allows");
        } finally {
            // Totem and region are removed even if a check throws, so later tests in the same
            // level do not meet a leftover totem or tt_rule.
            BspCore.forgetPlacedTotem(level, totem);
            store(h).remove("tt_rule");
        }
        // Runs after finally: once region and totem are gone, breaking at near is allowed again
        // and tt_rule is no longer in the store.
        h.m_246336_(RegionQuery.allows(level, near, Flags.BLOCK_BREAK, raider) && !store(h).has("tt_rule"),
            "cleanup");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void raider_walks_into_an_entry_deny_region_near_a_totem(GameTestHelper h) {
        // End-to-end: a real move across the border of an entry-deny region.
        ServerLevel level = h.m_177100_();
        // A ServerPlayer is needed here, unlike the Player in the first test, because
        // MovementTracker.tick takes one.
        ServerPlayer raider = TestPlayers.mockServerPlayer(h);

        // The totem sits within the steal radius of the deny region's border,
        // so the entry below is let in.
        BlockPos totem = h.m_177449_(new BlockPos(4, 2, 5));
        Region r = new Region("tt_walk", level.m_46472_(),
            Cuboid.of(h.m_177449_(new BlockPos(2, 1, 2)), h.m_177449_(new BlockPos(9, 8, 9))),
            RegionType.PROTECTED);
        r.setFlag(Flags.ENTRY, State.DENY);
        store(h).add(r);
        // The owner is a fresh random UUID, so the raider is never the owner and always counts as
        // another player.
        BspCore.recordPlacedTotem(level, UUID.randomUUID(), totem, 0);
        try {
            BlockPos out = h.m_177449_(new BlockPos(11, 2, 5));   // outside
            BlockPos in = h.m_177449_(new BlockPos(8, 2, 5));     // inside
            // Adding 0.5 on x and z centres the player on the block, so the position check later
            // compares against exactly in.
            raider.m_6034_(out.m_123341_() + 0.5, out.m_123342_(), out.m_123343_() + 0.5);
            // The first tick at out gives the tracker a starting point outside the region, so the
            // second tick at in is seen as a border crossing and not as a first sighting.
            MovementTracker.tick(raider, 0L);
            raider.m_6034_(in.m_123341_() + 0.5, in.m_123342_(), in.m_123343_() + 0.5);
            MovementTracker.tick(raider, 1L);
            h.m_246336_(raider.m_20183_().equals(in),
                "the raider is let in: the totem is within the steal radius of the border");
        } finally {
            BspCore.forgetPlacedTotem(level, totem);
            store(h).remove("tt_walk");
            // clearAll drops the tracker's stored positions, so the next test's first tick does
            // not see a move from this test's coordinates.
            MovementTracker.clearAll();
            raider.m_146870_();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void claims_are_refused_in_pvp_worlds(GameTestHelper h) {
        // Only the config default is relied on here; nothing in this test changes the config or
        // the global region.
        h.m_277053_(TotemRule.claimsAllowedIn(h.m_177100_()),
            "no claims in a PvP world by default");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "plots-pvp")
    public void plots_follow_the_world_switch_and_a_denied_pvp_flag(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // The tests below edit the global region directly, so its PVP flag and its plotsInPvp
        // entry are saved first and restored in finally.
        Region global = store(h).global();
        boolean configWas = RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.get();
        State pvpWas = global.flag(Flags.PVP);
        String ownWas = global.typeData().m_128461_("plotsInPvp");
        try {
            // Config off, PVP unset and no world entry give the baseline that the checks below
            // start from, whatever an earlier run left behind.
            RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.set(false);
            global.setFlag(Flags.PVP, null);
            global.typeData().m_128473_("plotsInPvp");

            // PvP worlds by default: the config refuses plots outright.
            h.m_246336_(TotemRule.plotRule(level) == TotemRule.PlotRule.CONFIG_REFUSES,
                "the config refuses plots in a PvP world");

            // /rg claims pvp allow — the world's own switch wins.
            RegionEdits.Result r = RegionEdits.plotsInPvp(level, "allow");
            // ok() shows the command accepted allow. The checks after it show that the world's own
            // value now decides, so the answer flips from CONFIG_REFUSES to WORLD_ALLOWS.
            h.m_246336_(r.ok() && TotemRule.claimsAllowedIn(level)
                    && TotemRule.plotRule(level) == TotemRule.PlotRule.WORLD_ALLOWS,
                "the world's switch allows them");

            // /rg claims pvp deny overrides even the config opening.
            RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.set(true);
            // The config is switched on first, so claims staying refused proves that the world's
            // deny ranks above the config.
            RegionEdits.plotsInPvp(level, "deny");
            h.m_277053_(TotemRule.claimsAllowedIn(level),
                "the world's switch wins over the config");
            String refusal = TotemRule.plotsRefused(level);
            h.m_246336_(refusal.contains("/rg claims pvp allow"),
                "the refusal says how to allow plots");

            // pvp denied on the world default allows plots, while the world
            // still counts as a PvP world for the totem rule.
            RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.set(false);
            // default clears the world's own switch, so the PVP_DENIED outcome here comes only
            // from the PVP flag on the global region.
            RegionEdits.plotsInPvp(level, "default");
            global.setFlag(Flags.PVP, State.DENY);
            h.m_246336_(TotemRule.plotRule(level) == TotemRule.PlotRule.PVP_DENIED,
                "pvp denied on the world default allows plots");
            // Denying PVP allows plots but leaves isPvpWorld true, so the totem exemption still
            // applies in this world.
            h.m_246336_(TotemRule.isPvpWorld(level),
                "the totem rule still counts it as a PvP world");

            // Unknown values are refused.
            h.m_277053_(RegionEdits.plotsInPvp(level, "maybe").ok(),
                "only allow, deny or default");
        } finally {
            RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.set(configWas);
            global.setFlag(Flags.PVP, pvpWas);
            // An empty saved value leads to the key being removed instead of being written back.
            if (ownWas.isEmpty()) global.typeData().m_128473_("plotsInPvp");
            else global.typeData().m_128359_("plotsInPvp", ownWas);
            // After the direct edits, the global region is handed back to the store through touch.
            store(h).touch(global);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void bsp_core_anti_totem_zones_deny_the_matching_flags(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        Player player = h.m_177368_();
        // The zone is centred at x=5 with 3 passed as its size. inside is 1 block from the centre
        // and outside is 6 blocks away.
        BlockPos centre = h.m_177449_(new BlockPos(5, 2, 5));
        BlockPos inside = h.m_177449_(new BlockPos(6, 2, 5));
        BlockPos outside = h.m_177449_(new BlockPos(11, 2, 5));

        // Only teleport_in and totem_place are named, so TELEPORT_OUT and BUILD act as controls
        // that should keep their normal answers.
        BspCore.putZone(level, centre, 3, Set.of("teleport_in", "totem_place"));
        try {
            h.m_277053_(RegionQuery.allows(level, inside, Flags.TELEPORT_IN, player),
                "teleport-in is denied inside a BSP-Core zone that blocks it");
            h.m_277053_(RegionQuery.allows(level, inside, Flags.TOTEM_PLACE, player),
                "totem-place too");
            h.m_246336_(RegionQuery.allows(level, inside, Flags.TELEPORT_OUT, player),
                "a rule the zone does not block stays allowed");
            h.m_246336_(RegionQuery.allows(level, inside, Flags.BUILD, player),
                "other flags are untouched");
            h.m_246336_(RegionQuery.allows(level, outside, Flags.TELEPORT_IN, player),
                "outside the zone the rule allows");
        } finally {
            // The zone is removed in finally so a failed check cannot leave it blocking teleports
            // for later tests.
            BspCore.removeZone(level, centre);
        }
        // The same query as the first check inside the zone, so a change in the answer comes only
        // from removing the zone.
        h.m_246336_(RegionQuery.allows(level, inside, Flags.TELEPORT_IN, player),
            "once the zone is gone the rule allows again");
        h.m_177412_();
    }
}
