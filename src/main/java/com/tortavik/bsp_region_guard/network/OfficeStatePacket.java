/*
 * Server-to-client snapshot of an office: its position and world, a chosen-only flag, the ticked
 * plot ids and group names, each plot's ground rectangle with its open state and group, the group
 * list and a message. Encode and decode must follow one field order; string lists go through the
 * paired strings helpers, which cap both the count and each entry. handle gives the decoded state
 * to OfficePlotsScreen on the client.
 */
package com.tortavik.bsp_region_guard.network;

import com.tortavik.bsp_region_guard.client.OfficePlotsScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -&gt; client: an office's ticked plots and groups plus its plots and groups.
 */
public record OfficeStatePacket(
        BlockPos office, String world,
        boolean chosenOnly,
        List<String> tickedPlots,
        List<String> tickedGroups,
        List<Plot> plots,
        List<String> groups,
        String message) {

    /** One plot's ground footprint in the world. */
    public record Plot(String id, String name, int minX, int minZ, int maxX, int maxZ, boolean open, String group) {}

    /**
     * Shared cap for the plot list and every string list; entries past 4096 are dropped when
     * encoding.
     */
    static final int MAX = 4096;

    public static void encode(OfficeStatePacket m, FriendlyByteBuf buf) {
        buf.m_130064_(m.office);
        buf.m_130072_(m.world, 256);
        buf.writeBoolean(m.chosenOnly);
        strings(buf, m.tickedPlots);
        strings(buf, m.tickedGroups);
        // Plots are written inline, each as id, name, four bounds, open flag and group.
        int n = Math.min(m.plots.size(), MAX);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Plot p = m.plots.get(i);
            buf.m_130072_(p.id, 128);
            buf.m_130072_(p.name, 128);
            // Bounds go through m_130130_ and come back through m_130242_, the same pair used for
            // counts, in minX, minZ, maxX, maxZ order to match Plot's constructor.
            buf.m_130130_(p.minX).m_130130_(p.minZ).m_130130_(p.maxX).m_130130_(p.maxZ);
            buf.writeBoolean(p.open);
            buf.m_130072_(p.group, 64);
        }
        strings(buf, m.groups);
        buf.m_130072_(m.message, 512);
    }

    public static OfficeStatePacket decode(FriendlyByteBuf buf) {
        BlockPos office = buf.m_130135_();
        String world = buf.m_130136_(256);
        boolean chosen = buf.readBoolean();
        List<String> tp = strings(buf);
        List<String> tg = strings(buf);
        // The count read is clamped to MAX, limiting the list allocation to 4096.
        int n = Math.min(buf.m_130242_(), MAX);
        List<Plot> plots = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates these arguments left to right, so the Plot parameter order must equal
            // the write order in encode.
            plots.add(new Plot(buf.m_130136_(128), buf.m_130136_(128),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.readBoolean(), buf.m_130136_(64)));
        }
        List<String> groups = strings(buf);
        // The message is read last, inside the constructor call, after the group list.
        return new OfficeStatePacket(office, world, chosen, tp, tg, plots, groups, buf.m_130136_(512));
    }

    /**
     * Writes a count then each string with cap 128; used for the ticked plots, the ticked groups
     * and the groups.
     */
    private static void strings(FriendlyByteBuf buf, List<String> l) {
        int n = Math.min(l.size(), MAX);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            buf.m_130072_(l.get(i), 128);
        }
    }

    /**
     * Reads a list written by the other strings overload, with the same MAX and 128 caps.
     */
    private static List<String> strings(FriendlyByteBuf buf) {
        int n = Math.min(buf.m_130242_(), MAX);
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(buf.m_130136_(128));
        }
        return out;
    }

    public static void handle(OfficeStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> OfficePlotsScreen.receive(msg));
        ctx.get().setPacketHandled(true);
    }
}
