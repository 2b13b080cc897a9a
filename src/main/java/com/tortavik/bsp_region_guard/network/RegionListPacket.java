/*
 * Carries one dimension's region summaries from server to client, plus an optional region to
 * select, an open flag, the name of the server being viewed, the known server names and an admin
 * flag. encode and decode write and read the seven fields in the same order. Summary.write/read
 * and writeCuboid/readCuboid do the same for the nested values, so a new field must go at the same
 * position on both sides. handle passes the decoded record to RegionClient on the client only, and
 * find looks a summary up by id.
 */
package com.tortavik.bsp_region_guard.network;

import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.claim.PlotLook;
import com.tortavik.bsp_region_guard.client.RegionClient;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/** Server → client: the regions in one dimension. */
public record RegionListPacket(ResourceLocation dimension, List<Summary> regions,
                               @Nullable String select, boolean open, String viewing,
                               List<String> servers, boolean admin) {
    /** Viewing this server, with no server list and admin rights. */
    public RegionListPacket(ResourceLocation dimension, List<Summary> regions,
                            @Nullable String select, boolean open) {
        // An empty viewing string makes remote() false, so this short form always describes the
        // local server, with no server names and admin set to true.
        this(dimension, regions, select, open, "", List.of(), true);
    }

    /** True while this list shows another server's claims. */
    public boolean remote() {
        // An empty string marks the local server; any other value is the name of the server whose
        // claims are listed.
        return !viewing.isEmpty();
    }
    /**
     * One region's row: counts of owners, members and flags set rather than the lists themselves,
     * an optional parent, bounds and plot look, and a price string.
     */
    public record Summary(String id, String name, String type, int priority, @Nullable String parent,
                          @Nullable Cuboid bounds, int owners, int members, int flagsSet, @Nullable PlotLook look,
                          String price) {
        public Summary(String id, String name, String type, int priority, @Nullable String parent,
                       @Nullable Cuboid bounds, int owners, int members, int flagsSet) {
            // Fills look with null and price with an empty string, so the look goes out as absent
            // and the price as an empty string.
            this(id, name, type, priority, parent, bounds, owners, members, flagsSet, null, "");
        }

        /**
         * The order here must match read exactly: id, name, type, priority, parent, bounds, the
         * three counts, look, price. The number passed with each string is the same cap that read
         * uses for it (id 64, name 128, type 32, parent 64, price 128).
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130072_(id, 64);
            buf.m_130072_(name, 128);
            buf.m_130072_(type, 32);
            buf.m_130130_(priority);
            buf.m_236821_(parent, (b, p) -> b.m_130072_(p, 64));
            buf.m_236821_(bounds, RegionListPacket::writeCuboid);
            buf.m_130130_(owners);
            buf.m_130130_(members);
            buf.m_130130_(flagsSet);
            // Written as optional: a presence flag, then the look if any
            buf.m_236821_(look, (b, l) -> l.write(b));
            buf.m_130072_(price, 128);
        }

        static Summary read(FriendlyByteBuf buf) {
            return new Summary(buf.m_130136_(64), buf.m_130136_(128), buf.m_130136_(32),
                    buf.m_130242_(), buf.m_236868_(b -> b.m_130136_(64)),
                    buf.m_236868_(RegionListPacket::readCuboid),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.m_236868_(PlotLook::read), buf.m_130136_(128));
        }
    }

    /**
     * Six ints, min corner then max corner; readCuboid takes them back in the same order, so
     * reordering one side alone would scramble the box.
     */
    static void writeCuboid(FriendlyByteBuf buf, Cuboid c) {
        buf.m_130130_(c.minX());
        buf.m_130130_(c.minY());
        buf.m_130130_(c.minZ());
        buf.m_130130_(c.maxX());
        buf.m_130130_(c.maxY());
        buf.m_130130_(c.maxZ());
    }

    static Cuboid readCuboid(FriendlyByteBuf buf) {
        return new Cuboid(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    /**
     * Besides the field order, each string cap here (64 for select, viewing and each server name)
     * must equal the one decode uses.
     */
    public static void encode(RegionListPacket msg, FriendlyByteBuf buf) {
        buf.m_130085_(msg.dimension);
        buf.m_236828_(msg.regions, (b, s) -> s.write(b));
        buf.m_236821_(msg.select, (b, s) -> b.m_130072_(s, 64));
        buf.writeBoolean(msg.open);
        buf.m_130072_(msg.viewing, 64);
        buf.m_236828_(msg.servers, (b, s) -> b.m_130072_(s, 64));
        buf.writeBoolean(msg.admin);
    }

    public static RegionListPacket decode(FriendlyByteBuf buf) {
        return new RegionListPacket(buf.m_130281_(), buf.m_236845_(Summary::read),
                buf.m_236868_(b -> b.m_130136_(64)), buf.readBoolean(), buf.m_130136_(64),
                buf.m_236845_(b -> b.m_130136_(64)), buf.readBoolean());
    }

    public static void handle(RegionListPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier means RegionClient is only reached once the client side is
        // confirmed; on a dedicated server nothing runs, yet the packet is still marked handled.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RegionClient.receive(msg));
        ctx.get().setPacketHandled(true);
    }

    @Nullable
    public Summary find(String id) {
        // Linear scan in list order: with duplicate ids the first wins, and an unknown id gives
        // null.
        for (Summary s : regions) {
            if (s.id().equals(id)) return s;
        }
        return null;
    }
}
