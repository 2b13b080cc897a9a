/*
 * Keeps region rows and messages in memory behind the object's own lock, following the same
 * versioning and id rules as the database backend. Rows sit in one map under a composite key, and
 * messages are appended to a list whose position gives their id. publish optionally sleeps before
 * storing, and that sleep happens outside the lock.
 */
package com.tortavik.bsp_region_guard.storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An in-process backend. Nothing persists and nothing crosses the network, so it
 * cannot sync between instances.
 *
 * An optional delay before each publish stands in for the latency of a real
 * message queue.
 */
public final class MemoryBackend implements MirrorBackend {

    /**
     * Insertion-ordered, so fetches return rows in the order their keys were first stored;
     * replacing a row keeps its place.
     */
    private final Map<String, RegionRow> regions = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final long publishDelayMs;

    public MemoryBackend() {
        this(0L);
    }

    public MemoryBackend(long publishDelayMs) {
        this.publishDelayMs = publishDelayMs;
    }

    private static String key(String server, String dimension, String id) {
        // For example server "a", dimension "minecraft:overworld" and id "spawn" give
        // "a|minecraft:overworld|spawn".
        return server + "|" + dimension + "|" + id;
    }

    @Override
    public synchronized void init() {
    }

    @Override
    public synchronized void upsertRegion(RegionRow row) {
        regions.put(key(row.server(), row.dimension(), row.id()), row);
    }

    @Override
    public synchronized void markDeleted(String server, String dimension, String id, long when) {
        RegionRow old = regions.get(key(server, dimension, id));
        // Mirrors the SQL upsert: a missing row starts at version 0, an existing one moves to the
        // next version, and data becomes an empty array.
        regions.put(key(server, dimension, id),
                new RegionRow(server, dimension, id, old == null ? 0 : old.version() + 1,
                        when, new byte[0], true));
    }

    @Override
    public synchronized List<RegionRow> fetchRegions(String server, String dimension) {
        List<RegionRow> out = new ArrayList<>();
        for (RegionRow r : regions.values()) {
            if (r.server().equals(server) && r.dimension().equals(dimension)) out.add(r);
        }
        return out;
    }

    @Override
    public synchronized List<RegionRow> fetchGlobals() {
        List<RegionRow> out = new ArrayList<>();
        for (RegionRow r : regions.values()) {
            if (!r.deleted() && r.id().equals("__global__")) out.add(r);
        }
        return out;
    }

    @Override
    public synchronized Map<String, Integer> countByServer() {
        Map<String, Integer> out = new TreeMap<>();
        for (RegionRow r : regions.values()) if (!r.deleted()) out.merge(r.server(), 1, Integer::sum);
        return out;
    }

    @Override
    public long publish(Message message) {
        if (publishDelayMs > 0) {
            try {
                Thread.sleep(publishDelayMs);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still stores the message, so an interrupted
                // publish is not lost.
                Thread.currentThread().interrupt();
            }
        }
        return store(message);
    }

    /** The append itself, locked separately so the publish delay holds no lock. */
    private synchronized long store(Message message) {
        // Messages are never removed, so ids run 1, 2, 3 in step with list positions plus one, and
        // latestMessageId can simply return the size.
        long id = messages.size() + 1;
        messages.add(new Message(id, message.uid(), message.createdAt(), message.source(),
                message.kind(), message.dimension(), message.regionId(), message.payload()));
        return id;
    }

    @Override
    public synchronized List<Message> fetchMessagesAfter(long id, int limit) {
        List<Message> out = new ArrayList<>();
        for (Message m : messages) {
            // The list is in id order, so the result is ascending; the loop keeps scanning past
            // the limit but adds nothing more.
            if (m.id() > id && out.size() < limit) out.add(m);
        }
        return out;
    }

    @Override
    public synchronized long latestMessageId() {
        return messages.size();
    }

    @Override
    public String describe() {
        return "memory";
    }

    @Override
    public void close() {
    }

    /** Number of stored messages. */
    public synchronized int messages() {
        return messages.size();
    }

    /** Number of stored rows for every server, deleted ones included. */
    public synchronized int rows() {
        return regions.size();
    }
}
