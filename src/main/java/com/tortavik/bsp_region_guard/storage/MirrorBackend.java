package com.tortavik.bsp_region_guard.storage;

import java.util.List;
import java.util.Map;

/**
 * Where the mirror's data lives: the region rows every instance converges on, and
 * the message queue carrying pending region changes.
 *
 * The data methods block and throw on failure.
 */
public interface MirrorBackend extends AutoCloseable {

    /** Creates whatever the backend needs (tables, indexes). Safe to call repeatedly. */
    void init() throws Exception;

    // ---- region rows --------------------------------------------------

    void upsertRegion(RegionRow row) throws Exception;

    void markDeleted(String server, String dimension, String id, long when) throws Exception;

    /** All rows for one world, including deleted ones. */
    List<RegionRow> fetchRegions(String server, String dimension) throws Exception;

    /** Every live global region on every server. */
    List<RegionRow> fetchGlobals() throws Exception;

    /** Live region count per server. */
    Map<String, Integer> countByServer() throws Exception;

    // ---- message queue ------------------------------------------------

    /** Writes a pending change and returns its id. */
    long publish(Message message) throws Exception;

    List<Message> fetchMessagesAfter(long id, int limit) throws Exception;

    /** Newest message id, or 0 if there are none. */
    long latestMessageId() throws Exception;

    /** A short human label. Must not contain credentials. */
    String describe();

    @Override
    void close() throws Exception;

    /** One region as stored. */
    record RegionRow(String server, String dimension, String id, int version,
                     long updatedAt, byte[] data, boolean deleted) {}

    /** A pending region change. */
    record Message(long id, String uid, long createdAt, String source, String kind,
                   String dimension, String regionId, String payload) {}
}
