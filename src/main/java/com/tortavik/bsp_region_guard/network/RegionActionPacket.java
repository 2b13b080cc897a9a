/*
 * A client's request for one region operation: action names the operation and regionId the target,
 * while a and b are free-text arguments whose meaning depends on the action. The client builds one
 * with of or the constructor, and encode and decode carry the four strings in a fixed order. On
 * the server, handle passes the request to RegionSync.handle together with the player who sent it.
 */
package com.tortavik.bsp_region_guard.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * An action on a region that the client asks the server to take.
 */
public record RegionActionPacket(String action, String regionId, String a, String b) {

    /**
     * Action names; encode limits the action to 32 characters, which every name here fits, so any
     * new name must stay within that limit.
     */
    public static final String LIST = "list";
    public static final String SELECT = "select";
    public static final String FLAG = "flag";
    public static final String ADD_OWNER = "add-owner";
    public static final String REMOVE_OWNER = "remove-owner";
    public static final String ADD_MEMBER = "add-member";
    public static final String REMOVE_MEMBER = "remove-member";
    public static final String ADD_RANK = "add-rank";
    public static final String REMOVE_RANK = "remove-rank";
    public static final String PRIORITY = "priority";
    public static final String PARENT = "parent";
    public static final String TYPE = "type";
    public static final String RENAME = "rename";
    public static final String DELETE = "delete";
    public static final String CREATE = "create";
    public static final String REDEFINE = "redefine";
    public static final String TELEPORT = "teleport";
    public static final String WAND = "wand";
    public static final String SELECT_BOUNDS = "select-bounds";
    public static final String SET_DATA = "set-data";
    public static final String MINE_CREATE = "mine-create";
    public static final String MINE_ADD = "mine-add";
    public static final String MINE_INTERVAL = "mine-interval";
    public static final String MINE_SPAWN = "mine-spawn";
    public static final String MINE_SHELL = "mine-shell";
    public static final String MINE_RESET = "mine-reset";
    public static final String MINE_BACKWARP = "mine-backwarp";
    public static final String TRIGGER_ADD = "trigger-add";
    public static final String TRIGGER_REMOVE = "trigger-remove";
    public static final String LIST_REMOTE = "list-remote";
    public static final String BORDER_SET = "border-set";
    public static final String BORDER_OFF = "border-off";
    public static final String EDGE_LINK = "edge-link";
    public static final String EDGE_UNLINK = "edge-unlink";
    public static final String EDGE_REFRESH = "edge-refresh";
    public static final String VIEW_SERVER = "view-server";
    public static final String WIPE_REQUEST = "wipe-request";
    public static final String WIPE_CONFIRM = "wipe-confirm";
    public static final String WIPE_RESTORE = "wipe-restore";
    public static final String RESIZE = "resize";
    public static final String VFILL = "vfill";
    public static final String CORNERS = "corners";
    public static final String PLOTS_PVP = "plots-pvp";
    public static final String MINE_FILL = "mine-fill";
    public static final String LIST_FLAG = "list-flag";
    public static final String BUYER_FLAG = "buyer-flag";

    /**
     * Arguments not supplied become empty strings, so every field holds a string to encode.
     */
    public static RegionActionPacket of(String action, String regionId) {
        return new RegionActionPacket(action, regionId, "", "");
    }

    public static RegionActionPacket of(String action, String regionId, String a) {
        return new RegionActionPacket(action, regionId, a, "");
    }

    /**
     * Fields are written in the order action, regionId, a, b, with limits 32, 64, 256 and
     * Short.MAX_VALUE (32767). decode reads them back in the same order with the same limits, so
     * changing only one side breaks the packet.
     */
    public static void encode(RegionActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.action, 32);
        buf.m_130072_(msg.regionId, 64);
        buf.m_130072_(msg.a, 256);
        buf.m_130072_(msg.b, Short.MAX_VALUE);
    }

    public static RegionActionPacket decode(FriendlyByteBuf buf) {
        return new RegionActionPacket(buf.m_130136_(32), buf.m_130136_(64),
                buf.m_130136_(256), buf.m_130136_(Short.MAX_VALUE));
    }

    public static void handle(RegionActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The sender is null when no player sent the packet, such as when it arrives on a client,
        // and the request is then dropped.
        ServerPlayer player = ctx.get().getSender();
        if (player != null) {
            RegionSync.handle(player, msg);
        }
        // Marked handled even when it is dropped, so the network layer does not treat it as
        // unhandled.
        ctx.get().setPacketHandled(true);
    }
}
