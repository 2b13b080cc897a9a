package com.tortavik.bsp_region_guard.storage;

import static com.tortavik.bsp_region_guard.RegionGuardConfig.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tortavik.bsp_region_guard.NetworkConfig;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Connection settings left in the server config's old slots move to the network file at start. */
class NetworkConfigMoveTest extends StorageGame {
    @Test
    void oldSlotsMoveAndTheMirrorUsesThem() throws Exception {
        configure(3306, false);
        NetworkConfig.DB_HOST.set("localhost"); // the defaults: the old values move in
        NetworkConfig.DB_DATABASE.set("bsp");
        NetworkConfig.DB_TABLE_PREFIX.set("bsp_rg_");
        MOVED_STORAGE_HOST.set("127.0.0.1");
        MOVED_STORAGE_DATABASE.set("test");
        MOVED_STORAGE_TABLE_PREFIX.set(prefix);
        MOVED_STORAGE_USER.set("nobody"); // the network file's own user (root) wins
        restart();
        assertEquals(List.of("127.0.0.1", "test", prefix, "root"), List.of(NetworkConfig.DB_HOST.get(),
                NetworkConfig.DB_DATABASE.get(), NetworkConfig.DB_TABLE_PREFIX.get(), NetworkConfig.DB_USER.get()));
        String server = Files.readString(run.resolve("world/serverconfig/bsp_region_guard-server.toml"));
        assertFalse(server.contains("nobody") || server.contains("\"test\"") || server.contains("127.0.0.1"));
        until(() -> row("here", "__global__") != null); // the mirror connected with the moved settings
        assertEquals("", NetworkConfig.moveFromServerConfig());
    }
}
