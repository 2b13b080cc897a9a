/*
 * A single plot-map request sent from client to server. `action` picks the operation, and `a`,
 * `b`, `c`, the box coordinates, `priority`, `flag`, `blocks` and `rotation` are read only by the
 * actions that need them. `encode` writes the fields in a fixed order and `decode` reads them back
 * in that same order. On the server, `handle` passes the packet and its sender to
 * `PlotMapSync.apply` and sends the resulting state packet back to that player.
 */
package com.tortavik.bsp_region_guard.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: perform one plot-map action. {@code action} is a name from this class; the remaining fields
 * are used by the action that needs them (unused ones are left empty/0).
 */
public record PlotMapActionPacket(String action, String a, String b, String c,
                                  int minX, int minY, int minZ, int maxX, int maxY, int maxZ, int priority,
                                  boolean flag, boolean blocks, int rotation) {

    /**
     * These names are matched as switch cases in `PlotMapSync.apply`. A string that matches none
     * of them gets an "Unknown action" refusal rather than an exception.
     */
    public static final String VIEW = "view";
    public static final String LOCK = "lock";
    public static final String UNLOCK = "unlock";
    public static final String PASTE = "paste";
    public static final String MOVE = "move";
    public static final String UNDO = "undo";
    public static final String REDO = "redo";
    public static final String BACKUP = "backup";
    public static final String BACKUPS = "backups";
    public static final String RESTORE = "restore";
    public static final String CORNERS = "corners";
    public static final String CREATE = "create";
    public static final String DELETE = "delete";
    public static final String RENAME = "rename";
    public static final String PRIORITY = "priority";
    public static final String TYPE = "type";
    public static final String RESET = "reset";
    public static final String SHELL = "shell";

    /** A minimal packet: action, first text field and a flag; everything else empty/0. */
    public static PlotMapActionPacket simple(String action, String id, boolean flag) {
        // Suits actions that only need an id, such as LOCK, DELETE or BACKUP. The `flag` value is
        // read only by VIEW and MOVE.
        return new PlotMapActionPacket(action, id, "", "", 0, 0, 0, 0, 0, 0, 0, flag, false, 0);
    }

    public static void encode(PlotMapActionPacket msg, FriendlyByteBuf buf) {
        // The field order here must match `decode` exactly, and the string limits (16, 128, 64,
        // 128) must equal the limits `decode` passes; changing one side without the other breaks
        // every later field.
        buf.m_130072_(msg.action, 16);
        buf.m_130072_(msg.a, 128);
        buf.m_130072_(msg.b, 64);
        buf.m_130072_(msg.c, 128);
        buf.writeInt(msg.minX);
        buf.writeInt(msg.minY);
        buf.writeInt(msg.minZ);
        buf.writeInt(msg.maxX);
        buf.writeInt(msg.maxY);
        buf.writeInt(msg.maxZ);
        buf.writeInt(msg.priority);
        buf.writeBoolean(msg.flag);
        buf.writeBoolean(msg.blocks);
        // `rotation` is written last, with a different call than the ints, and `decode` reads it
        // last with its matching call.
        buf.m_130130_(msg.rotation);
    }

    public static PlotMapActionPacket decode(FriendlyByteBuf buf) {
        return new PlotMapActionPacket(buf.m_130136_(16), buf.m_130136_(128), buf.m_130136_(64), buf.m_130136_(128),
            buf.readInt(), buf.readInt(), buf.readInt(),
            buf.readInt(), buf.readInt(), buf.readInt(),
            buf.readInt(), buf.readBoolean(), buf.readBoolean(), buf.m_130242_());
    }

    public static void handle(PlotMapActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // Without a sending player the action is skipped, but the packet is still marked handled
        // below.
        if (player != null) {
            RegionNetwork.sendTo(player, PlotMapSync.apply(player, msg));
        }
        ctx.get().setPacketHandled(true);
    }
}
