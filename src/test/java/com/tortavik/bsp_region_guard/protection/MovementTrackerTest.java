/*
 * Drives MovementTracker through commands and ticks. Each test builds region town with /rg
 * commands, then steps the player across its east side and checks the position and the messages
 * and packets received. It covers entry and exit refusal with put-back, rank checks through
 * LuckPerms, greetings and admin notices, forced game modes, time and weather locks, and heal and
 * feed. It also covers the spawn flag on death, cancellation by other listeners, and banned
 * carried items.
 */
package com.tortavik.bsp_region_guard.protection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_region_guard.StartedGame;
import com.tortavik.bsp_region_guard.api.event.RegionEnterEvent;
import com.tortavik.bsp_region_guard.api.event.RegionLeaveEvent;
import com.tortavik.bsp_region_guard.client.BannedPopupScreen;
import com.tortavik.bsp_region_guard.compat.LuckPermsBridge;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.region.RegionStore;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.types.InheritanceNode;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

import standin.luckperms.LuckPermsStandIn;

/** The movement rules, walked through the start: every tick runs MovementTracker. */
class MovementTrackerTest extends StartedGame {

    /** Region town over x, z 0..10 at y 64 with these flags; the player then stands outside at x 12, z 5. */
    private void town(String... flags) {
        // pos1 and pos2 are taken where the player stands before and after the move, so the region
        // spans the two positions.
        run("/rg pos1");
        run("move 10 64 10");
        run("/rg pos2");
        run("/rg define town");
        // Each string is a flag name followed by its value, appended to /rg flag town.
        for (String f : flags) run("/rg flag town " + f);
        // Ends outside town, two blocks east of x 10.
        step(12);
    }

    /** A step to (x, 64, 5) and one tick; answers what the player received. */
    private String step(double x) {
        // Only messages received after this index are returned, so each step shows just its own
        // output.
        int from = player.received.size();
        game.line("move " + x + " 64 5");
        // One tick lets MovementTracker judge the move.
        game.tick();
        return String.join("\n", player.received.subList(from, player.received.size()));
    }

    private double x() {
        return player.m_20185_();
    }

    @Test
    void entryAndExitAreRefusedAndThePlayerPutBack() {
        town("entry deny", "entry-deny-message Private land");
        // Refused entry sends an empty subtitle and the deny message as title, and puts the player
        // back at x 12.
        assertTrue(step(9).endsWith("subtitle: \ntitle: Private land"));
        assertEquals(12, x());
        step(40);
        step(9);
        // A jump from x 40 straight into town is refused as well and leaves the player at x 40.
        assertEquals(40, x(), "refused by teleport too");
        step(12);
        run("/rg addmember town Tester");
        step(9);
        assertEquals(9, x(), "members pass");
        run("/rg flag town exit deny");
        run("/rg removemember town Tester");
        // With exit denied and membership removed, walking out is refused and the player stays at
        // x 9.
        assertEquals("actionbar: You are not allowed to leave here.", step(12));
        assertEquals(9, x());
        step(40);
        // The jump to x 40 counts as a teleport and passes, since exit-via-teleport is not denied
        // yet.
        assertEquals(40, x(), "exit-via-teleport lets a teleport out");
        run("/rg addmember town Tester");
        // Entering as a member and then losing membership leaves the player inside as a
        // non-member.
        step(9);
        run("/rg removemember town Tester");
        run("/rg flag town exit-via-teleport deny");
        step(40);
        // Once exit-via-teleport is denied, the jump out is refused too.
        assertEquals(9, x());
        run("/rg flag town exit-override true");
        step(12);
        // exit-override true lets the player out, although exit deny is still set.
        assertEquals(12, x(), "exit-override lets everyone out");
    }

    @Test
    void allowedRanksLetInOnlyHoldersWhereLuckPermsIsThere() {
        town("allowed-ranks vip");
        step(9);
        assertEquals(9, x(), "without LuckPerms ranks are not checked");
        step(12);
        LuckPerms lp = LuckPermsStandIn.register();
        // The bridge is reset after registering LuckPerms and again, in finally, after
        // unregistering, so later tests run without it.
        LuckPermsBridge.reset();
        try {
            User user = lp.getUserManager().loadUser(player.m_20148_(), "Tester").join();
            // A user with no group is refused and gets a title.
            assertTrue(step(9).contains("title: "));
            assertEquals(12, x());
            // The group is created as VIP while the flag names vip, and entry then passes, so the
            // rank comparison does not depend on case.
            user.data().add(InheritanceNode.builder(lp.getGroupManager().createAndLoadGroup("VIP").join()).build());
            step(9);
            assertEquals(9, x());
        } finally {
            LuckPermsStandIn.unregister();
            LuckPermsBridge.reset();
        }
    }

    @Test
    void greetingFarewellAndNoticesToAdmins() {
        ServerPlayer admin = new ServerPlayer(game.server, player.m_284548_(), new GameProfile(UUID.randomUUID(), "Admin"));
        // The admin gets a packet listener and joins the player list so that it receives chat.
        new ServerGamePacketListenerImpl(game.server, new Connection(PacketFlow.SERVERBOUND), admin);
        game.server.m_6846_().join(admin);
        BSPConfig.ADMINS.set(List.of("Admin"));
        try {
            // The Java escape gives a backslash and n in the command; the title comes out as Town
            // with the subtitle of tests.
            town("greeting Hello", "greeting-title Town\\nof tests", "farewell Bye", "notify-enter true", "notify-leave true");
            // On entry the greeting chat comes first, then the title timing packet, then the
            // subtitle and the title.
            assertEquals("chat: Hello\npacket: ClientboundSetTitlesAnimationPacket fadeIn=10 stay=60 fadeOut=20\n"
                    + "subtitle: of tests\ntitle: Town", step(9));
            assertEquals("", step(8), "no greeting while staying inside");
            assertEquals("chat: Bye", step(12));
            // The admin gets exactly one notice for entering and one for leaving.
            assertEquals(List.of("chat: [Region Guard] Tester entered town in minecraft:overworld",
                    "chat: [Region Guard] Tester left town in minecraft:overworld"), admin.received);
        } finally {
            BSPConfig.ADMINS.set(List.of());
            game.server.m_6846_().leave(admin);
        }
    }

    @Test
    void gameModeIsForcedInsideAndRestoredOutside() {
        town("game-mode adventure");
        step(9);
        assertEquals(GameType.ADVENTURE, player.f_8941_.m_9290_());
        // field spans x 20..30, z 0..10, taken from positions (20, 0) and (30, 10).
        run("move 20 64 0");
        run("/rg pos1");
        run("move 30 64 10");
        run("/rg pos2");
        run("/rg define field");
        run("/rg flag field game-mode creative");
        step(9);
        // Going from town straight into field switches the mode from adventure to creative.
        step(20);
        assertEquals(GameType.CREATIVE, player.f_8941_.m_9290_());
        step(40);
        // Outside both regions the player returns to survival, the mode held before town, not
        // adventure.
        assertEquals(GameType.SURVIVAL, player.f_8941_.m_9290_(), "the mode from before the first area");
    }

    @Test
    void timeAndWeatherLocksAreSentAndLifted() {
        town("time-lock noon", "weather-lock downfall");
        String in = step(9);
        // Noon is day time 6000, sent negated with the daylight cycle off.
        assertTrue(in.contains("dayTime=-6000 daylightCycle=false"));
        // downfall starts rain and sets rain level 1.
        assertTrue(in.endsWith("start_raining 0.0\npacket: ClientboundGameEventPacket rain_level 1.0"));
        String out = step(12);
        assertTrue(out.contains("daylightCycle=true"));
        // Leaving turns the daylight cycle back on and stops the rain.
        assertTrue(out.endsWith("stop_raining 0.0"));
        run("/rg flag town time-lock teatime");
        // "clear" typed in /rg flag clears the flag; the screen sets the value
        RegionStore.get(player.m_284548_()).get("town").setFlag(Flags.WEATHER_LOCK, "clear");
        in = step(9);
        // After time-lock teatime, entering sends no time packet, and the weather value clear
        // stops rain with rain level 0.
        assertTrue(!in.contains("SetTime") && in.endsWith("stop_raining 0.0\npacket: ClientboundGameEventPacket rain_level 0.0"));
    }

    @Test
    void healAndFeedOnTheirDelayWithinTheirBounds() {
        town("heal-delay 1", "heal-amount 4", "heal-max-health 16", "feed-delay 2", "feed-amount -3", "feed-min-hunger 15");
        player.m_21153_(10);
        step(9);
        // Food starts full here: the first tick gives 10 + 4 = 14 health and 20 - 3 = 17 food.
        assertEquals(14, player.m_21223_(), "the first tick inside heals at once");
        assertEquals(17, player.m_36324_().m_38702_());
        // heal-delay 1 gives no second heal within 18 ticks, but one by 40.
        game.tick(18);
        assertEquals(14, player.m_21223_());
        game.tick(22);
        // 14 + 4 = 18 is capped at 16, and 17 - 3 = 14 is held at 15.
        assertEquals(16, player.m_21223_(), "capped by heal-max-health");
        assertEquals(15, player.m_36324_().m_38702_(), "stopped at feed-min-hunger");
        run("/rg flag town feed-amount 2");
        run("/rg flag town feed-max-hunger 16");
        player.m_36324_().m_38705_(20);
        game.tick(40);
        // Food at 20 stays 20 with feed-amount 2 and feed-max-hunger 16.
        assertEquals(20, player.m_36324_().m_38702_(), "feeding never lowers food to feed-max-hunger");
        run("/rg flag town heal-amount -30");
        game.tick(20);
        // A heal-amount of -30 takes 16 health down to 0.
        assertEquals(0, player.m_21223_());
    }

    @Test
    void aDeathInsideRespawnsAtTheSpawnFlagOnce() {
        town("spawn 100 70 -100");
        step(9);
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(player, new DamageSources().m_269264_()));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
        // A death inside town followed by a respawn sets the player at the spawn flag.
        assertEquals(List.of(100.0, 70.0, -100.0), List.of(x(), player.m_20186_(), player.m_20189_()));
        step(9);
        // A respawn with no new death inside leaves the player at x 9, so the spawn is used once
        // per death.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
        assertEquals(9, x());
    }

    @Test
    void anotherModCancelsEnteringAndLeaving() {
        town();
        // Cancels entering town only; the exit listener below cancels every leave.
        Consumer<RegionEnterEvent> noEntry = e -> e.setCanceled(e.regionId().equals("town"));
        Consumer<RegionLeaveEvent> noExit = e -> e.setCanceled(true);
        MinecraftForge.EVENT_BUS.addListener(noEntry);
        try {
            assertTrue(step(9).endsWith("title: You are not allowed in there."));
            // A cancelled entry shows the default refusal title and puts the player back at x 12.
            assertEquals(12, x());
        } finally {
            MinecraftForge.EVENT_BUS.unregister(noEntry);
        }
        // With the listener gone, the player enters.
        step(9);
        MinecraftForge.EVENT_BUS.addListener(noExit);
        try {
            assertEquals("actionbar: You are not allowed to leave here.", step(12));
            assertEquals(9, x());
        } finally {
            MinecraftForge.EVENT_BUS.unregister(noExit);
        }
    }

    @Test
    void aBannedCarriedItemKeepsThePlayerOutAndMovesHimOut() {
        town("deny-carry minecraft:tnt");
        player.m_150109_().m_36054_(new ItemStack(Items.f_41996_));
        // Carrying TNT refuses entry, names the item, keeps the player at x 12 and opens the
        // banned popup on the client.
        assertTrue(step(9).startsWith("actionbar: Remove Tnt from your inventory to enter town."));
        assertEquals(12, x());
        assertInstanceOf(BannedPopupScreen.class, Minecraft.m_91087_().f_91080_);
        run("/rg flag town deny-carry minecraft:dirt");
        // Banning dirt instead lets the TNT carrier in.
        step(9);
        run("/rg flag town deny-carry minecraft:tnt");
        game.tick(20);
        // At x 9 the east side is one block away and the west side nine, so within 20 ticks the
        // player is moved east past x 11.
        assertTrue(x() > 11, "moved out past the nearest side");
    }
}
