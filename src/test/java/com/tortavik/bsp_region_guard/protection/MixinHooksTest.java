/*
 * Calls the protection hooks directly: WorldFlags.denies for each world flag paired with its
 * config switch, the food-tick bracket that gates natural regeneration, and
 * BannedBlocks.refusesClick for container clicks under deny-carry. Each switch a test turns off is
 * set back on in a finally block, so later tests always see it on.
 */
package com.tortavik.bsp_region_guard.protection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.flag.StateFlag;
import com.tortavik.bsp_region_guard.region.Region;

import java.util.Map;
import java.util.Set;

import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.ForgeConfigSpec.BooleanValue;

import org.junit.jupiter.api.Test;

/** The mixins are not applied here: each hook is called as its mixin calls it. */
class MixinHooksTest extends ProtectedGame {

    @Test
    void eachMixinFlagDeniesInsideOnlyWhileItsSwitchIsOn() {
        Region r = region("r");
        // Pairs each flag with the config switch its hook checks; several flags share one switch,
        // such as the five on MIXIN_GROWTH.
        Map<StateFlag, BooleanValue> hooks = Map.ofEntries(Map.entry(Flags.FIRE_SPREAD, RegionGuardConfig.MIXIN_FIRE),
                Map.entry(Flags.FIRE_BURN, RegionGuardConfig.MIXIN_FIRE), Map.entry(Flags.WATER_FLOW, RegionGuardConfig.MIXIN_FLUIDS),
                Map.entry(Flags.LAVA_FLOW, RegionGuardConfig.MIXIN_FLUIDS), Map.entry(Flags.DISPENSER_USE, RegionGuardConfig.MIXIN_DISPENSERS),
                Map.entry(Flags.NATURAL_HUNGER_DRAIN, RegionGuardConfig.MIXIN_HUNGER), Map.entry(Flags.BLOCK_TRAMPLING, RegionGuardConfig.MIXIN_EGGS),
                Map.entry(Flags.GRASS_GROWTH, RegionGuardConfig.MIXIN_GROWTH), Map.entry(Flags.MYCELIUM_SPREAD, RegionGuardConfig.MIXIN_GROWTH),
                Map.entry(Flags.SCULK_GROWTH, RegionGuardConfig.MIXIN_GROWTH), Map.entry(Flags.CORAL_FADE, RegionGuardConfig.MIXIN_GROWTH),
                Map.entry(Flags.COPPER_FADE, RegionGuardConfig.MIXIN_GROWTH));
        hooks.forEach((flag, on) -> {
            // With r present but no flags set, only BLOCK_TRAMPLING reports a deny inside.
            assertEquals(flag == Flags.BLOCK_TRAMPLING, WorldFlags.denies(level(), IN, flag, on), flag.name());
            set(r, flag, State.DENY);
            assertTrue(WorldFlags.denies(level(), IN, flag, on), flag.name());
            assertFalse(WorldFlags.denies(level(), OUT, flag, on), flag.name());
            // With its switch off, a flag set to deny no longer denies inside.
            on.set(false);
            try {
                assertFalse(WorldFlags.denies(level(), IN, flag, on), flag.name());
            } finally {
                on.set(true);
            }
        });
    }

    /**
     * Runs 80 food ticks, each between beginFoodTick and endFoodTick, the bracket inside which the
     * regeneration hook applies to this player.
     */
    void foodTicks() {
        for (int i = 0; i < 80; i++) {
            EntityProtection.beginFoodTick(player);
            player.m_36324_().tick(player);
            EntityProtection.endFoodTick();
        }
    }

    @Test
    void naturalRegenIsRefusedOnlyInsideTheFoodTick() {
        set(region("r"), Flags.NATURAL_HEALTH_REGEN, State.DENY);
        at(player, IN);
        player.m_21153_(10);
        foodTicks();
        // Inside r with regeneration denied, 80 food ticks leave health at 10.
        assertEquals(10, player.m_21223_());
        // A heal outside the food tick still applies inside r: 10 + 2 = 12.
        player.heal(2);
        assertEquals(12, player.m_21223_());
        RegionGuardConfig.MIXIN_HUNGER.set(false);
        try {
            foodTicks();
        } finally {
            RegionGuardConfig.MIXIN_HUNGER.set(true);
        }
        at(player, OUT);
        foodTicks();
        // The end value of 14 is two above the 12 after the direct heal.
        assertEquals(14, player.m_21223_());
    }

    boolean click(ChestMenu menu, int slot) {
        // Asks the hook first, as the click path does, and performs the click only when it is not
        // refused.
        if (BannedBlocks.refusesClick(menu, slot, 0, ClickType.PICKUP, player)) return false;
        menu.clicked(slot, 0, ClickType.PICKUP, player);
        return true;
    }

    @Test
    void carryBannedItemsStayInTheirContainer() {
        set(region("r"), Flags.DENY_CARRY, Set.of("minecraft:tnt"));
        at(player, IN);
        // Slot 0 holds 8 TNT, the banned item, and slot 1 holds an item that is not banned.
        player.m_36327_().m_6836_(0, new ItemStack(Items.f_41996_, 8));
        player.m_36327_().m_6836_(1, new ItemStack(Items.f_42329_));
        ChestMenu menu = ChestMenu.m_39237_(1, player.m_150109_(), player.m_36327_());
        // The refused click leaves nothing carried, and the player is told which region bans TNT.
        assertFalse(click(menu, 0));
        assertTrue(menu.m_142621_().m_41619_());
        assertTrue(player.received.contains("actionbar: Tnt can't be taken out here: it is not allowed in r."));
        assertTrue(click(menu, 1));
        menu.m_142503_(ItemStack.f_41583_);
        RegionGuardConfig.MIXIN_CONTAINERS.set(false);
        try {
            // With MIXIN_CONTAINERS off, TNT may be taken out.
            assertTrue(click(menu, 0));
        } finally {
            RegionGuardConfig.MIXIN_CONTAINERS.set(true);
        }
        // A plain click puts the carried TNT back into slot 0, so the next check starts from the
        // same state.
        menu.clicked(0, 0, ClickType.PICKUP, player);
        admin("Tester");
        // Admins may take it out, and so may anyone outside r.
        assertTrue(click(menu, 0));
        admin();
        menu.clicked(0, 0, ClickType.PICKUP, player);
        at(player, OUT);
        assertTrue(click(menu, 0));
    }
}
