package com.tortavik.bsp_region_guard.network;

import com.tortavik.bsp_region_guard.client.PlotMapScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: the plots and other regions of {@code dimension}, plus undo/redo counts and a status line
 * for the last action.
 *
 * @param editable  true when {@code dimension} is the player's current world.
 * @param plots     plot regions with their bounds, owner and lock state.
 * @param askOwner  the last action's owner-confirmation flag.
 * @param playerX   the player's block X.
 * @param playerZ   the player's block Z.
 * @param backupsOf id of the plot the listed {@code backups} belong to ("" when none are loaded).
 * @param backups   backup names for that plot (at most 50 are sent).
 * @param bottom    the world's lowest build Y.
 * @param top       the world's highest build Y.
 * @param others    the world's non-plot regions (sent as locked).
 */
public record PlotMapStatePacket(boolean open, String dimension, boolean editable, List<Plot> plots,
                                 int undo, int redo, boolean ok, String message, boolean askOwner,
                                 int playerX, int playerZ, String backupsOf, List<String> backups,
                                 String corners,
                                 int bottom, int top, List<Plot> others) {

    /** One region on the map: its bounds, owner and lock state. */
    public record Plot(String id, String name, String type, int priority,
                       int minX, int minY, int minZ, int maxX, int maxY, int maxZ, String owner, boolean locked) {
        public int width() { return maxX - minX + 1; }

        public int depth() { return maxZ - minZ + 1; }
    }

    public static void encode(PlotMapStatePacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.open);
        buf.m_130072_(msg.dimension, 128);
        buf.writeBoolean(msg.editable);
        writePlots(buf, msg.plots);
        buf.m_130130_(msg.undo);
        buf.m_130130_(msg.redo);
        buf.writeBoolean(msg.ok);
        buf.m_130072_(msg.message, 512);
        buf.writeBoolean(msg.askOwner);
        buf.writeInt(msg.playerX);
        buf.writeInt(msg.playerZ);
        buf.m_130072_(msg.backupsOf, 64);
        buf.m_130130_(Math.min(msg.backups.size(), 50));
        msg.backups.stream().limit(50).forEach(s -> buf.m_130072_(s, 160));
        buf.m_130072_(msg.corners, 64);
        buf.writeInt(msg.bottom);
        buf.writeInt(msg.top);
        writePlots(buf, msg.others);
    }

    private static void writePlots(FriendlyByteBuf buf, List<Plot> plots) {
        buf.m_130130_(plots.size());
        for (Plot p : plots) {
            buf.m_130072_(p.id, 64);
            buf.m_130072_(p.name, 128);
            buf.m_130072_(p.type, 32);
            buf.writeInt(p.priority);
            buf.writeInt(p.minX);
            buf.writeInt(p.minY);
            buf.writeInt(p.minZ);
            buf.writeInt(p.maxX);
            buf.writeInt(p.maxY);
            buf.writeInt(p.maxZ);
            buf.m_130072_(p.owner, 64);
            buf.writeBoolean(p.locked);
        }
    }

    private static List<Plot> readPlots(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        List<Plot> plots = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            plots.add(new Plot(buf.m_130136_(64), buf.m_130136_(128), buf.m_130136_(32),
                buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                buf.m_130136_(64), buf.readBoolean()));
        }
        return plots;
    }

    public static PlotMapStatePacket decode(FriendlyByteBuf buf) {
        boolean open = buf.readBoolean();
        String dimension = buf.m_130136_(128);
        boolean editable = buf.readBoolean();
        List<Plot> plots = readPlots(buf);
        int undo = buf.m_130242_();
        int redo = buf.m_130242_();
        boolean ok = buf.readBoolean();
        String message = buf.m_130136_(512);
        boolean askOwner = buf.readBoolean();
        int playerX = buf.readInt();
        int playerZ = buf.readInt();
        String backupsOf = buf.m_130136_(64);
        int backupCount = buf.m_130242_();
        List<String> backups = new ArrayList<>(backupCount);
        for (int i = 0; i < backupCount; i++) {
            backups.add(buf.m_130136_(160));
        }
        String corners = buf.m_130136_(64);
        int bottom = buf.readInt();
        int top = buf.readInt();
        List<Plot> others = readPlots(buf);
        return new PlotMapStatePacket(open, dimension, editable, plots, undo, redo, ok, message, askOwner,
            playerX, playerZ, backupsOf, backups, corners, bottom, top, others);
    }

    public static void handle(PlotMapStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PlotMapScreen.receive(msg));
        ctx.get().setPacketHandled(true);
    }
}
