/*
 * Runs region triggers and turns command text into new ones. Enter and leave events go through
 * fireFor, the server tick sweeps timer triggers, and server stopping sweeps shutdown triggers.
 * Every path ends in fire, which posts a RegionTriggerEvent, shows the message, and then either
 * teleports the player locally or publishes the hop through the mirror. Timer state lives in two
 * static fields shared by all levels, and clearAll resets both.
 */
package com.tortavik.bsp_region_guard.trigger;

import com.tortavik.bsp_region_guard.BSPRegionGuard;
import com.tortavik.bsp_region_guard.api.event.RegionEnterEvent;
import com.tortavik.bsp_region_guard.api.event.RegionLeaveEvent;
import com.tortavik.bsp_region_guard.api.event.RegionTriggerEvent;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.storage.RegionMirror;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

/**
 * Fires {@link Trigger}s: when a player enters or leaves a region, on a timer while players sit
 * inside, and on the players inside a region when the server shuts down.
 */
public final class Triggers {

    /** Mirror kind for teleports that must happen on another server. */
    public static final String KIND_TRIGGER = "trigger";

    /** Last timer fire per region trigger, keyed "<dimension>|<region>|<trigger index>". */
    private static final Map<String, Long> LAST_TIMER = new HashMap<>();

    /**
     * Game time of the last timer sweep; a sweep runs only once at least 20 ticks have passed
     * since it. Without the reset in clearAll, a tick count lower than this value would make every
     * sweep be skipped.
     */
    private static long lastCheck;

    private Triggers() {}

    public static void onEnter(RegionEnterEvent event) {
        fireFor(event.getEntity(), event.dimension(), event.regionId(), RegionTriggerEvent.Cause.ENTER);
    }

    public static void onLeave(RegionLeaveEvent event) {
        fireFor(event.getEntity(), event.dimension(), event.regionId(), RegionTriggerEvent.Cause.EXIT);
    }

    /**
     * Looks the region up in the event's dimension, not the player's current level, and fires each
     * trigger of the matching cause in list order. A missing level or a region id no longer in the
     * store fires nothing.
     */
    private static void fireFor(ServerPlayer player, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
                                String regionId, RegionTriggerEvent.Cause cause) {
        ServerLevel level = player.f_8924_.m_129880_(dimension);
        if (level == null) {
            return;
        }
        Region region = RegionStore.get(level).get(regionId);
        if (region == null) {
            return;
        }
        for (Trigger trigger : Trigger.of(region.typeData())) {
            if (trigger.cause() == cause) {
                fire(player, region, trigger);
            }
        }
    }

    /** Timer triggers, checked every 20 ticks. */
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        long now = server.m_129921_();
        // Gives one-second spacing at 20 ticks per second; after a reset, the first sweep runs
        // once the game time reaches 20.
        if (now - lastCheck < 20) {
            return;
        }
        lastCheck = now;

        for (ServerLevel level : server.m_129785_()) {
            RegionStore store = RegionStore.get(level);
            // Timer triggers only consider regions with bounds, so a level whose store has none is
            // skipped whole.
            if (!store.hasBoundedRegions()) {
                continue;
            }
            for (Region region : store.all()) {
                if (region.bounds() == null || region.typeData().m_128441_(Trigger.KEY) == false) {
                    continue;
                }
                // The index counts every decoded trigger, not just timers, so a timer's key
                // follows its position in the list from Trigger.of; reordering or removing
                // triggers moves keys onto other triggers.
                int index = -1;
                for (Trigger trigger : Trigger.of(region.typeData())) {
                    index++;
                    if (trigger.cause() != RegionTriggerEvent.Cause.TIMER || trigger.intervalSeconds() <= 0) {
                        continue;
                    }
                    String key = level.m_46472_().m_135782_() + "|" + region.id() + "|" + index;
                    // A key seen for the first time is only stamped and skipped. Example: a
                    // 30-second trigger first seen at tick 1000 needs now - last >= 600, so it
                    // fires at the first sweep at or after tick 1600, and its clock restarts from
                    // that sweep.
                    long last = LAST_TIMER.getOrDefault(key, now); // start the clock; first fire after a full interval
                    if (!LAST_TIMER.containsKey(key)) {
                        LAST_TIMER.put(key, now);
                        continue;
                    }
                    if (now - last < trigger.intervalSeconds() * 20L) {
                        continue;
                    }
                    // The clock is stamped before players are checked, so an interval that passes
                    // with nobody inside is used up rather than carried over.
                    LAST_TIMER.put(key, now);
                    // Each player whose block position lies in the region gets the trigger through
                    // its own event and message.
                    for (ServerPlayer player : level.m_6907_()) {
                        if (region.contains(player.m_20183_())) {
                            fire(player, region, trigger);
                        }
                    }
                }
            }
        }
    }

    /** Fires shutdown triggers on every player inside their region. */
    public static void onServerStopping(ServerStoppingEvent event) {
        // Unlike the tick sweep, regions are not filtered by bounds here; every region with a
        // triggers entry is checked against the positions of that level's players.
        for (ServerLevel level : event.getServer().m_129785_()) {
            RegionStore store = RegionStore.get(level);
            for (Region region : store.all()) {
                if (region.typeData().m_128441_(Trigger.KEY) == false) {
                    continue;
                }
                for (Trigger trigger : Trigger.of(region.typeData())) {
                    if (trigger.cause() != RegionTriggerEvent.Cause.SHUTDOWN) {
                        continue;
                    }
                    for (ServerPlayer player : level.m_6907_()) {
                        if (region.contains(player.m_20183_())) {
                            fire(player, region, trigger);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fire one trigger on one player. Returns true when a listener cancelled the
     * {@link RegionTriggerEvent} (it handled the trigger) or the player was teleported in this
     * server; false when the world is missing or the teleport goes to another server.
     */
    public static boolean fire(ServerPlayer player, Region region, Trigger trigger) {
        // The event carries the whole destination so a listener can act instead; when posting
        // reports it cancelled, no message or teleport happens here.
        RegionTriggerEvent event = new RegionTriggerEvent(player, region.id(), region.dimension(),
                trigger.cause(), trigger.server(), trigger.world(), trigger.x(), trigger.y(), trigger.z(),
                trigger.message());
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return true;
        }

        // The message is sent before the destination is checked, so the player still sees it when
        // the world is missing or the teleport goes to another server.
        if (!trigger.message().isEmpty()) {
            player.m_5661_(Component.m_237113_(trigger.message()), false);
        }

        // An empty server means this one: the world string becomes a dimension key looked up among
        // the server's levels, and a null location or missing level both end in the warning.
        if (trigger.server().isEmpty()) {
            ResourceLocation world = ResourceLocation.m_135820_(trigger.world());
            ServerLevel dest = world == null ? null : player.f_8924_.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(
                    net.minecraft.core.registries.Registries.f_256858_, world));
            if (dest == null) {
                BSPRegionGuard.LOGGER.warn("Trigger on {} points at a world that does not exist: {}",
                        region.id(), trigger.world());
                return false;
            }
            player.m_8999_(dest, trigger.x(), trigger.y(), trigger.z(), player.m_146908_(), player.m_146909_());
            return true;
        }

        // Another server: hand the teleport off through the mirror.
        if (RegionMirror.active() != null) {
            // The payload joins player id, server, world, x, y and z with ';', for example
            // '<id>;lobby;minecraft:the_end;0.0;64.0;0.0'. False is returned either way, since no
            // teleport happens here.
            RegionMirror.active().publish(KIND_TRIGGER, region.dimension().m_135782_().toString(), region.id(),
                    player.m_20148_() + ";" + trigger.server() + ";" + trigger.world()
                            + ";" + trigger.x() + ";" + trigger.y() + ";" + trigger.z());
        } else {
            BSPRegionGuard.LOGGER.warn("Trigger on {} needs server '{}' but no teleport mod handled it "
                    + "and shared storage is off", region.id(), trigger.server());
        }
        return false;
    }

    /**
     * Parse a trigger destination from the command.
     *
     * <p>Accepted shapes:
     * <ul>
     *   <li>{@code <world> <x> <y> <z> [message...]}
     *   <li>{@code <server>/<world> <x> <y> <z> [message...]}
     *   <li>{@code here [message...]}
     * </ul>
     * prefixed for timers with {@code <seconds>}.
     */
    public static Trigger parse(ServerPlayer admin, RegionTriggerEvent.Cause cause, String destination) {
        // Splitting on whitespace turns a blank destination into one empty part, which the timer
        // parse or the destination check below rejects.
        String[] parts = destination.trim().split("\\s+");
        int i = 0;
        int interval = 0;
        if (cause == RegionTriggerEvent.Cause.TIMER) {
            try {
                // Any failure to read the seconds, including a missing or non-numeric first word,
                // becomes the timer message.
                interval = Integer.parseInt(parts[i++]);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("a timer needs the seconds first, then the destination");
            }
            if (interval <= 0) {
                throw new IllegalArgumentException("the timer must be at least 1 second");
            }
        }
        if (i >= parts.length || parts[i].isEmpty()) {
            throw new IllegalArgumentException("give a destination: 'here', '<world> <x> <y> <z>' or "
                    + "'<server>/<world> <x> <y> <z>', then an optional message");
        }

        String server = "";
        String world;
        double x;
        double y;
        double z;
        // 'here' takes the admin's own dimension and exact position, also for timers; any message
        // starts right after it.
        if (parts[i].equalsIgnoreCase("here")) {
            world = admin.m_284548_().m_46472_().m_135782_().toString();
            x = admin.m_20185_();
            y = admin.m_20186_();
            z = admin.m_20189_();
            i++;
        } else {
            // Needs the world part plus three numbers: with i at the world part, z sits at i + 3.
            if (i + 3 >= parts.length) {
                throw new IllegalArgumentException("give a world and x y z");
            }
            String worldPart = parts[i++];
            int slash = worldPart.indexOf('/');
            // Only a slash after the first character splits off a server, so 'lobby/the_end' gives
            // server 'lobby' and world 'the_end', while a leading slash stays in the world name.
            if (slash > 0) {
                server = worldPart.substring(0, slash);
                worldPart = worldPart.substring(slash + 1);
            }
            // A world without a namespace gets 'minecraft:' in front, so 'the_end' becomes
            // 'minecraft:the_end'.
            world = worldPart.contains(":") ? worldPart : "minecraft:" + worldPart;
            try {
                x = Double.parseDouble(parts[i++]);
                y = Double.parseDouble(parts[i++]);
                z = Double.parseDouble(parts[i++]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("x, y and z must be numbers");
            }
        }

        StringBuilder message = new StringBuilder();
        for (; i < parts.length; i++) {
            // The remaining words are rejoined with single spaces, so runs of spaces collapse, and
            // no words leave an empty message. Example: timer text '30 lobby/the_end 0 64 0
            // Welcome back' gives interval 30, server 'lobby', world 'minecraft:the_end' and
            // message 'Welcome back'.
            message.append(message.length() == 0 ? "" : " ").append(parts[i]);
        }
        return new Trigger(cause, server, world, x, y, z, interval, message.toString());
    }

    /**
     * Drops every timer clock and the sweep stamp, so each timer waits a full interval again
     * before firing.
     */
    public static void clearAll() {
        LAST_TIMER.clear();
        lastCheck = 0;
    }
}
