/*
 * Carries everything the client shows for one region, including the flags set on it, the flags it
 * inherits and its data map, and on arrival hands it to RegionClient.receive on the client only.
 * encode and decode walk the fields in the record's order, with parent and bounds written as
 * optional values, so the two must always change together.
 */
package com.tortavik.bsp_region_guard.network;

import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.client.RegionClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The full state of one region, sent to the client.
 */
public record RegionDetailPacket(
        String id, String name, String type, int priority, @Nullable String parent,
        @Nullable Cuboid bounds, List<Person> owners, List<Person> members,
        List<String> ranks,
        Map<String, String> flags, Map<String, String> inherited,
        List<String> availableRanks,
        int version, long updatedAt,
        Map<String, String> data) {

    /** The longest flag or data value that is sent. */
    private static final int VALUE_MAX = Short.MAX_VALUE;

    /**
     * A Person is written as its UUID followed by a name of at most 64 characters, and read takes
     * them in that same order.
     */
    public record Person(UUID uuid, String name) {
        void write(FriendlyByteBuf buf) {
            buf.m_130077_(uuid);
            buf.m_130072_(name, 64);
        }

        static Person read(FriendlyByteBuf buf) {
            return new Person(buf.m_130259_(), buf.m_130136_(64));
        }
    }

    public static void encode(RegionDetailPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.id, 64);
        buf.m_130072_(msg.name, 128);
        buf.m_130072_(msg.type, 32);
        buf.m_130130_(msg.priority);
        buf.m_236821_(msg.parent, (b, p) -> b.m_130072_(p, 64));
        // The cuboid format is shared with RegionListPacket, so both packets write bounds the same
        // way.
        buf.m_236821_(msg.bounds, RegionListPacket::writeCuboid);
        buf.m_236828_(msg.owners, (b, p) -> p.write(b));
        buf.m_236828_(msg.members, (b, p) -> p.write(b));
        buf.m_236828_(msg.ranks, (b, r) -> b.m_130072_(r, 64));
        // Keys are limited to 64 characters and values to VALUE_MAX, and this holds for flags,
        // inherited flags and data alike.
        buf.m_236831_(msg.flags, (b, k) -> b.m_130072_(k, 64), (b, v) -> b.m_130072_(v, VALUE_MAX));
        buf.m_236831_(msg.inherited, (b, k) -> b.m_130072_(k, 64), (b, v) -> b.m_130072_(v, VALUE_MAX));
        buf.m_236828_(msg.availableRanks, (b, r) -> b.m_130072_(r, 64));
        buf.m_130130_(msg.version);
        buf.writeLong(msg.updatedAt);
        buf.m_236831_(msg.data, (b, k) -> b.m_130072_(k, 64), (b, v) -> b.m_130072_(v, VALUE_MAX));
    }

    public static RegionDetailPacket decode(FriendlyByteBuf buf) {
        // Maps are rebuilt as LinkedHashMap, so the client sees entries in the order they were
        // sent.
        return new RegionDetailPacket(
                buf.m_130136_(64), buf.m_130136_(128), buf.m_130136_(32), buf.m_130242_(),
                buf.m_236868_(b -> b.m_130136_(64)),
                buf.m_236868_(RegionListPacket::readCuboid),
                buf.m_236845_(Person::read), buf.m_236845_(Person::read),
                buf.m_236845_(b -> b.m_130136_(64)),
                buf.m_236841_(LinkedHashMap::new, b -> b.m_130136_(64), b -> b.m_130136_(VALUE_MAX)),
                buf.m_236841_(LinkedHashMap::new, b -> b.m_130136_(64), b -> b.m_130136_(VALUE_MAX)),
                buf.m_236845_(b -> b.m_130136_(64)),
                buf.m_130242_(), buf.readLong(),
                buf.m_236841_(LinkedHashMap::new, b -> b.m_130136_(64), b -> b.m_130136_(VALUE_MAX)));
    }

    public static void handle(RegionDetailPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs the client call only on the client, so a dedicated server never loads
        // RegionClient.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RegionClient.receive(msg));
        ctx.get().setPacketHandled(true);
    }
}
