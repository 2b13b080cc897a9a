package com.tortavik.bsp_region_guard.storage;

import static com.tortavik.bsp_region_guard.RegionGuardConfig.*;

import com.tortavik.bsp_region_guard.NetworkConfig;
import com.tortavik.bsp_region_guard.StartedGame;
import com.tortavik.bsp_region_guard.api.event.RemoteMessageEvent;

import java.sql.DriverManager;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.AfterEach;

import standin.Start;

/** A started game restarted with shared storage on, against the machine's MariaDB (and Redis), in tables of its own. */
public abstract class StorageGame extends StartedGame {
    /** Every RemoteMessageEvent posted, as "source kind region payload". */
    protected static final List<String> heard = new CopyOnWriteArrayList<>();
    static {
        MinecraftForge.EVENT_BUS.addListener((RemoteMessageEvent e) ->
                heard.add(e.source() + " " + e.kind() + " " + e.regionId() + " " + e.payload()));
    }
    protected static final String DIM = "minecraft:overworld";
    protected final String prefix = "t" + UUID.randomUUID().toString().substring(0, 8) + "_";
    /** The tables as another server sees them. */
    protected final JdbcBackend db = new JdbcBackend("127.0.0.1", 3306, "test", "root", "", prefix);

    public interface Check { boolean ok() throws Exception; }

    /** The mod's settings pointed at the database (on the given port) and Redis, this server being "here". */
    protected void configure(int port, boolean redis) {
        NetworkConfig.DB_HOST.set("127.0.0.1");
        NetworkConfig.DB_PORT.set(port);
        NetworkConfig.DB_DATABASE.set("test");
        NetworkConfig.DB_USER.set("root");
        NetworkConfig.DB_TABLE_PREFIX.set(prefix);
        NetworkConfig.REDIS_HOST.set("127.0.0.1");
        STORAGE_MODE.set("mysql");
        STORAGE_SERVER_ID.set("here");
        STORAGE_POLL_SECONDS.set(1);
        REDIS_ENABLED.set(redis);
        REDIS_CHANNEL.set(prefix);
    }

    /** Saves the server config and starts the server again from it. */
    protected void restart() {
        SPEC.save();
        game.stop();
        heard.clear();
        game = new Start(run, "Tester", true);
        player = game.player;
    }

    protected void restart(int port, boolean redis) {
        configure(port, redis);
        restart();
    }

    /** Ticks the game until the check holds (the mirror works on its own thread). */
    protected void until(Check check) throws Exception {
        for (int i = 0; i < 400; i++) {
            try {
                if (check.ok()) return;
            } catch (Exception notYet) { // e.g. the tables not made yet
            }
            game.tick();
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    protected MirrorBackend.RegionRow row(String server, String id) throws Exception {
        return db.fetchRegions(server, DIM).stream().filter(r -> r.id().equals(id)).findFirst().orElse(null);
    }

    /** A message as another server writes it. */
    protected static MirrorBackend.Message message(String kind, String region, String payload) {
        return new MirrorBackend.Message(0, UUID.randomUUID().toString(), 1, "there", kind, DIM, region, payload);
    }

    @AfterEach
    void dropTables() throws Exception {
        RegionMirror.stop();
        db.close();
        try (var c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "")) {
            c.createStatement().executeUpdate("DROP TABLE IF EXISTS " + prefix + "regions, " + prefix + "messages");
        }
    }
}
