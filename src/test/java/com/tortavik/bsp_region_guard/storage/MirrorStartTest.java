/*
 * Starts the mirror through StorageGame's restart and checks what happens at server start. With
 * storage mode none nothing connects; otherwise tables are made, this server's regions and its
 * global are written, and each later region change goes out as a higher version or as a tombstone.
 * On start, stored rows and local regions are reconciled by version and tombstone time. Assertions
 * wait with until() because rows appear only after the command that caused them has returned.
 */
package com.tortavik.bsp_region_guard.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/** The mirror started at server start: tables, this server's regions written and reconciled, changes pushed, tombstones. */
class MirrorStartTest extends StorageGame {

    private void define(String... ids) {
        // pos1 and pos2 are both taken where the player stands, so every region defined here is a
        // single block.
        run("/rg pos1");
        run("/rg pos2");
        for (String id : ids) run("/rg define " + id);
    }

    private RegionStore store() {
        return RegionStore.get(game.server.m_129783_());
    }

    @Test
    void mirrorStartsWritesPushesAndTombstones() throws Exception {
        define("spawn");
        configure(3306, false);
        // Mode none wins over the connection settings just configured, so the status reports
        // storage off.
        RegionGuardConfig.STORAGE_MODE.set("none");
        restart();
        // substring(6) drops the "chat: " prefix.
        assertEquals("Shared storage is off (storage.mode = none).", run("/rg storage status").substring(6));
        game.tick(20);
        assertThrows(SQLException.class, db::latestMessageId); // no table made: nothing connected

        restart(3306, false);
        until(() -> row("here", "spawn") != null); // written at start, without /rg storage sync
        assertNotNull(row("here", "__global__"));
        // The version is kept so that the priority change can be seen as a newer row.
        int version = row("here", "spawn").version();
        run("/rg priority spawn 7");
        until(() -> row("here", "spawn").version() > version);
        // The row's data deserializes into a Region carrying the new priority 7.
        assertEquals(7, RegionMirror.deserialize(row("here", "spawn").data()).priority());
        run("/rg remove spawn");
        until(() -> row("here", "spawn").deleted());
        // A tombstone keeps the row but empties its data.
        assertEquals(0, row("here", "spawn").data().length);
    }

    @Test
    void reconcileAddsReplacesRemovesAndPushes() throws Exception {
        define("old", "gone", "mine");
        db.init();
        // A copy of old with priority 9 is stored at version 5, so it outranks the local one; the
        // same data under mine at version 0 loses to the local mine.
        Region theirs = RegionMirror.deserialize(RegionMirror.serialize(store().get("old")));
        theirs.setPriority(9);
        db.upsertRegion(new MirrorBackend.RegionRow("here", DIM, "old", 5, 1, RegionMirror.serialize(theirs), false));
        db.upsertRegion(new MirrorBackend.RegionRow("here", DIM, "mine", 0, 1, RegionMirror.serialize(theirs), false));
        // A tombstone dated 60,000 ms (one minute) ahead is newer than the local gone, so start
        // removes it.
        db.markDeleted("here", DIM, "gone", System.currentTimeMillis() + 60_000);
        run("/rg define new");
        // new is stored and then removed locally, leaving only its row, which start adds back.
        db.upsertRegion(new MirrorBackend.RegionRow("here", DIM, "new", 1, 1, RegionMirror.serialize(store().get("new")), false));
        run("/rg remove new");

        restart(3306, false);
        until(() -> store().get("new") != null);                    // added
        assertEquals(9, store().get("old").priority());             // replaced by the higher version
        assertNull(store().get("gone"));                            // removed by the newer tombstone
        assertEquals(0, store().get("mine").priority());            // ours is newer: kept ...
        until(() -> row("here", "mine").version() == store().get("mine").version()); // ... and pushed
        assertEquals(0, RegionMirror.deserialize(row("here", "mine").data()).priority());
    }

    @Test
    void databaseDownIsLoggedAndTheServerKeepsRunning() throws Exception {
        // Nothing listens on port 1, so the connection fails, yet commands keep working and sync
        // still answers.
        restart(1, false); // nothing listens on port 1
        until(() -> run("/rg storage status").contains("Communications link failure"));
        define("after");
        assertNotNull(store().get("after"));
        assertTrue(run("/rg storage sync").contains("Reconciling minecraft:overworld"));
        // Keeps ticking so that the failed mirror is seen not to stop the game.
        game.tick(20);
    }
}
