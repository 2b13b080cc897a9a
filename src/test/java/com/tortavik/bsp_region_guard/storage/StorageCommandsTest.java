/*
 * Checks the /rg storage commands and the region screen's view of other servers against the local
 * MySQL-protocol database. Each test first builds a region and captures its serialized bytes while
 * storage is still off. It then restarts the game with storage on, writes rows straight into the
 * tables through the test's own JDBC backend, as a second server would, and ticks until the mirror
 * thread shows their effect. Rows use the server ids "here" (this server) and "there" (the other
 * one).
 */
package com.tortavik.bsp_region_guard.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_region_guard.client.RegionClient;
import com.tortavik.bsp_region_guard.network.RegionActionPacket;
import com.tortavik.bsp_region_guard.network.RegionListPacket;
import com.tortavik.bsp_region_guard.network.RegionNetwork;
import com.tortavik.bsp_region_guard.region.RegionStore;

import org.junit.jupiter.api.Test;

/** /rg storage status, sync and servers, and other servers' regions seen in the region screen. */
class StorageCommandsTest extends StorageGame {

    /** A region's stored bytes, made here before storage is on (so nothing is mirrored of it). */
    private byte[] made(String id) throws Exception {
        run("/rg pos1");
        run("/rg pos2");
        run("/rg define " + id);
        // Serializes the region so its bytes can later be written straight into a database row as
        // another server's copy.
        byte[] data = RegionMirror.serialize(RegionStore.get(game.server.m_129783_()).get(id));
        // Removing it again leaves the world without the region, so only a row read back from the
        // database can make it reappear.
        run("/rg remove " + id);
        return data;
    }

    @Test
    void statusSyncAndServers() throws Exception {
        // Before any restart storage is off, so the servers listing answers with this fixed line.
        assertEquals("chat: Shared storage is off.", run("/rg storage servers"));
        byte[] farm = made("farm");
        // Points the config at port 3306 with Redis off and starts the server again, this time
        // with the mirror running.
        restart(3306, false);
        // The status line is only asserted once it reports last message id 0; until() ticks and
        // retries until then.
        until(() -> run("/rg storage status").contains("last message id 0"));
        assertTrue(run("/rg storage status").startsWith("chat: storage: mysql jdbc:mysql://127.0.0.1:3306/test as root, prefix "
                + prefix + "; this server 'here'; message table read every 1 s"));
        // Two rows for the same region id: one owned by the other server, one under this server's
        // own id.
        db.upsertRegion(new MirrorBackend.RegionRow("there", DIM, "farm", 1, 1, farm, false));
        db.upsertRegion(new MirrorBackend.RegionRow("here", DIM, "farm", 1, 1, farm, false));
        // Sync only starts the reconciliation and answers at once; its result is checked by
        // polling below.
        assertEquals("chat: Reconciling minecraft:overworld with the database; see the log.", run("/rg storage sync"));
        until(() -> RegionStore.get(game.server.m_129783_()).get("farm") != null); // the row written under our id came in
        // The listing arrives after the command returns, so the player's last received chat line
        // is polled instead of run's return value.
        run("/rg storage servers");
        until(() -> player.received.get(player.received.size() - 1)
                .equals("chat: Regions per server:\n  here (this server): 3\n  there: 1"));
    }

    @Test
    void otherServersRegionsAreSeenAsServerSlashId() throws Exception {
        byte[] farm = made("farm");
        restart(3306, false);
        // Waits for this server's own __global__ row, whose bytes the next insert copies for
        // "there".
        until(() -> row("here", "__global__") != null);
        db.upsertRegion(new MirrorBackend.RegionRow("there", DIM, "farm", 1, 1, farm, false));
        db.upsertRegion(new MirrorBackend.RegionRow("there", DIM, "__global__", 1, 1, row("here", "__global__").data(), false));
        game.tick(200); // the first read of the network
        run("/rg gui");
        // Asks the server, as the region screen would, for other servers' regions; they come back
        // named server/id.
        RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("list-remote", "", "", ""));
        until(() -> RegionClient.list().regions().stream().anyMatch(s -> s.id().equals("there/farm")));
        // Switches the screen to server "there"; the test waits until the reply says that server
        // is being viewed.
        RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("view-server", "", "there", ""));
        until(() -> "there".equals(RegionClient.list().viewing()));
        RegionListPacket l = RegionClient.list();
        // While viewing "there" the selection is the bare id farm, and both known servers are
        // listed in this order.
        assertEquals("farm", l.select());
        assertEquals(java.util.List.of("here", "there"), l.servers());
    }
}
