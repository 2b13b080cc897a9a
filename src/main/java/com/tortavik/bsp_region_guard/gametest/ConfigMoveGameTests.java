/*
 * Tests NetworkConfig.moveFromServerConfig, which copies connection settings from
 * RegionGuardConfig's MOVED_ entries into NetworkConfig and returns a warning string. The test
 * seeds old values, runs the move twice and checks what moved, which value already present was
 * kept, which placeholders are left behind, and that the second run returns an empty string. Every
 * value it changes is put back in finally and both specs are saved, so later tests and the config
 * files see the settings as they were.
 */
package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.NetworkConfig;
import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.api.RegionGuardApi;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Second config file.
 *
 * <p>The connection settings move out of the synced server config into the
 * network config, once. The warning names what moved but never a value, and
 * the server config keeps only empty placeholders.</p>
 */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class ConfigMoveGameTests {

    private static final String EMPTY = "empty";

    @GameTest(m_177046_ = EMPTY, m_177043_ = "config-move")
    public void the_connection_moves_out_of_the_synced_config_once(GameTestHelper h) {
        // Remember the current values; they are put back afterwards.
        String host = NetworkConfig.DB_HOST.get(), password = NetworkConfig.DB_PASSWORD.get(),
                redisPassword = NetworkConfig.REDIS_PASSWORD.get();
        // The port is kept as an int, apart from the string settings, for the same restore.
        int port = NetworkConfig.DB_PORT.get();
        try {
            // Seeds the old entries with values the warning text must never contain.
            RegionGuardConfig.MOVED_STORAGE_HOST.set("old.lan");
            RegionGuardConfig.MOVED_STORAGE_PORT.set(3307);
            RegionGuardConfig.MOVED_STORAGE_PASSWORD.set("s3cret-db");
            RegionGuardConfig.MOVED_REDIS_PASSWORD.set("s3cret-redis");
            NetworkConfig.DB_HOST.set("db.lan"); // already in the new file: it wins
            NetworkConfig.DB_PORT.set(NetworkConfig.DB_PORT.getDefault()); // not in it: moves
            // Empty passwords count as not yet set in the new file, so both old passwords are
            // expected to move.
            NetworkConfig.DB_PASSWORD.set("");
            NetworkConfig.REDIS_PASSWORD.set("");

            // The first run returns the warning; the checks below search it for key names and for
            // the seeded values.
            String first = NetworkConfig.moveFromServerConfig();
            h.m_246336_(first.contains("storage.password") && first.contains("storage.redis.password")
                            && first.contains("storage.host") && first.contains("storage.port"),
                    "the warning names what moved: " + first);
            // Each seeded value is searched for in the warning, and none may appear.
            h.m_277053_(first.contains("s3cret") || first.contains("old.lan")
                            || first.contains("3307"),
                    "and never a value");
            h.m_246336_("s3cret-db".equals(NetworkConfig.DB_PASSWORD.get())
                            && "s3cret-redis".equals(NetworkConfig.REDIS_PASSWORD.get()),
                    "the passwords moved");
            h.m_246336_(NetworkConfig.DB_PORT.get() == 3307, "the port moved");
            h.m_246336_("db.lan".equals(NetworkConfig.DB_HOST.get()),
                    "a value already in the new file wins");
            // After the move, the old entries are reset: the passwords must be empty and the host
            // and port must be the placeholders checked here.
            h.m_246336_("".equals(RegionGuardConfig.MOVED_STORAGE_PASSWORD.get())
                            && "".equals(RegionGuardConfig.MOVED_REDIS_PASSWORD.get())
                            && "localhost".equals(RegionGuardConfig.MOVED_STORAGE_HOST.get())
                            && RegionGuardConfig.MOVED_STORAGE_PORT.get() == 3306,
                    "the server config keeps only empty placeholders");
            // The old names still answer, from the new file.
            h.m_246336_("s3cret-db".equals(RegionGuardConfig.STORAGE_PASSWORD.get())
                            && RegionGuardConfig.STORAGE_HOST == NetworkConfig.DB_HOST,
                    "the old names answer from the new file");

            // Second start: nothing moves again, and what moved stays.
            String second = NetworkConfig.moveFromServerConfig();
            // An empty return shows that a repeated run moves nothing, so the move happens only
            // once.
            h.m_246336_(second.isEmpty(), "a second start moves and logs nothing: " + second);
            h.m_246336_("s3cret-db".equals(NetworkConfig.DB_PASSWORD.get()),
                    "and keeps the moved values");
            // The server id still comes from the server config.
            h.m_246336_(RegionGuardConfig.STORAGE_SERVER_ID.get().equals(RegionGuardApi.get().serverId()),
                    "serverId still answers from the server config");
        } finally {
            // Puts the remembered network values back.
            NetworkConfig.DB_HOST.set(host);
            NetworkConfig.DB_PORT.set(port);
            NetworkConfig.DB_PASSWORD.set(password);
            NetworkConfig.REDIS_PASSWORD.set(redisPassword);
            // The placeholder entries go back to their defaults, and the passwords to empty.
            RegionGuardConfig.MOVED_STORAGE_HOST.set(RegionGuardConfig.MOVED_STORAGE_HOST.getDefault());
            RegionGuardConfig.MOVED_STORAGE_PORT.set(RegionGuardConfig.MOVED_STORAGE_PORT.getDefault());
            RegionGuardConfig.MOVED_STORAGE_PASSWORD.set("");
            RegionGuardConfig.MOVED_REDIS_PASSWORD.set("");
            // Both specs are saved so the restored values reach their files as well as memory.
            NetworkConfig.SPEC.save();
            RegionGuardConfig.SPEC.save();
        }
        h.m_177412_();
    }
}
