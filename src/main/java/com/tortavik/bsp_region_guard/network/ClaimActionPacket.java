/*
 * Client-to-server plot-screen action made of an action name, a claim id and two arguments whose
 * meaning depends on the action. On the server the sending player and packet go to
 * ClaimSync.handle; of builds an action whose two arguments are empty strings.
 */
package com.tortavik.bsp_region_guard.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: a plot-screen action.
 *
 * <p>{@code a} and {@code b} mean different things per {@code action}
 * — a player name, a flag id, a flag state.
 */
public record ClaimActionPacket(String action, String claimId, String a, String b) {

    /** Show the claim named by {@link #claimId}. */
    public static final String SELECT = "select";
    /** Set a player flag: {@link #a} and {@link #b} are passed on to the claim. */
    public static final String FLAG = "flag";
    /** Add or remove the player named in {@link #a}. */
    public static final String ADD_MEMBER = "add-member";
    /**
     * REMOVE_MEMBER reads the player name from a; ABANDON uses only claimId.
     */
    public static final String REMOVE_MEMBER = "remove-member";
    public static final String ABANDON = "abandon";

    /** Enlarge the claim to the area outlined with the plot tool. */
    public static final String ENLARGE = "enlarge";

    /** Teleport to the claim. */
    public static final String TELEPORT = "teleport";

    /** Give the player a plot tool. */
    public static final String TOOL = "tool";

    /** Set a member flag: {@link #a} and {@link #b} are passed on to the claim. */
    public static final String MEMBER_FLAG = "member-flag";

    /**
     * For actions that need only the claim id, such as SELECT, TELEPORT or ABANDON.
     */
    public static ClaimActionPacket of(String action, String claimId) {
        return new ClaimActionPacket(action, claimId, "", "");
    }

    /**
     * Each field has its own cap, 32, 64, 256 and 1024, and decode passes the same caps in the
     * same order, so a change must be made in both.
     */
    public static void encode(ClaimActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.action, 32);
        buf.m_130072_(msg.claimId, 64);
        buf.m_130072_(msg.a, 256);
        buf.m_130072_(msg.b, 1024);
    }

    public static ClaimActionPacket decode(FriendlyByteBuf buf) {
        return new ClaimActionPacket(
                buf.m_130136_(32), buf.m_130136_(64), buf.m_130136_(256), buf.m_130136_(1024));
    }

    public static void handle(ClaimActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player != null) {
            ClaimSync.handle(player, msg);
        }
        ctx.get().setPacketHandled(true);
    }
}
