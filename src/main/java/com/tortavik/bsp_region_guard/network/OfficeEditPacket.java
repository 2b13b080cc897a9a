/*
 * Client-to-server edit of an office, identified by its block position, with an action name and
 * two arguments whose meaning depends on the action. On the server each decoded edit goes to
 * OfficeSync.apply together with the sending player; open builds the initial request with empty
 * arguments.
 */
package com.tortavik.bsp_region_guard.network;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server edits of an office's plot selection and groups.
 */
public record OfficeEditPacket(BlockPos office, String action, String a, String b) {

    /**
     * Action names carried in the action field, which encode and decode cap at 32.
     */
    public static final String OPEN = "open";
    public static final String MODE = "mode";
    public static final String TICK = "tick";
    public static final String UNTICK = "untick";
    public static final String TICK_GROUP = "tick_group";
    public static final String UNTICK_GROUP = "untick_group";
    public static final String TICK_MATCHING = "tick_matching";
    public static final String CLEAR = "clear";
    public static final String NEW_GROUP = "new_group";
    public static final String SET_GROUP = "set_group";

    public static OfficeEditPacket open(BlockPos office) {
        return new OfficeEditPacket(office, OPEN, "", "");
    }

    /**
     * Position first, then action, a and b with caps 32, 128 and 128; decode reads them in the
     * same order with the same caps, so change both together.
     */
    public static void encode(OfficeEditPacket m, FriendlyByteBuf buf) {
        buf.m_130064_(m.office);
        buf.m_130072_(m.action, 32);
        buf.m_130072_(m.a, 128);
        buf.m_130072_(m.b, 128);
    }

    public static OfficeEditPacket decode(FriendlyByteBuf buf) {
        return new OfficeEditPacket(buf.m_130135_(), buf.m_130136_(32), buf.m_130136_(128), buf.m_130136_(128));
    }

    public static void handle(OfficeEditPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // An edit with no sending player is dropped but still marked handled.
        if (player != null) {
            OfficeSync.apply(player, msg);
        }
        ctx.get().setPacketHandled(true);
    }
}
