/*
 * Defines a separate COMMON config file for the database and Redis connection settings and moves
 * any such values still set in the old server config slots into it. The static block builds the
 * spec with a database section and a redis section. At server start, moveFromServerConfig runs one
 * Move per setting: a customised old value is copied only where this file still holds its default,
 * the old slot is reset, and then both files are saved and a warning is logged.
 */
package com.tortavik.bsp_region_guard;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Region Guard's shared storage connection, in a file of its own.
 *
 * <p>Server configs are sent to every player at login; this file is not, so
 * the database and Redis logins live here.
 */
public final class NetworkConfig {

    /** The file's name in the config folder. */
    public static final String FILE = "bsp_region_guard-network.toml";

    /**
     * Assigned once in the static block, after every value below has been defined on the builder.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.ConfigValue<String> DB_HOST;
    public static final ForgeConfigSpec.IntValue DB_PORT;
    public static final ForgeConfigSpec.ConfigValue<String> DB_DATABASE;
    public static final ForgeConfigSpec.ConfigValue<String> DB_USER;
    public static final ForgeConfigSpec.ConfigValue<String> DB_PASSWORD;
    public static final ForgeConfigSpec.ConfigValue<String> DB_TABLE_PREFIX;

    public static final ForgeConfigSpec.IntValue REDIS_PORT;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_HOST;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_USERNAME;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_PASSWORD;

    static {
        // push and pop group the keys into [database] and [redis] tables, so the full paths are
        // database.host, redis.port and so on.
        var b = new ForgeConfigSpec.Builder();

        b.comment(
                "Region Guard's shared storage connection. Kept apart from bsp_region_guard-server.toml because Forge sends",
                "server configs to every player at login; this file is never sent. Never ship it in a client pack.",
                "Whether storage is used at all (storage.mode), this server's id and the Redis switch stay in the server config.")
         .push("database");
        DB_HOST = b.define("host", "localhost");
        // Forge corrects a port outside 1 to 65535 when it loads the file, so the mirror always
        // sees a value in that range.
        DB_PORT = b.defineInRange("port", 3306, 1, 65535);
        DB_DATABASE = b.define("database", "bsp");
        DB_USER = b.define("user", "bsp");
        DB_PASSWORD = b.comment("Plain text; keep this file private.").define("password", "");
        DB_TABLE_PREFIX = b.define("tablePrefix", "bsp_rg_");
        b.pop();

        b.comment("Redis, when storage.redis.enabled is on in the server config. Plain connection: keep Redis on the local network.")
         .push("redis");
        REDIS_HOST = b.define("host", "localhost");
        REDIS_PORT = b.defineInRange("port", 6379, 1, 65535);
        // Redis has no username by default, so this key is only filled in when ACL users are in
        // use.
        REDIS_USERNAME = b.comment("Leave empty unless Redis uses ACL users; the password alone is the usual requirepass.")
                .define("username", "");
        REDIS_PASSWORD = b.comment("Plain text; keep this file private.").define("password", "");
        b.pop();

        // build() has to come after the last pop so both sections belong to the spec.
        SPEC = b.build();
    }

    private NetworkConfig() {}

    /** One relocated setting: from its old slot in the server config to this file. */
    private record Move<T>(String key, ForgeConfigSpec.ConfigValue<T> from, ForgeConfigSpec.ConfigValue<T> to) {
        /** Carries a customized value and resets the old slot; true if the old slot held one. */
        boolean run() {
            // Example: the old port slot holds 3307 and its default is 3306, while this file still
            // holds 3306. Then 3307 is copied here, the old slot goes back to 3306, and the method
            // returns true.
            T old = from.get();
            // A default in the old slot means nothing was customised there, so neither file is
            // touched.
            if (Objects.equals(old, from.getDefault())) return false;
            // A value already set in this file is never overwritten.
            if (Objects.equals(to.get(), to.getDefault())) to.set(old);
            // The old slot is reset even when this file already held its own value, so the setting
            // always leaves the server config.
            from.set(from.getDefault());
            return true;
        }
    }

    /**
     * Moves storage settings still left in the server config into this file,
     * saves both files and logs a warning.
     *
     * @return a one-line description of what moved, empty when nothing did or
     *   the configs are not loaded.
     */
    public static String moveFromServerConfig() {
        // The generic Move<> ties each old slot to a target of the same type, so a port can only
        // move into an IntValue.
        var moves = List.of(
                new Move<>("storage.host", RegionGuardConfig.MOVED_STORAGE_HOST, DB_HOST),
                new Move<>("storage.port", RegionGuardConfig.MOVED_STORAGE_PORT, DB_PORT),
                new Move<>("storage.database", RegionGuardConfig.MOVED_STORAGE_DATABASE, DB_DATABASE),
                new Move<>("storage.user", RegionGuardConfig.MOVED_STORAGE_USER, DB_USER),
                new Move<>("storage.password", RegionGuardConfig.MOVED_STORAGE_PASSWORD, DB_PASSWORD),
                new Move<>("storage.tablePrefix", RegionGuardConfig.MOVED_STORAGE_TABLE_PREFIX, DB_TABLE_PREFIX),
                new Move<>("storage.redis.host", RegionGuardConfig.MOVED_REDIS_HOST, REDIS_HOST),
                new Move<>("storage.redis.port", RegionGuardConfig.MOVED_REDIS_PORT, REDIS_PORT),
                new Move<>("storage.redis.username", RegionGuardConfig.MOVED_REDIS_USERNAME, REDIS_USERNAME),
                new Move<>("storage.redis.password", RegionGuardConfig.MOVED_REDIS_PASSWORD, REDIS_PASSWORD));

        List<String> moved = new ArrayList<>();
        try {
            // get() throws IllegalStateException while a config is not loaded yet; in that case
            // the method returns early and saves nothing.
            for (Move<?> m : moves) if (m.run()) moved.add(m.key());
        } catch (IllegalStateException e) {
            // A config that is not loaded yet can't be read; nothing to move.
            return "";
        }
        // When nothing moved, neither file is saved and no warning is logged.
        if (moved.isEmpty()) return "";

        // Saving the server config writes the reset slots back to disk, and saving this file keeps
        // the moved values.
        RegionGuardConfig.SPEC.save();
        SPEC.save();
        String line = "Region Guard moved " + String.join(", ", moved)
                + " from serverconfig/bsp_region_guard-server.toml"
                + " to config/" + NetworkConfig.FILE + ": server configs are sent to every player at login, this one is not."
                + " Change those passwords if players may have joined since they were set.";
        BSPRegionGuard.LOGGER.warn(line);
        // The same line is returned so a caller can show it; the call at server start ignores it.
        return line;
    }

}
