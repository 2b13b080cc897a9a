/*
 * Keeps the latest region data sent by the server and hands each incoming packet to whichever
 * region screen is open, or opens a new one. The list, detail and selection packets are stored in
 * static fields before any screen is touched, so screens and the world renderer can read them
 * through the getters at any time. The list handler also keeps the last non-remote list
 * separately, so the renderer can still draw the player's own regions while another player's list
 * is shown. clear() resets every field and the display toggle together.
 */
package com.tortavik.bsp_region_guard.client;

import com.tortavik.bsp_region_guard.network.ActionAnswerPacket;
import com.tortavik.bsp_region_guard.network.BannedPopupPacket;
import com.tortavik.bsp_region_guard.network.ClaimOpenPacket;
import com.tortavik.bsp_region_guard.network.ClaimWipePacket;
import com.tortavik.bsp_region_guard.network.EdgePromptPacket;
import com.tortavik.bsp_region_guard.network.PlotBoughtPacket;
import com.tortavik.bsp_region_guard.network.RegionDetailPacket;
import com.tortavik.bsp_region_guard.network.RegionListPacket;
import com.tortavik.bsp_region_guard.network.SelectionPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Client-Zustand fuer Regionen: haelt nur, was die UI und der Renderer brauchen; clear() leert alles.
 */
public final class RegionClient {

    /**
     * The last list of any kind, remote or not; every list packet overwrites it.
     */
    @Nullable
    private static RegionListPacket list;
    /** Die zuletzt empfangene nicht-remote Liste (EIGENE Regionen) - fuer den Renderer auch in Remote-Sessions. */
    @Nullable
    private static RegionListPacket ownList;
    /**
     * The last detail packet; it is kept even when no open screen takes it.
     */
    @Nullable
    private static RegionDetailPacket detail;
    /**
     * The last wand selection; the renderer reads it through selection().
     */
    @Nullable
    private static SelectionPacket selection;

    /**
     * Flipped by toggleShowRegions and set back to false by clear.
     */
    private static boolean showRegions;

    private RegionClient() {}

    @Nullable
    public static RegionListPacket list() { return list; }

    @Nullable
    public static RegionDetailPacket detail() { return detail; }

    @Nullable
    public static RegionListPacket ownList() { return ownList; }

    /** Neue Regionsliste merken; Regions-Screen oeffnen oder den offenen Screen aktualisieren. */
    public static void receive(RegionListPacket msg) {
        // Both fields are set before any screen is opened or told, so the getters already return
        // this packet during those calls.
        list = msg;
        // A remote list leaves ownList as it was: it keeps the previous own list, or null if none
        // has arrived since clear.
        if (!msg.remote()) ownList = msg;
        Minecraft mc = Minecraft.m_91087_();
        // With open set, a fresh RegionScreen replaces even one that is already open; otherwise
        // only an open RegionScreen or ClaimScreen is told, and under any other screen the packet
        // is only stored.
        if (msg.open()) mc.m_91152_(new RegionScreen(msg.select()));
        else if (mc.f_91080_ instanceof RegionScreen r) r.onList(msg);
        else if (mc.f_91080_ instanceof ClaimScreen c) c.onList(msg);
    }

    public static void receive(RegionDetailPacket msg) {
        detail = msg;
        // Detail packets never open a screen; only the first matching screen type receives them.
        if (Minecraft.m_91087_().f_91080_ instanceof RegionScreen r) r.onDetail(msg);
        else if (Minecraft.m_91087_().f_91080_ instanceof ClaimScreen c) c.onDetail(msg);
        else if (Minecraft.m_91087_().f_91080_ instanceof MineFillScreen m) m.onDetail(msg);
    }

    /** Claim-Fenster: oeffnen oder den offenen Screen updaten. */
    public static void receive(ClaimOpenPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        // An open ClaimScreen is updated in place rather than replaced by a new one.
        if (mc.f_91080_ instanceof ClaimScreen c) {
            c.onOpen(msg);
        } else {
            mc.m_91152_(new ClaimScreen(msg));
        }
    }

    /** Bestaetigungs-Fenster zeigen (nicht ueber dem Chat). */
    public static void receive(EdgePromptPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        // With no player there is no world to show it in, and while chat is open the prompt is
        // dropped, not queued.
        if (mc.f_91074_ == null || mc.f_91080_ instanceof ChatScreen) return;
        mc.m_91152_(new EdgePromptScreen(msg));
    }

    /** Ergebnis einer Region-Aktion: Regions-Screen updaten oder in der Actionbar zeigen. */
    public static void receive(ActionAnswerPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a RegionScreen the text goes to the action bar (the true flag); with no player
        // it is dropped.
        if (mc.f_91080_ instanceof RegionScreen r) r.onAnswer(msg.text(), msg.ok());
        else if (mc.f_91074_ != null) mc.f_91074_.m_5661_(Component.m_237113_(msg.text()), true);
    }

    /** Plot gekauft: offenen Container schliessen und das Fenster zeigen (nicht ueber dem Chat). */
    public static void receive(PlotBoughtPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ instanceof ChatScreen) return;
        if (mc.f_91080_ instanceof AbstractContainerScreen) {
            mc.f_91074_.m_6915_();
        }
        mc.m_91152_(new PlotBoughtScreen(msg));
    }

    /** Sperr-Popup zeigen, sofern es nicht schon offen ist. */
    public static void receive(BannedPopupPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ instanceof ChatScreen) return;
        // A second ban packet while the popup is already up is ignored, so popups never stack.
        if (mc.f_91080_ instanceof BannedPopupScreen) return;
        mc.m_91152_(new BannedPopupScreen(msg));
    }

    /** Nur an einen offenen Regions-Screen weiterreichen. */
    public static void receive(ClaimWipePacket msg) {
        // Under any other screen the packet is discarded; it is never stored.
        if (Minecraft.m_91087_().f_91080_ instanceof RegionScreen r) r.onWipe(msg);
    }

    public static void receive(SelectionPacket msg) { selection = msg; }

    /* ---- Welt-Renderer ---- */

    @Nullable
    public static SelectionPacket selection() { return selection; }

    /** Dauer-Anzeige aller Regionen, auch ohne Stab in der Hand. */
    public static boolean showRegions() { return showRegions; }

    /**
     * Returns the new state so the caller can report it.
     */
    public static boolean toggleShowRegions() { showRegions = !showRegions; return showRegions; }

    /**
     * After this every getter returns null and the permanent display is off until toggled again.
     */
    public static void clear() { showRegions = false; list = null; ownList = null; detail = null; selection = null; }
}
