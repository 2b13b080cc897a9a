/*
 * Wires up the client side of region display. It registers the show-regions key on the mod bus,
 * then, during client setup, adds game-bus listeners for level rendering, client ticks, log-out
 * and log-in. Each tick turns pending key presses into RegionClient toggles and tells the player
 * the new state. Logging out clears both RegionClient and MapTileCache, while logging in clears
 * only MapTileCache.
 */
package com.tortavik.bsp_region_guard.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-only wiring, registered on the client dist only.
 */
@Mod.EventBusSubscriber(modid = "bsp_region_guard", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {

    /** Toggles the region outlines; B by default. */
    public static final KeyMapping SHOW_REGIONS = new KeyMapping("key.bsp_region_guard.show_regions",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 66, "key.categories.bsp_region_guard");

    private ClientSetup() {}

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(SHOW_REGIONS);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // These go on the Forge game bus, not the mod bus, because render, tick and player-network
        // events are posted there, and adding them here keeps them client-only.
        MinecraftForge.EVENT_BUS.addListener(RegionRenderer::onRenderLevel);
        MinecraftForge.EVENT_BUS.addListener(ClientSetup::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(ClientSetup::onLoggingOut);
        MinecraftForge.EVENT_BUS.addListener(ClientSetup::onLoggingIn);
    }

    /** Handles every press of the show-regions key since the last tick. */
    private static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in both START and END phases, so filtering to END handles keys once
        // per tick.
        if (event.phase != TickEvent.Phase.END) return;
        // Looping while m_90859_ returns true lets several presses within one tick each toggle in
        // turn.
        while (SHOW_REGIONS.m_90859_()) {
            boolean on = RegionClient.toggleShowRegions();
            Minecraft mc = Minecraft.m_91087_();
            // With no player the toggle still applies but no message is shown.
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(Component.m_237113_(on ? com.tortavik.bsp_region_guard.client.Tr.t("regions_shown") : com.tortavik.bsp_region_guard.client.Tr.t("regions_hidden")), true);
            }
        }
    }

    // Clear cached region data and map tiles when leaving a world.
    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        RegionClient.clear();
        MapTileCache.clear();
    }

    private static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Starts each world with an empty tile cache, while region data is left to RegionClient.
        MapTileCache.clear();
    }
}
