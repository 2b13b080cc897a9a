/*
 * Wraps BSP-Core for Region Guard. Bank charges and credits, coin payments, zones, totems, admin
 * names and the dimension check go straight to BSP-Core's api and data classes. The season-end
 * event, the player-reset event and the store-credit refund are found by class name through
 * reflection, so a BSP-Core without them still works. Charges can run in a held mode:
 * holdChargeAnswers(true) makes charge queue each answer in the shared heldAnswers list, and
 * releaseChargeAnswers runs the queued answers in order. Listeners from listenForSeasonEnd and
 * listenForPlayerReset share one map keyed by class name, and the coin tiers and the refund method
 * are looked up once and kept in static fields.
 */
package com.tortavik.bsp_region_guard.compat;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.api.BspBank;
import com.tortavik.bsp_core.api.BspCoins;
import com.tortavik.bsp_core.api.BspLandOffice;
import com.tortavik.bsp_core.api.BspPlayers;
import com.tortavik.bsp_core.api.BspTotems;
import com.tortavik.bsp_core.api.BspZones;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.totem.ShatterTotemBlock;
import com.tortavik.bsp_core.zone.ZoneLedger;
import com.tortavik.bsp_region_guard.BSPRegionGuard;
import com.tortavik.bsp_region_guard.api.Cuboid;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Region Guard's bridge to BSP-Core: the only class that touches it.
 *
 * <p>Most calls go through BSP-Core's public {@code api} package. Event and store-credit
 * classes that a BSP-Core may not ship are loaded by NAME, via reflection, and only behind
 * a feature-detect (see {@link #listenForSeasonEnd}).
 */
public final class BspCore {

    /** The id of BSP-Core's Land Office block. */
    public static final ResourceLocation LAND_OFFICE_BLOCK =
            ResourceLocation.fromNamespaceAndPath("bsp_core", "land_office");

    /** Class name of the corner of BSP-Core's team inventory button, looked up by name. */
    public static final String TEAM_BUTTON_CLASS =
            "com.tortavik.bsp_core.client.TeamInventoryButton$Corner";

    /** How BSP-Core's bank labels Region Guard's payments. */
    private static final String BANK_PARTY = "Region Guard";

    /**
     * While non-null, the answers of charges are HELD instead of delivered: the money is taken
     * as usual, and {@link #releaseChargeAnswers} runs the held answers later.
     */
    @Nullable
    private static List<java.lang.Runnable> heldAnswers;

    /** The known coin tiers, memoised after the first lookup. */
    @Nullable
    private static List<String> tiers;

    /** BSP-Core's zone rule-type ids - the rule types Region Guard answers. */
    public static final String ZONE_TOTEM_PLACE = "totem_place";
    public static final String ZONE_TOTEM_DROP = "totem_drop";
    public static final String ZONE_TELEPORT_IN = "teleport_in";
    public static final String ZONE_TELEPORT_OUT = "teleport_out";
    public static final String ZONE_SET_HOME = "set_home";

    /** BSP-Core's player-reset event, looked up by name. */
    public static final String PLAYER_RESET_FORGOTTEN =
            "com.tortavik.bsp_core.api.event.PlayerResetEvent$Forgotten";

    private BspCore() {
    }

    /**
     * Passes straight through to BspPlayers; this class adds no caching or fallback, so any
     * exception from BSP-Core reaches the caller.
     */
    public static boolean isAdmin(Player player) {
        return BspPlayers.isAdmin(player);
    }

    public static boolean isModerator(Player player) {
        return BspPlayers.isModerator(player);
    }

    /** The player's bank balance (api.BspBank.balance). */
    public static long balance(ServerPlayer player) {
        return BspBank.balance(player.f_8924_, player.m_20148_());
    }

    /**
     * Take {@code pieces} for {@code reason} through BSP-Core's bank (api.BspBank.charge);
     * {@code then} hears whether it was paid. A non-positive amount answers {@code true}
     * without touching anyone's coins.
     */
    public static void charge(ServerPlayer player, long pieces, String reason, Consumer<Boolean> then) {
        // Example: a charge of 0 or -5 pieces calls then with true at once and never reaches
        // BspBank, so callers need no separate zero check.
        if (pieces <= 0) {
            then.accept(true);
            return;
        }
        // While answers are held, `then` runs only once releaseChargeAnswers is called.
        List<java.lang.Runnable> held = heldAnswers;
        if (held != null) {
            // The list is read into a local first, so the wrapped answer goes into the list that
            // was current when charge was called, whenever BspBank delivers it.
            BspBank.charge(
                    player.f_8924_, player.m_20148_(), pieces, BANK_PARTY, reason,
                    paid -> held.add(() -> then.accept(paid)));
            return;
        }
        // With no hold active, then is handed straight to BspBank, which decides when it runs.
        BspBank.charge(
                player.f_8924_, player.m_20148_(), pieces, BANK_PARTY, reason, then);
    }

    /** Hold charge ANSWERS (while true) instead of delivering them - the money is
     *  still taken immediately, and {@link #releaseChargeAnswers} delivers each held
     *  answer later. */
    public static void holdChargeAnswers(boolean on) {
        // Turning on always starts a fresh empty list, and turning off sets the field to null.
        // Either way, answers queued and not yet released are dropped, so releaseChargeAnswers
        // must run before the hold is switched.
        heldAnswers = on ? new ArrayList<>() : null;
    }

    /** Run, in offer order, the answers {@link #holdChargeAnswers} set aside. */
    public static void releaseChargeAnswers() {
        List<java.lang.Runnable> held = heldAnswers;
        // When no hold is active this does nothing.
        if (held != null) {
            // The answers are copied and the list cleared before any of them runs. An answer that
            // starts another held charge therefore adds to the emptied list for a later release,
            // instead of changing the list being iterated.
            List<java.lang.Runnable> now = new ArrayList<>(held);
            held.clear();
            now.forEach(java.lang.Runnable::run);
        }
    }

    /**
     * Give {@code pieces} back for {@code reason} through BSP-Core's bank (api.BspBank.credit).
     * A non-positive amount answers {@code true} without touching anyone's coins.
     */
    public static void credit(
            MinecraftServer server, java.util.UUID player, long pieces, String reason,
            Consumer<Boolean> then) {
        // Same rule as charge: an amount of 0 or below answers true without reaching BspBank.
        // Credits are never held, because only charge reads heldAnswers.
        if (pieces <= 0) {
            then.accept(true);
            return;
        }
        BspBank.credit(
                server, player, pieces, BANK_PARTY, reason, then);
    }

    /** Open BSP-Core's Land Office staged on the given ground (api.BspLandOffice). */
    public static void openLandOffice(ServerPlayer player, Cuboid ground) {
        // Only the X and Z bounds of the cuboid are passed, so the cuboid's Y range plays no part
        // in what the Land Office is given.
        BspLandOffice.open(
                player, ground.minX(), ground.minZ(), ground.maxX(), ground.maxZ());
    }

    /** Open the Land Office WITHOUT staged ground. */
    public static void openLandOffice(ServerPlayer player) {
        BspLandOffice.open(player);
    }

    /** How a money amount is written (api.BspBank.format). */
    public static String money(long pieces) {
        return BspBank.format(pieces);
    }

    /** The known coin tiers (api.BspCoins.tiers), copied once and memoised. */
    public static List<String> coinTiers() {
        // A null field means the tiers were not looked up yet. The copy cannot be modified, and
        // because the first answer is kept, a later change in BSP-Core's tiers is not seen.
        List<String> t = tiers;
        if (t == null) {
            tiers = t = List.copyOf(BspCoins.tiers());
        }
        return t;
    }

    /** A tier's worth in pieces (api.BspCoins.value). */
    public static long coinValue(String tier) {
        return BspCoins.value(tier);
    }

    /** What {@code player}'s coins are worth (api.BspCoins.worth). */
    public static long coinWorth(ServerPlayer player) {
        return BspCoins.worth(player);
    }

    /** Take {@code value} pieces as coins (api.BspCoins.pay); a value above
     *  {@link Integer#MAX_VALUE} cannot be paid. */
    public static boolean payCoins(ServerPlayer player, long value) {
        // Example: value 0 returns true without calling BSP-Core. Value 3,000,000,000 exceeds
        // Integer.MAX_VALUE (2,147,483,647), so it returns false without taking anything.
        // Otherwise the value, narrowed to int, goes to BspCoins.pay, and its answer is returned.
        if (value <= 0) {
            return true;
        }
        return value <= Integer.MAX_VALUE && BspCoins.pay(player, (int) value);
    }

    /** Give {@code value} pieces back as coins (api.BspCoins.give), in parts of at most
     *  {@link Integer#MAX_VALUE}. */
    public static boolean giveCoins(ServerPlayer player, long value) {
        // Example: value 5,000,000,000 gives 2,147,483,647, then 2,147,483,647, then 705,032,706.
        // A value of zero or below gives nothing, because the loop never starts.
        for (long left = value; left > 0; left -= Integer.MAX_VALUE) {
            BspCoins.give(player, (int) Math.min(left, Integer.MAX_VALUE));
        }
        // This runs after the gives, and also when nothing was given. The method returns true
        // whatever BSP-Core did.
        player.f_36095_.m_38946_();
        return true;
    }

    /** Swap BSP-Core's configured admin names (BSPConfig.ADMINS). Returns what was there. */
    public static List<? extends String> setAdminNames(List<String> names) {
        // The caller can pass the returned list back later to restore the previous names.
        List<? extends String> previous = BSPConfig.ADMINS.get();
        BSPConfig.ADMINS.set(names);
        return previous;
    }

    /** BSP-Core's api.BspZones.isBlocked: is {@code ruleType} blocked at {@code pos}?
     *  A failing zone system blocks nothing. */
    public static boolean zoneBlocks(ServerLevel level, net.minecraft.core.BlockPos pos, String ruleType) {
        // Only RuntimeException is caught, so an Error from BSP-Core still reaches the caller.
        try {
            return BspZones.isBlocked(level, pos, ruleType);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Store a zone in BSP-Core's ZoneLedger: {@code blocked} rule types cover a
     *  {@code reach}-block radius around {@code centre}. */
    public static void putZone(ServerLevel level, net.minecraft.core.BlockPos centre, int reach,
            Set<String> blocked) {
        // The same reach is written into all six slots of the int array. The key is the level's
        // dimension plus centre, which removeZone must rebuild exactly to find the zone again.
        ZoneLedger.get(level.m_7654_())
                .put(GlobalPos.m_122643_(level.m_46472_(), centre),
                        new int[]{reach, reach, reach, reach, reach, reach}, blocked);
    }

    /** Remove the zone centred on {@code centre} from BSP-Core's ZoneLedger. Pair to
     *  {@link #putZone}. */
    public static void removeZone(ServerLevel level, net.minecraft.core.BlockPos centre) {
        // Only a zone stored under exactly this dimension and centre is removed. A zone centred
        // elsewhere is left alone, even if it covers this position.
        ZoneLedger.get(level.m_7654_())
                .remove(GlobalPos.m_122643_(level.m_46472_(), centre));
    }

    /**
     * Is {@code dimension} a totem-usable world (api.BspPlayers.isDimensionAllowed)?
     * Answers false when BSP-Core fails to answer.
     */
    public static boolean isTotemWorld(ResourceKey<Level> dimension) {
        try {
            // As in zoneBlocks, only RuntimeException is caught. Here a failure counts as not a
            // totem world.
            return BspPlayers.isDimensionAllowed(dimension.m_135782_());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** BSP-Core's configured totem-steal radius (api.BspTotems.stealRadius); 5 when BSP-Core
     *  fails to answer. */
    public static int stealRadius() {
        try {
            return BspTotems.stealRadius();
        } catch (RuntimeException e) {
            return 5;
        }
    }

    /** A placed totem ({@link #placedTotemsNear}): its owner and its position. */
    public record PlacedTotem(java.util.UUID owner, net.minecraft.core.BlockPos pos) {
    }

    /**
     * Callback for listenForPlayerReset. Its arguments are read from the event's getServer,
     * getPlayer, getName, getResetMs and isOrigin getters, in that order.
     */
    @FunctionalInterface
    public interface PlayerResetListener {
        /**
         * BSP-Core reset {@code player}. {@code origin} is the event's own origin flag.
         */
        void forgotten(MinecraftServer server, java.util.UUID player, String name,
                long resetMs, boolean origin);
    }

    /**
     * Callback for listenForSeasonEnd. server and endedNumber come from getServer and
     * getEndedNumber, and the two flags come from isSeasonReset and isOrigin when the event has
     * them.
     */
    @FunctionalInterface
    public interface SeasonEndListener {
        /**
         * A season ended; {@code seasonReset} and {@code origin} are false when the event
         * does not carry those flags.
         */
        void ended(MinecraftServer server, int endedNumber, boolean seasonReset, boolean origin);
    }

    /** Every placed totem (api.BspTotems.allPlaced) in {@code level} within {@code radius}
     *  blocks of {@code pos} on each axis. */
    public static List<PlacedTotem> placedTotemsNear(ServerLevel level, BlockPos pos, int radius) {
        List<PlacedTotem> out = new ArrayList<>();
        // Every placed totem on the server is scanned, and those in other dimensions are skipped,
        // so the cost grows with the server-wide count rather than the nearby one.
        for (BspTotems.Placed t : BspTotems.allPlaced(level.m_7654_())) {
            GlobalPos where = t.where();
            if (!where.m_122640_().equals(level.m_46472_())) {
                continue;
            }
            BlockPos p = where.m_122646_();
            // The test is a cube, not a sphere: each axis is checked alone. Example with radius 5
            // around (0,64,0): a totem at (5,69,-5) is included, and one at (6,64,0) is not.
            if (Math.abs(p.m_123341_() - pos.m_123341_()) <= radius
                    && Math.abs(p.m_123342_() - pos.m_123342_()) <= radius
                    && Math.abs(p.m_123343_() - pos.m_123343_()) <= radius) {
                out.add(new PlacedTotem(t.owner(), p));
            }
        }
        return out;
    }

    /**
     * Subscribe to BSP-Core's season-end event named {@code className}, if it exists.
     * Returns {@code false} when the class is missing, is not an event, or BSP-Core is not
     * loaded.
     */
    public static boolean listenForSeasonEnd(String className, SeasonEndListener listener) {
        // The map is shared with player-reset listeners. A name already registered by
        // listenForPlayerReset also returns true here without adding a season-end listener.
        if (RESET_LISTENING.containsKey(className)) {
            return true; // already listening under this name
        }
        // When ModList has no instance, the loaded check is skipped and the class lookup alone
        // decides.
        if (ModList.get() != null && !ModList.get().isLoaded("bsp_core")) {
            return false; // BSP-Core is not loaded
        }
        Class<Event> type;
        Method server;
        Method ended;
        Method seasonReset;
        Method origin;
        try {
            Class<?> c = Class.forName(className);
            if (!Event.class.isAssignableFrom(c)) {
                return false; // the name resolves to something that is not an event
            }
            @SuppressWarnings("unchecked") Class<Event> event = (Class<Event>) c;
            type = event;
            // getServer and getEndedNumber are required. If either is missing,
            // NoSuchMethodException leads to the catch below and the method returns false.
            server = c.getMethod("getServer");
            ended = c.getMethod("getEndedNumber");
            // These flags may be missing; a missing one reads as false below.
            seasonReset = optionalMethod(c, "isSeasonReset");
            origin = optionalMethod(c, "isOrigin");
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
            BSPRegionGuard.LOGGER.info(
                    "BSP-Core has no season-end event ({}): Region Guard will not take part in "
                            + "a season reset", className);
            return false;
        }
        // The listener is still registered; it simply always receives seasonReset as false.
        if (seasonReset == null) {
            BSPRegionGuard.LOGGER.info(
                    "This BSP-Core has no season reset: Region Guard keeps claims when a season ends");
        }
        // Each event is read through the Methods found above. A reflective or runtime failure,
        // such as a getter returning something that is not a Number, is logged and that event is
        // skipped, so the exception does not reach the event bus.
        Consumer<Event> consumer = event -> {
            try {
                listener.ended((MinecraftServer) server.invoke(event),
                        ((Number) ended.invoke(event)).intValue(),
                        seasonReset != null && Boolean.TRUE.equals(seasonReset.invoke(event)),
                        origin != null && Boolean.TRUE.equals(origin.invoke(event)));
            } catch (ReflectiveOperationException | RuntimeException ex) {
                BSPRegionGuard.LOGGER.error("Region Guard could not handle the end of a season", ex);
            }
        };
        // The consumer is kept under the class name so stopListeningForPlayerReset can later
        // unregister it.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, type, consumer);
        RESET_LISTENING.put(className, consumer);
        return true;
    }

    /**
     * Looks up a public method with no arguments by name and returns null rather than throwing
     * when it is absent. Only NoSuchMethodException is caught.
     */
    @Nullable
    private static Method optionalMethod(Class<?> c, String name) {
        try {
            return c.getMethod(name);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    // ---- Store credit refund for a reclaimed claim --------------------
    /**
     * Returned by {@link #seasonRefundClaim} when BSP-Core has no
     * {@code api.BspStoreCredit.seasonRefundClaim}.
     */
    public static final int NO_SEASON_REFUND = -2;

    /** The store-credit class, and its refund method, resolved lazily on first use
     *  (empty when missing). */
    private static final String STORE_CREDIT = "com.tortavik.bsp_core.api.BspStoreCredit";
    /**
     * Three states: null means not looked up yet, an empty Optional means the class or method is
     * missing, and a present Optional holds the method to call.
     */
    private static java.util.Optional<Method> seasonRefund;

    /**
     * Refund a claim through api.BspStoreCredit.seasonRefundClaim, called by REFLECTION:
     * <ul>
     *   <li>-1: the refund call failed.</li>
     *   <li>{@link #NO_SEASON_REFUND} (-2): no such method in this BSP-Core.</li>
     * </ul>
     * Otherwise the method's own answer.
     */
    public static int seasonRefundClaim(MinecraftServer server, String dimension, String claimId) {
        // The lookup happens only once. After a failure the empty Optional is kept, so the info
        // message is logged only that one time.
        if (seasonRefund == null) {
            try {
                seasonRefund = java.util.Optional.of(Class.forName(STORE_CREDIT).getMethod(
                        "seasonRefundClaim", MinecraftServer.class, String.class, String.class));
            } catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
                seasonRefund = java.util.Optional.empty();
                BSPRegionGuard.LOGGER.info("This BSP-Core has no BspStoreCredit.seasonRefundClaim: "
                        + "a season reset gives no store credit back");
            }
        }
        if (seasonRefund.isEmpty()) {
            return NO_SEASON_REFUND;
        }
        try {
            // The method is invoked as static, with a null target. An answer that is not a Number
            // throws ClassCastException, which is caught below, so -1 is returned.
            return ((Number) seasonRefund.get().invoke(null, server, dimension, claimId)).intValue();
        } catch (ReflectiveOperationException | RuntimeException e) {
            BSPRegionGuard.LOGGER.error(
                    "BSP-Core's store credit refund for claim {} ({}) failed", claimId, dimension, e);
            return -1;
        }
    }

    /**
     * Does this BSP-Core have {@code api.BspStoreCredit.seasonRefundClaim}?
     */
    public static boolean hasSeasonRefund() {
        // Unlike seasonRefundClaim, this looks the method up afresh on every call and neither
        // reads nor fills the seasonRefund field.
        try {
            Class.forName(STORE_CREDIT).getMethod(
                    "seasonRefundClaim", MinecraftServer.class, String.class, String.class);
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
            return false;
        }
    }

    /** Does this BSP-Core have the {@link #PLAYER_RESET_FORGOTTEN} event? */
    public static boolean hasPlayerResetEvent() {
        try {
            // Only checks that the class loads. It does not check that the class is an event or
            // has the getters listenForPlayerReset requires.
            Class.forName(PLAYER_RESET_FORGOTTEN);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Subscribe to BSP-Core's player-reset event named {@code className}, if it exists.
     * Returns {@code false} when the class or one of its getters is missing, it is not an
     * event, or BSP-Core is not loaded.
     */
    public static boolean listenForPlayerReset(String className, PlayerResetListener listener) {
        // A name already used by a season-end listener also returns true here, because both kinds
        // share RESET_LISTENING.
        if (RESET_LISTENING.containsKey(className)) {
            return true; // already listening under this name
        }
        if (ModList.get() != null && !ModList.get().isLoaded("bsp_core")) {
            return false; // BSP-Core is not loaded
        }
        Class<Event> type;
        Method server, player, name, resetMs, origin;
        try {
            Class<?> c = Class.forName(className);
            if (!Event.class.isAssignableFrom(c)) {
                return false; // the name resolves to something that is not an event
            }
            @SuppressWarnings("unchecked") Class<Event> event = (Class<Event>) c;
            type = event;
            // All five getters are required here, unlike the optional flags of the season-end
            // event. If any one is missing, the whole subscription fails with false.
            server = c.getMethod("getServer");
            player = c.getMethod("getPlayer");
            name = c.getMethod("getName");
            resetMs = c.getMethod("getResetMs");
            origin = c.getMethod("isOrigin");
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
            BSPRegionGuard.LOGGER.info(
                    "BSP-Core has no player reset event ({}): Region Guard will not forget reset players",
                    className);
            return false;
        }
        // The player value is cast to UUID, and the name goes through String.valueOf, so a null
        // name arrives as the text "null". origin is true only when isOrigin returns Boolean.TRUE.
        Consumer<Event> consumer = event -> {
            try {
                listener.forgotten((MinecraftServer) server.invoke(event),
                        (java.util.UUID) player.invoke(event),
                        String.valueOf(name.invoke(event)),
                        ((Number) resetMs.invoke(event)).longValue(),
                        Boolean.TRUE.equals(origin.invoke(event)));
            } catch (ReflectiveOperationException | RuntimeException ex) {
                BSPRegionGuard.LOGGER.error("Region Guard could not forget a reset player", ex);
            }
        };
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, type, consumer);
        RESET_LISTENING.put(className, consumer);
        return true;
    }

    /** Is a listener registered under {@code className}? */
    public static boolean isListeningForPlayerReset(String className) {
        // Also true for a season-end listener, since both kinds share the map.
        return RESET_LISTENING.containsKey(className);
    }

    /** Unregister the listener registered under {@code className}; a no-op when there is none. */
    public static void stopListeningForPlayerReset(String className) {
        // The entry is removed from the map first, so a later listen call under the same name
        // registers anew.
        Consumer<Event> consumer = RESET_LISTENING.remove(className);
        if (consumer != null) {
            MinecraftForge.EVENT_BUS.unregister(consumer);
        }
    }

    /** The registered event listeners by event class name - player-reset and season-end
     *  listeners share this map. */
    private static final Map<String, Consumer<Event>> RESET_LISTENING = new HashMap<>();

    /** Is there a totem BLOCK in this state (BspTotems.isTotem)? */
    public static boolean isTotemBlock(BlockState state) {
        return BspTotems.isTotem(state);
    }

    /** The default block state of BSP-Core's Shatter Totem. */
    public static BlockState totemBlockState() {
        // The cast requires the registered SHATTER_TOTEM block to be a ShatterTotemBlock; any
        // other block type throws ClassCastException.
        return ((ShatterTotemBlock) ModBlocks.SHATTER_TOTEM.get()).m_49966_();
    }

    /** The player stealing the totem at {@code pos}, if any (BspTotems.thiefAt). */
    public static java.util.Optional<java.util.UUID> thiefAt(ServerLevel level, net.minecraft.core.BlockPos pos) {
        // Keeps only the thief from BSP-Core's steal record. The result is empty whenever
        // BspTotems.thiefAt is empty.
        return BspTotems.thiefAt(level, pos).map(BspTotems.Steal::thief);
    }

    /** Record a placed totem in BSP-Core's TotemLedger (TotemLedger.recordPlaced). */
    public static void recordPlacedTotem(ServerLevel level, java.util.UUID owner,
                                         net.minecraft.core.BlockPos pos, int tier) {
        // The totem is keyed by the level's dimension and pos, the same key that forgetPlacedTotem
        // builds to remove it.
        TotemLedger.get(level.m_7654_())
                .recordPlaced(owner, GlobalPos.m_122643_(level.m_46472_(), pos), tier);
    }

    /** Forget a placed totem in BSP-Core's TotemLedger by position (TotemLedger.recordRemoved). */
    public static void forgetPlacedTotem(ServerLevel level, net.minecraft.core.BlockPos pos) {
        TotemLedger.get(level.m_7654_())
                .recordRemoved(GlobalPos.m_122643_(level.m_46472_(), pos));
    }

    /** BSP-Core's season-end event, looked up by name. */
    public static final String SEASON_ENDED = "com.tortavik.bsp_core.api.event.SeasonEvent$Ended";
}
