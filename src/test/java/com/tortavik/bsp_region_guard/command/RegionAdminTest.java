/*
 * Types /rg commands as the operator Tester and checks the reply text, the region store, the
 * client's selection, flag values and fired events. says() asserts that each expected fragment
 * appears somewhere in the reply. corners() puts the selection on (0, 64, 0) and (10, 64, 10), an
 * 11 x 1 x 11 box of 121 blocks. The tests cover the wand and selection, defining and removing
 * regions, lookups, flag parsing, owners, members and ranks with and without LuckPerms, priority
 * and parents, the admin-only bypass, saving across a restart, and refusal for a plain player.
 */
package com.tortavik.bsp_region_guard.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_region_guard.StartedGame;
import com.tortavik.bsp_region_guard.api.event.RegionChangedEvent;
import com.tortavik.bsp_region_guard.client.RegionClient;
import com.tortavik.bsp_region_guard.compat.LuckPermsBridge;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionQuery;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.node.types.InheritanceNode;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

import standin.Start;
import standin.luckperms.LuckPermsStandIn;

/** Region administration through /rg and the wand, typed as an operator would. */
class RegionAdminTest extends StartedGame {

    /**
     * Parts are matched independently and in any order; a failure shows the command and its whole
     * reply.
     */
    private void says(String line, String... parts) {
        String out = run(line);
        for (String part : parts) assertTrue(out.contains(part), line + " answered: " + out);
    }

    private RegionStore store() {
        return RegionStore.get(player.m_284548_());
    }

    private Region region(String id) {
        return store().get(id);
    }

    /** Two corners, (0, 64, 0) and (10, 64, 10), by command. */
    private void corners() {
        run("move 0 64 0");
        run("/rg pos1");
        run("move 10 64 10");
        run("/rg pos2");
    }

    @Test
    void wandAndCommandsSelectAndTheClientFollows() {
        says("/rg wand", "Region wand given");
        // With the wand, breaking a block sets the first corner and leaves the block in place.
        player.m_284548_().m_46597_(new BlockPos(1, 64, 1), Blocks.f_50069_.m_49966_());
        says("break 1 64 1", "actionbar: First corner set to 1, 64, 1");
        assertEquals(Blocks.f_50069_, player.m_284548_().m_8055_(new BlockPos(1, 64, 1)).m_60734_());
        // The first corner is (1, 64, 1) and the second (5, 70, 5), giving 5 x 7 x 5 = 175 blocks.
        says("use 5 70 5", "actionbar: Second corner set to 5, 70, 5 (5 x 7 x 5, 175 blocks)");
        // A tick lets the selection reach RegionClient.
        game.tick();
        assertEquals(new BlockPos(5, 70, 5), RegionClient.selection().pos2());
        run("move 2 60 2");
        says("/rg pos1", "First corner set to 2, 60, 2 (4 x 11 x 4)");
        // vfill stretches the selection over the world's full height, -64 to 319.
        says("/rg vfill", "(2, -64, 2) to (5, 319, 5)");
        game.tick();
        assertEquals(new BlockPos(2, -64, 2), RegionClient.selection().pos1());
        corners();
        run("/rg define spawn");
        // pos1 moves the selection off spawn's box; select then sets both corners back to spawn's
        // box.
        run("/rg pos1");
        says("/rg select spawn", "Selection set to spawn: (0, 64, 0) to (10, 64, 10)");
        game.tick();
        assertEquals(new BlockPos(0, 64, 0), RegionClient.selection().pos1());
    }

    @Test
    void defineRedefineStretchAndRemove() {
        says("/rg create lone", "Region lone created without corners");
        assertFalse(region("lone").hasCorners());
        corners();
        // The id is lowercased to spawn, and the trailing number becomes the priority.
        says("/rg define Spawn 5", "Region spawn created: (0, 64, 0) to (10, 64, 10), 121 blocks, priority 5.");
        says("/rg define spawn", "already exists");
        says("/rg redefine lone", "Region lone now covers (0, 64, 0) to (10, 64, 10)");
        // Six numbers are two corners, sorted into low and high: (1, 2, 3) and (-4, 5, 6) give
        // (-4, 2, 3) to (1, 5, 6).
        says("/rg redefine lone 1 2 3 -4 5 6", "Region lone now covers (-4, 2, 3) to (1, 5, 6)");
        says("/rg vfill lone", "(-4, -64, 3) to (1, 319, 6)");
        assertEquals("(-4, -64, 3) to (1, 319, 6)", region("lone").bounds().toString());
        run("/rg mine create spawn");
        says("/rg mine shell spawn 2", "spawn_shell surrounds spawn");
        // Removing a mine also removes its shell, which leaves only the world default and lone.
        says("/rg remove spawn", "Region spawn removed, with its shell spawn_shell.");
        assertEquals(Set.of("__global__", "lone"), store().ids());
        says("/rg remove __global__", "The world default can't be removed.");
        // Ids with a dot are refused, and __global__ is reserved for the world default.
        says("/rg define a.b", "region ids are 1 to 32 letters");
        says("/rg define __global__", "belongs to the world default");
        says("/rg redefine nope", "No region named 'nope' in this world.");
    }

    @Test
    void listInfoHereAndFlagValues() {
        corners();
        run("/rg define outer 1");
        run("/rg define inner 7");
        run("/rg flag outer pvp deny");
        // Regions are sorted by priority, with the world default last.
        says("/rg here", "Regions here, highest priority first:\n  inner (priority 7, no flags)\n  outer (priority 1, 1 flags)\n  __global__");
        run("/rg parent inner outer");
        // The name with a space becomes the id inner_yard, while the display name keeps its case.
        run("/rg rename inner Inner Yard");
        says("/rg list", "Regions in minecraft:overworld (3):", "__global__ world default",
                "inner_yard (0, 64, 0) to (10, 64, 10), priority 7");
        says("/rg info inner_yard", "inner_yard \"Inner Yard\"", "priority 7, parent outer",
                "Bounds: (0, 64, 0) to (10, 64, 10) (11 x 1 x 11)", "Inherits: 1 flags from outer");
        // a parent is left out where its child covers the spot
        says("/rg info", "Regions here, highest priority first:\n  inner_yard (priority 7, no flags)\n  __global__");
        says("/rg flags", "Flags: passthrough, build,", "game-mode");
        // The built-in default is shown in brackets; a region without its own value shows its
        // parent's value as inherited.
        says("/rg flag outer pvp", "outer pvp: deny [default allow]");
        says("/rg flag inner_yard pvp", "inner_yard pvp: not set (inherited: deny) [default allow]");
        // the higher region's own value wins at a spot; without one the lower's counts there
        run("/rg flag inner_yard greeting hi");
        run("/rg flag outer greeting ho");
        BlockPos at = new BlockPos(5, 64, 5);
        assertEquals("hi", RegionQuery.value(player.m_284548_(), at, Flags.GREETING));
        assertEquals(State.DENY, RegionQuery.value(player.m_284548_(), at, Flags.PVP));
        says("/rg info nope", "No region named 'nope' in this world. Use /rg list.");
        says("/rg flag outer nosuch", "No flag named 'nosuch'. See /rg flags.");
    }

    @Test
    void flagsOfEveryTypeAreSetAndCleared() {
        corners();
        run("/rg define spawn");
        says("/rg flag spawn pvp deny", "spawn pvp set to deny.");
        // yes is read as true; choice values are lowercased, as downfall shows.
        says("/rg flag spawn notify-enter yes", "set to true.");
        says("/rg flag spawn heal-delay 5", "set to 5.");
        says("/rg flag spawn heal-min-health 2.5", "set to 2.5.");
        says("/rg flag spawn greeting Hello there", "set to Hello there.");
        says("/rg flag spawn weather-lock Downfall", "set to downfall.");
        // List values are stored as a set and shown sorted, joined by commas without spaces.
        says("/rg flag spawn deny-spawn minecraft:zombie, minecraft:creeper", "set to minecraft:creeper,minecraft:zombie.");
        // here takes the player's position left by corners(), (10, 64, 10), with both angles 0.
        says("/rg flag spawn teleport here", "set to minecraft:overworld 10.0 64.0 10.0 0 0.");
        says("/rg flag spawn spawn minecraft:the_nether 1 2 3 90 0", "set to minecraft:the_nether 1.0 2.0 3.0 90 0.");
        says("/rg flag spawn game-mode adventure", "set to adventure.");
        Region r = region("spawn");
        assertEquals(State.DENY, r.flag(Flags.PVP));
        assertEquals(true, r.flag(Flags.NOTIFY_ENTER));
        assertEquals(5, r.flag(Flags.HEAL_DELAY));
        assertEquals(2.5, r.flag(Flags.HEAL_MIN_HEALTH));
        assertEquals(Set.of("minecraft:zombie", "minecraft:creeper"), r.flag(Flags.DENY_SPAWN));
        assertEquals(GameType.ADVENTURE, r.flag(Flags.GAME_MODE));
        // Parsed without a player, three numbers default to the overworld with angles 0.
        assertEquals("minecraft:overworld 1.0 2.0 3.0 0 0", Flags.TELEPORT.format(Flags.TELEPORT.parse("1 2 3",
                new com.tortavik.bsp_region_guard.flag.FlagContext(player.m_284548_(), null))));
        // Both clear and - remove a value.
        says("/rg flag spawn pvp clear", "spawn pvp cleared.");
        says("/rg flag spawn game-mode -", "spawn game-mode cleared.");
        assertNull(r.flag(Flags.PVP));
        assertNull(r.flag(Flags.GAME_MODE));
        // Each wrong value gets its own message, and a failed set keeps the earlier value, as the
        // heal-delay check at the end shows.
        says("/rg flag spawn pvp 12", "pvp: '12' is not allow or deny");
        says("/rg flag spawn heal-delay x", "is not a whole number");
        says("/rg flag spawn weather-lock rain", "must be one of clear, downfall");
        says("/rg flag spawn game-mode flying", "is not a game mode");
        says("/rg flag spawn spawn 1 2", "expected 'here', 'x y z'");
        says("/rg flag spawn teleport 1 2 z", "has a part that is not a number");
        assertEquals(5, r.flag(Flags.HEAL_DELAY));
    }

    @Test
    void ownersMembersAndRanks() {
        run("/rg define plot");
        Region r = region("plot");
        says("/rg addmember plot Tester", "1 member added to plot.");
        // Making a member an owner moves them across, so members is empty afterwards.
        says("/rg addowner plot Tester", "1 owner added to plot.");
        assertEquals(Set.of(player.m_20148_()), r.owners());
        assertTrue(r.members().isEmpty());
        says("/rg info plot", "Owners: Tester");
        says("/rg removeowner plot Tester", "1 owner removed from plot.");
        run("/rg addmember plot Tester");
        says("/rg removemember plot Tester", "1 member removed from plot.");
        assertTrue(r.owners().isEmpty() && r.members().isEmpty());
        says("/rg addowner plot Nobody", "Unknown player");
        // Ranks are lowercased, so adding vip again changes nothing.
        says("/rg addrank plot VIP", "Rank vip may now enter plot.");
        says("/rg addrank plot vip", "Nothing changed.");
        assertEquals(Set.of("vip"), r.ranks());
        says("/rg ranks", "LuckPerms: not found. Rank checks are skipped.");
        // Registers a LuckPerms service and resets the bridge so that it looks the service up
        // again; the finally block undoes both so later tests see no LuckPerms.
        LuckPerms lp = LuckPermsStandIn.register();
        LuckPermsBridge.reset();
        try {
            lp.getUserManager().loadUser(player.m_20148_(), "Tester").join().data()
                    .add(InheritanceNode.builder(lp.getGroupManager().createAndLoadGroup("vip").join()).build());
            says("/rg ranks", "LuckPerms: found. Groups: default, vip");
            says("/rg ranks Tester", "Tester: default, vip");
        } finally {
            LuckPermsStandIn.unregister();
            LuckPermsBridge.reset();
        }
        says("/rg removerank plot vip", "Rank vip removed from plot.");
        assertTrue(r.ranks().isEmpty());
    }

    @Test
    void priorityParentTypeRenameAndTeleport() {
        corners();
        // Three regions share one box for the parent checks.
        for (String id : new String[] {"a", "b", "c"}) run("/rg define " + id);
        says("/rg priority a 4", "Region a priority is now 4.");
        says("/rg priority __global__ 3", "The world default always has the lowest priority.");
        says("/rg parent b a", "Region b now inherits from a.");
        run("/rg parent c b");
        // a -> c -> b -> a would form a loop, and so would a region being its own parent.
        says("/rg parent a c", "That would make a loop of parents.");
        says("/rg parent a a", "That would make a loop of parents.");
        says("/rg parent a __global__", "it can't be a parent");
        says("/rg parent b -", "Region b has no parent now.");
        // Once b's parent is cleared, a may take c as its parent.
        run("/rg parent a c");
        assertEquals("c", region("a").parentId());
        assertNull(region("b").parentId());
        says("/rg type b mine", "Region b is now a mine region.");
        assertEquals(RegionType.MINE, region("b").type());
        says("/rg type c bogus", "Types: protected, plot_for_sale");
        // The id is lowercased, spaces become underscores and # is dropped, giving my_farm_2.
        says("/rg rename c My Farm #2", "Region c is now my_farm_2, called \"My Farm #2\".");
        // a's parent follows c's rename.
        assertEquals("my_farm_2", region("a").parentId());
        // my farm 2 maps to the same id, so this rename is refused.
        says("/rg rename a my farm 2", "already exists");
        run("move 100 80 100");
        says("/rg teleport a", "Teleported to a.");
        // The box covers blocks 0 to 10, so x and z up to 11.0 still lie inside it.
        assertTrue(player.m_20185_() >= 0 && player.m_20185_() <= 11 && player.m_20189_() <= 11, "at " + player.m_20185_());
    }

    @Test
    void bypassIsForBspCoreAdminsOnly() {
        says("/rg bypass", "Only BSP Core admins have a bypass to switch.");
        assertFalse(RegionQuery.bypasses(player));
        BSPConfig.ADMINS.set(List.of("Tester"));
        try {
            // Admins bypass by default, and /rg bypass switches it off and on again.
            assertTrue(RegionQuery.bypasses(player));
            says("/rg bypass", "Region bypass off");
            assertFalse(RegionQuery.bypasses(player));
            says("/rg bypass", "Region bypass on");
            assertTrue(RegionQuery.bypasses(player));
        } finally {
            BSPConfig.ADMINS.set(List.of());
        }
    }

    @Test
    void changesAreSavedSyncedAndAnnounced() {
        List<String> events = new ArrayList<>();
        // Records each change as the id, the kind of change and the former id.
        Consumer<RegionChangedEvent> listener = e -> events.add(e.regionId() + " " + e.change() + " " + e.renamedFrom());
        MinecraftForge.EVENT_BUS.addListener(listener);
        try {
            corners();
            run("/rg define home 3");
            game.tick();
            assertTrue(events.contains("home CREATED null"), events.toString());
            assertTrue(RegionClient.list().regions().stream().anyMatch(s -> s.id().equals("home")));
            events.clear();
            run("/rg flag home spawn 1 2 3");
            run("/rg flag home game-mode creative");
            run("/rg addowner home Tester");
            run("/rg addrank home vip");
            run("/rg define yard");
            run("/rg parent home yard");
            run("/rg rename home Big Home");
            game.tick();
            // A rename arrives as big_home CREATED with renamedFrom home.
            assertTrue(events.containsAll(List.of("yard CREATED null", "big_home CREATED home")), events.toString());
            // After a tick the client's list shows the new id and the new parent.
            assertTrue(RegionClient.list().regions().stream().anyMatch(s -> s.id().equals("big_home") && s.parent().equals("yard")));
        } finally {
            MinecraftForge.EVENT_BUS.unregister(listener);
        }
        // The game is stopped and started again on the same run folder, so every value checked
        // below must have been saved and loaded back.
        game.stop();
        game = new Start(run, "Tester", true);
        player = game.player;
        Region r = region("big_home");
        assertEquals("Big Home", r.name());
        assertEquals("(0, 64, 0) to (10, 64, 10)", r.bounds().toString());
        assertEquals(3, r.priority());
        assertEquals("yard", r.parentId());
        assertEquals(Set.of(player.m_20148_()), r.owners());
        assertEquals(Set.of("vip"), r.ranks());
        assertEquals(GameType.CREATIVE, r.flag(Flags.GAME_MODE));
        // A spawn flag given as three numbers is stored in the overworld with angles 0.
        assertEquals("minecraft:overworld 1.0 2.0 3.0 0 0", Flags.SPAWN.format(r.flag(Flags.SPAWN)));
    }

    @Test
    void aPlainPlayerIsRefused() {
        game.stop();
        // Starts again in the folder plain as Pleb, with the last argument false; /rg and
        // /regionguard are then unknown to this player, and x is never created.
        game = new Start(run.resolve("plain"), "Pleb", false);
        player = game.player;
        says("/rg define x", "Unknown or incomplete command");
        says("/regionguard list", "Unknown or incomplete command");
        assertFalse(store().has("x"));
    }
}
