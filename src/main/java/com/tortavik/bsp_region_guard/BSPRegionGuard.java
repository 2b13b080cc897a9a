/*
 * Wires the mod into Forge at load time: it registers three config files, sets up flags, items and
 * the network channel, then attaches static handlers from the other packages to the Forge game
 * event bus. Nothing here runs game logic itself; each listener is a method reference or a small
 * lambda, so the work happens in the named classes when Forge fires the event. Every region store
 * change goes through one change listener to client sync and, while it is running, to the shared
 * storage mirror. Server start relocates connection settings before it starts the mirror, and
 * server stop clears the static per-server state the handlers keep.
 */
package com.tortavik.bsp_region_guard;

import com.mojang.logging.LogUtils;
import com.tortavik.bsp_region_guard.claim.MapTiles;
import com.tortavik.bsp_region_guard.claim.PendingCoins;
import com.tortavik.bsp_region_guard.claim.PlayerForget;
import com.tortavik.bsp_region_guard.claim.PlotBlocks;
import com.tortavik.bsp_region_guard.claim.SeasonForget;
import com.tortavik.bsp_region_guard.command.ClaimCommands;
import com.tortavik.bsp_region_guard.command.RegionCommands;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.compat.BspTeleport;
import com.tortavik.bsp_region_guard.compat.LuckPermsBridge;
import com.tortavik.bsp_region_guard.event.WandHandler;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.mine.Mines;
import com.tortavik.bsp_region_guard.network.PlotBoughtPacket;
import com.tortavik.bsp_region_guard.network.RegionNetwork;
import com.tortavik.bsp_region_guard.network.RegionSync;
import com.tortavik.bsp_region_guard.network.RemoteViews;
import com.tortavik.bsp_region_guard.protection.BlockProtection;
import com.tortavik.bsp_region_guard.protection.ChatProtection;
import com.tortavik.bsp_region_guard.protection.EdgeLinks;
import com.tortavik.bsp_region_guard.protection.EntityProtection;
import com.tortavik.bsp_region_guard.protection.MovementTracker;
import com.tortavik.bsp_region_guard.protection.TotemRule;
import com.tortavik.bsp_region_guard.protection.WorldBorders;
import com.tortavik.bsp_region_guard.protection.WorldProtection;
import com.tortavik.bsp_region_guard.region.RegionChanges;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.registry.ModItems;
import com.tortavik.bsp_region_guard.selection.Selections;
import com.tortavik.bsp_region_guard.storage.RegionMirror;
import com.tortavik.bsp_region_guard.trigger.Triggers;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * Forge builds this class once at mod loading, before any server exists, so the constructor only
 * registers configs and listeners and must not touch a server or level.
 */
@Mod(BSPRegionGuard.MODID)
public class BSPRegionGuard {

    public static final String MODID = "bsp_region_guard";

    /**
     * Shared by the other classes for their own messages, such as the warning logged when storage
     * settings are moved.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Config registration comes first so the specs are known to Forge before any listener that
     * reads them can fire.
     */
    public BSPRegionGuard(FMLJavaModLoadingContext context) {
        // Server-side settings; Forge sends these to every player at login.
        context.registerConfig(ModConfig.Type.SERVER, RegionGuardConfig.SPEC);
        // The shared storage connection lives in a COMMON file of its own: server
        // configs are sent to every player at login, and this file holds the
        // database and Redis logins.
        context.registerConfig(ModConfig.Type.COMMON, NetworkConfig.SPEC, NetworkConfig.FILE);
        // Client-only presentation settings (screen scale, BANNED button).
        context.registerConfig(ModConfig.Type.CLIENT, RegionGuardClientConfig.SPEC);

        // Sets up the region flag registry.
        Flags.init();
        TotemRule.init();

        // Items.
        ModItems.register(context.getModEventBus());
        // Networking channel.
        RegionNetwork.register();

        // === GAME EVENTS that this mod listens to, grouped by what they do. ===

        // COMMANDS -- the /region command tree and the player-facing /claim commands.
        MinecraftForge.EVENT_BUS.addListener(RegionCommands::onRegister);
        // The explicit parameter type on the lambda tells addListener which event to subscribe to,
        // because ClaimCommands.register takes only the dispatcher and not the event.
        MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> ClaimCommands.register(e.getDispatcher()));

        // REGION WAND -- WandHandler's click and logout handlers.
        MinecraftForge.EVENT_BUS.addListener(WandHandler::onLeftClick);
        MinecraftForge.EVENT_BUS.addListener(WandHandler::onLogout);

        // CLIENT SYNC -- push regions to players.
        MinecraftForge.EVENT_BUS.addListener(RegionSync::onLogin);
        // RegionSync, RegionChanges, Mines, Triggers, EdgeLinks, MapTiles and PlotBlocks each add
        // their own server tick listener, so each one runs on every tick alongside the others.
        MinecraftForge.EVENT_BUS.addListener(RegionSync::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(PendingCoins::onLogin);
        MinecraftForge.EVENT_BUS.addListener(PlotBoughtPacket::onPurchased);
        MinecraftForge.EVENT_BUS.addListener(RegionSync::onChangedDimension);
        MinecraftForge.EVENT_BUS.addListener(RegionSync::onRespawn);
        MinecraftForge.EVENT_BUS.addListener(RegionChanges::onServerTick);
        // Runs before each server start, so whatever RegionChanges holds from an earlier server in
        // the same process is dropped before the new one ticks.
        MinecraftForge.EVENT_BUS.addListener((ServerAboutToStartEvent e) -> RegionChanges.clear());
        // Every store change goes to the clients and, with shared storage, to the mirror.
        RegionStore.setChangeListener(store -> {
            RegionSync.broadcast(store);
            RegionMirror mirror = RegionMirror.active();
            // active() returns null when shared storage is not running, for example before server
            // start or after RegionMirror.stop(), so the change only goes to clients.
            if (mirror != null) {
                mirror.onStoreChanged(store);
            }
        });
        // Shared storage: move old storage settings out of the server config, then start the mirror.
        MinecraftForge.EVENT_BUS.addListener((ServerStartingEvent e) -> {
            // The move has to finish first so the mirror reads its connection settings from the
            // network file, including values just carried over from the server config. The
            // returned summary line is not needed here, because moveFromServerConfig logs it
            // itself.
            NetworkConfig.moveFromServerConfig();
            RegionMirror.start(e.getServer());
            // The server's levels loaded before the mirror started, so they are reconciled here.
            RegionMirror mirror = RegionMirror.active();
            if (mirror != null) e.getServer().m_129785_().forEach(mirror::reconcile);
        });
        // A level loading is brought in line with shared storage.
        MinecraftForge.EVENT_BUS.addListener((LevelEvent.Load e) -> {
            RegionMirror mirror = RegionMirror.active();
            // LevelEvent.Load also fires for client levels; the pattern match keeps reconciliation
            // to server levels, and only while a mirror is active.
            if (mirror != null && e.getLevel() instanceof ServerLevel level) {
                mirror.reconcile(level);
            }
        });

        // MINES.
        MinecraftForge.EVENT_BUS.addListener(Mines::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(Mines::onLoggedIn);
        // TELEPORT TRIGGERS.
        MinecraftForge.EVENT_BUS.addListener(Triggers::onEnter);
        MinecraftForge.EVENT_BUS.addListener(Triggers::onLeave);
        MinecraftForge.EVENT_BUS.addListener(Triggers::onServerTick);
        // Triggers gets a stopping hook here and is also cleared again in onServerStopped.
        MinecraftForge.EVENT_BUS.addListener(Triggers::onServerStopping);
        // WORLD BORDERS, set up once the server has started.
        MinecraftForge.EVENT_BUS.addListener(WorldBorders::onServerStarted);
        // Links to other servers.
        MinecraftForge.EVENT_BUS.addListener(EdgeLinks::onServerTick);
        // Map tiles.
        MinecraftForge.EVENT_BUS.addListener(MapTiles::onServerTick);
        // Plot blocks.
        MinecraftForge.EVENT_BUS.addListener(PlotBlocks::onServerTick);
        // Messages from other servers.
        MinecraftForge.EVENT_BUS.addListener(EdgeLinks::onRemoteMessage);

        // BSP-CORE events, named by string so nothing breaks when BSP-Core is absent.
        MinecraftForge.EVENT_BUS.addListener((ServerAboutToStartEvent e) ->
                BspCore.listenForPlayerReset(
                        "com.tortavik.bsp_core.api.event.PlayerResetEvent$Forgotten",
                        PlayerForget::onForgotten));
        // Like the reset hook above, this registration runs again on every server start, and the
        // event class is given as a string so there is no compile-time dependency on it.
        MinecraftForge.EVENT_BUS.addListener((ServerAboutToStartEvent e) ->
                BspCore.listenForSeasonEnd(
                        "com.tortavik.bsp_core.api.event.SeasonEvent$Ended",
                        SeasonForget::onSeasonEnded));

        // A one-line startup summary, and a clean shutdown.
        MinecraftForge.EVENT_BUS.addListener(this::onServerStarted);
        // onServerStopped is the counterpart of the start-up listeners: it clears what the
        // handlers cache for one server run.
        MinecraftForge.EVENT_BUS.addListener(this::onServerStopped);

        // PROTECTION RULES.
        registerProtection(MinecraftForge.EVENT_BUS);
    }

    /**
     * Registers the protection rules on {@code bus}: most at HIGH priority,
     * the movement tracking at the default one.
     */
    public static void registerProtection(IEventBus bus) {
        // Block rules.
        bus.addListener(EventPriority.HIGH, BlockProtection::onBreak);
        // HIGH priority makes these rules run before listeners at NORMAL and below, so a cancelled
        // break, place or use is settled before most other handlers see the event.
        bus.addListener(EventPriority.HIGH, BlockProtection::onPlace);
        bus.addListener(EventPriority.HIGH, BlockProtection::onRightClickBlock);
        bus.addListener(EventPriority.HIGH, BlockProtection::onRightClickItem);
        bus.addListener(EventPriority.HIGH, BlockProtection::onToolModification);
        bus.addListener(EventPriority.HIGH, BlockProtection::onFillBucket);
        bus.addListener(EventPriority.HIGH, BlockProtection::onBonemeal);
        bus.addListener(EventPriority.HIGH, BlockProtection::onTrample);
        // Entity rules (combat, vehicles, throwing).
        bus.addListener(EventPriority.HIGH, EntityProtection::onLivingAttack);
        bus.addListener(EventPriority.HIGH, EntityProtection::onAttackEntity);
        bus.addListener(EventPriority.HIGH, EntityProtection::onEntityInteract);
        bus.addListener(EventPriority.HIGH, EntityProtection::onMount);
        bus.addListener(EventPriority.HIGH, EntityProtection::onSleep);
        bus.addListener(EventPriority.HIGH, EntityProtection::onProjectileImpact);
        bus.addListener(EventPriority.HIGH, EntityProtection::onEnderPearl);
        bus.addListener(EventPriority.HIGH, EntityProtection::onChorusFruit);
        // Teleports.
        bus.addListener(EventPriority.HIGH, WorldBorders::onTeleport);
        bus.addListener(EventPriority.HIGH, EntityProtection::onItemToss);
        bus.addListener(EventPriority.HIGH, EntityProtection::onItemPickup);
        bus.addListener(EventPriority.HIGH, EntityProtection::onExperienceDrop);
        // Healing.
        bus.addListener(EventPriority.HIGH, EntityProtection::onLivingHeal);
        // Mobs and the world.
        bus.addListener(EventPriority.HIGH, WorldProtection::onExplosionStart);
        bus.addListener(EventPriority.HIGH, WorldProtection::onExplosionDetonate);
        bus.addListener(EventPriority.HIGH, WorldProtection::onMobGriefing);
        bus.addListener(EventPriority.HIGH, WorldProtection::onDestroyBlock);
        bus.addListener(EventPriority.HIGH, WorldProtection::onFinalizeSpawn);
        bus.addListener(EventPriority.HIGH, WorldProtection::onEntityJoin);
        bus.addListener(EventPriority.HIGH, WorldProtection::onCropGrow);
        bus.addListener(EventPriority.HIGH, WorldProtection::onSaplingGrow);
        bus.addListener(EventPriority.HIGH, WorldProtection::onPiston);
        // Commands and chat.
        bus.addListener(EventPriority.HIGH, ChatProtection::onCommand);
        bus.addListener(EventPriority.HIGH, ChatProtection::onChat);
        // Player movement tracking.
        bus.addListener(MovementTracker::onPlayerTick);
        bus.addListener(MovementTracker::onLogin);
        bus.addListener(MovementTracker::onLogout);
        bus.addListener(MovementTracker::onDeath);
        bus.addListener(MovementTracker::onRespawn);
    }

    private void onServerStarted(ServerStartedEvent event) {
        // Reports only whether the optional integrations were detected, so a missing one shows up
        // in the log at start-up.
        LOGGER.info("BSP Region Guard ready. LuckPerms: {}. BSP-Teleport: {}.",
                LuckPermsBridge.isPresent() ? "found" : "not found",
                BspTeleport.isPresent() ? "found" : "not found");
    }

    /** Releases per-server cached state so nothing leaks across server stop. */
    private void onServerStopped(ServerStoppedEvent event) {
        // Clears static caches so a later server in the same process, such as a reopened
        // single-player world, starts with no selections, tracked movement or mine state from this
        // run.
        Selections.clearAll();
        MovementTracker.clearAll();
        Mines.clearAll();
        // Shared storage.
        RegionMirror.stop();
        Triggers.clearAll();
        // Plot block jobs and map tiles hold the stopped server's levels.
        PlotBlocks.clearAll();
        MapTiles.clearAll();
        // Edge links and remote views keep static state too; nothing else clears it.
        EdgeLinks.clearAll();
        RemoteViews.clearAll();
        // Resetting the bridge means the next server start checks again whether the integration is
        // present.
        LuckPermsBridge.reset();
    }
}
