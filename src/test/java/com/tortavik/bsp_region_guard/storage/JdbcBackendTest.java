/*
 * Runs JdbcBackend's SQL through StorageGame's db against a live database: table creation over an
 * older message table, region upserts and tombstones kept per server and dimension, counts,
 * globals and the message log. rows() renders one server's regions, sorted by id, as "id vVersion
 * @time size", with " deleted" appended for tombstones, so a whole state compares as one string.
 * row() always builds a live, not deleted, row.
 */
package com.tortavik.bsp_region_guard.storage;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** JdbcBackend's SQL against the machine's MariaDB. */
class JdbcBackendTest extends StorageGame {

    private String rows(String server) throws Exception {
        return db.fetchRegions(server, DIM).stream().sorted((a, b) -> a.id().compareTo(b.id()))
                .map(r -> r.id() + " v" + r.version() + " @" + r.updatedAt() + " " + r.data().length + (r.deleted() ? " deleted" : ""))
                .collect(Collectors.joining(", "));
    }

    private MirrorBackend.RegionRow row(String server, String dim, String id, int version, long at, byte[] data) {
        return new MirrorBackend.RegionRow(server, dim, id, version, at, data, false);
    }

    @Test
    void tablesRegionsTombstonesAndMessages() throws Exception {
        // Later messages carry a uid, so init() has to cope with this older table shape.
        try (var c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "")) {
            // a message table from before the uid column
            c.createStatement().executeUpdate("CREATE TABLE " + prefix + "messages (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, "
                    + "created_at BIGINT NOT NULL, source VARCHAR(64) NOT NULL, kind VARCHAR(32) NOT NULL, "
                    + "dimension VARCHAR(128) NOT NULL, region_id VARCHAR(64) NOT NULL, payload TEXT)");
        }
        db.init();
        // Called twice to show that init can run again over tables it already made.
        db.init();
        assertEquals(0, db.latestMessageId());

        db.upsertRegion(row("s1", DIM, "r", 1, 10, new byte[] {1, 2}));
        // The second upsert replaces the first: r ends at version 2, time 20, one byte of data.
        db.upsertRegion(row("s1", DIM, "r", 2, 20, new byte[] {3}));
        db.upsertRegion(row("s1", DIM, "__global__", 1, 10, new byte[] {1}));
        db.upsertRegion(row("s2", "minecraft:the_nether", "__global__", 1, 10, new byte[] {1}));
        db.upsertRegion(row("s2", DIM, "keep", 1, 10, new byte[] {1}));
        assertEquals("__global__ v1 @10 1, r v2 @20 1", rows("s1"));
        // markDeleted raises the version by one (r from v2 to v3), sets the time, empties the data
        // and flags the row; for an id never stored it makes a tombstone at version 0.
        db.markDeleted("s1", DIM, "r", 30);
        db.markDeleted("s2", DIM, "never", 40);
        assertEquals("__global__ v1 @10 1, r v3 @30 0 deleted", rows("s1"));
        assertEquals("keep v1 @10 1, never v0 @40 0 deleted", rows("s2"));
        // Tombstones are left out of the count: s1 keeps only __global__, and s2 keeps its nether
        // __global__ and keep across both dimensions.
        assertEquals(Map.of("s1", 1, "s2", 2), db.countByServer());
        assertEquals(List.of("s1 " + DIM, "s2 minecraft:the_nether"),
                db.fetchGlobals().stream().map(g -> g.server() + " " + g.dimension()).sorted().toList());
        // A later upsert at v4 brings the tombstoned r back as a live row.
        db.upsertRegion(row("s1", DIM, "r", 4, 50, new byte[] {5}));
        assertEquals("__global__ v1 @10 1, r v4 @50 1", rows("s1"));

        MirrorBackend.Message first = message("k", "x", "p1"), second = message("k", "y", "p2");
        long id = db.publish(first);
        // publish returns consecutive ids.
        assertEquals(id + 1, db.publish(second));
        db.publish(message("k", "z", "p3"));
        assertEquals(id + 2, db.latestMessageId());
        // Skips the first message and caps the result at one, returning the second with its uid
        // kept and the source "there".
        List<MirrorBackend.Message> after = db.fetchMessagesAfter(id, 1);
        assertEquals(List.of(new MirrorBackend.Message(id + 1, second.uid(), 1, "there", "k", DIM, "y", "p2")), after);
    }
}
