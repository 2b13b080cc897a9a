/*
 * Declares every Region Guard setting once, in a static initializer that feeds one
 * ForgeConfigSpec.Builder and ends by building SPEC, and exposes each setting as a public static
 * handle that callers read with get() or getOr. Push and pop calls nest the keys into TOML tables:
 * general, totem, claims, storage with redis inside it, border, mines and mixins. The MySQL and
 * Redis connection handles are not built here but taken from NetworkConfig, so the first access to
 * this class also initialises NetworkConfig. The MOVED_* handles keep the old connection keys
 * readable in this file.
 */
package com.tortavik.bsp_region_guard;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Region Guard's configuration. The storage and Redis connection settings live in
 * the network file ({@link NetworkConfig}, {@code config/bsp_region_guard-network.toml}).
 */
public final class RegionGuardConfig {

    /**
     * Assigned only at the very end of the static block, after every push has been popped; until
     * Forge loads a file against this spec, reading a handle throws, which getOr absorbs.
     */
    public static final ForgeConfigSpec SPEC;

    // ----- General ------------------------------------------------------------
    public static final ForgeConfigSpec.BooleanValue DEBUG_LOGGING;

    // ----- Shatter Totems exemption --------------------------------------------
    public static final ForgeConfigSpec.IntValue TOTEM_EXEMPT_RADIUS;
    /**
     * Both exemption switches apply only inside TOTEM_EXEMPT_RADIUS of a placed totem.
     */
    public static final ForgeConfigSpec.BooleanValue TOTEM_EXEMPT_BUILD;
    public static final ForgeConfigSpec.BooleanValue TOTEM_EXEMPT_PVP;

    // ----- Claims ---------------------------------------------------------------
    public static final ForgeConfigSpec.BooleanValue CLAIMS_IN_PVP_WORLDS;
    /**
     * Each element must be a String; an empty list passes validation because it is defined with
     * defineListAllowEmpty.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> PVP_WORLDS;
    public static final ForgeConfigSpec.IntValue CLAIM_MIN_SIZE;
    public static final ForgeConfigSpec.IntValue CLAIM_MAX_SIZE;
    /**
     * Zero is inside the allowed range, so by this bound alone a player can be held to no claims
     * per world.
     */
    public static final ForgeConfigSpec.IntValue CLAIM_MAX_PER_PLAYER;
    /**
     * An integer percent bounded to 0..100.
     */
    public static final ForgeConfigSpec.IntValue CLAIM_REFUND_PERCENT;
    /**
     * The element check only requires a String containing a colon, so "vip:5" passes, "vip" fails,
     * and a non-numeric count such as "vip:x" still passes here.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> CLAIM_LIMITS_BY_RANK;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> CLAIM_PLAYER_FLAGS;
    /**
     * The validator compares with equals, so only the exact lowercase strings "pieces" and "coins"
     * pass; "Coins" fails.
     */
    public static final ForgeConfigSpec.ConfigValue<String> CLAIM_CURRENCY;
    /**
     * Defined without a validator, so any string is accepted for the tier at this level.
     */
    public static final ForgeConfigSpec.ConfigValue<String> CLAIM_COIN_TIER;

    // ----- Storage (shared, multi-server) ----------------------------------------
    // The connection itself lives in NetworkConfig; the STORAGE_* connection
    // fields below alias its values.
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_MODE;
    /**
     * Defined under the storage table and, unlike the connection fields, stored in this file.
     */
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_SERVER_ID;
    public static final ForgeConfigSpec.IntValue STORAGE_POLL_SECONDS;
    /**
     * Declared without a builder call; the static block assigns it the NetworkConfig handle, so it
     * adds no key to SPEC.
     */
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_HOST;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_DATABASE;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_USER;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_PASSWORD;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_TABLE_PREFIX;
    public static final ForgeConfigSpec.IntValue STORAGE_PORT;

    // Storage/Redis values moved to NetworkConfig. Defined here only so a value
    // already set in this file can be moved there.
    public static final ForgeConfigSpec.ConfigValue<String> MOVED_STORAGE_HOST;
    public static final ForgeConfigSpec.ConfigValue<String> MOVED_STORAGE_DATABASE;
    public static final ForgeConfigSpec.ConfigValue<String> MOVED_STORAGE_USER;
    public static final ForgeConfigSpec.ConfigValue<String> MOVED_STORAGE_PASSWORD;
    public static final ForgeConfigSpec.ConfigValue<String> MOVED_STORAGE_TABLE_PREFIX;
    public static final ForgeConfigSpec.ConfigValue<String> MOVED_REDIS_HOST;
    public static final ForgeConfigSpec.ConfigValue<String> MOVED_REDIS_USERNAME;
    public static final ForgeConfigSpec.ConfigValue<String> MOVED_REDIS_PASSWORD;
    public static final ForgeConfigSpec.IntValue MOVED_STORAGE_PORT;
    public static final ForgeConfigSpec.IntValue MOVED_REDIS_PORT;
    /**
     * Lives in the storage table alongside serverId and pollSeconds.
     */
    public static final ForgeConfigSpec.BooleanValue STORAGE_SYNC_MINE_RESETS;

    /**
     * Stored in the nested storage.redis table of this file, while the Redis connection itself
     * comes from NetworkConfig.
     */
    public static final ForgeConfigSpec.BooleanValue REDIS_ENABLED;

    // ----- World border ---------------------------------------------------------------
    public static final ForgeConfigSpec.IntValue BORDER_WARN_DISTANCE;
    public static final ForgeConfigSpec.BooleanValue BORDER_VANILLA_WALL;

    // ----- Redis (instant cross-server messages; MySQL stays as safety net) ------------
    // The connection itself lives in NetworkConfig; the REDIS_* connection
    // fields below alias its values.
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_HOST;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_USERNAME;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_PASSWORD;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_CHANNEL;
    public static final ForgeConfigSpec.IntValue REDIS_PORT;
    /**
     * Bounded to 5..600 seconds by the spec.
     */
    public static final ForgeConfigSpec.IntValue REDIS_SAFETY_POLL_SECONDS;
    // ----- Mines --------------------------------------------------------------------------
    public static final ForgeConfigSpec.IntValue MINE_BLOCKS_PER_TICK;
    /**
     * Each element must be an Integer greater than zero; the default holds two entries, 60 and 10.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends Integer>> MINE_WARN_SECONDS;

    // ----- Mixins: patched flags ------------------------------------------------------------
    // One switch per mixins group, for conflicts with other mods. Each group lists
    // the flags it backs.
    public static final ForgeConfigSpec.BooleanValue MIXIN_FIRE;
    public static final ForgeConfigSpec.BooleanValue MIXIN_FLUIDS;
    public static final ForgeConfigSpec.BooleanValue MIXIN_WEATHER;
    public static final ForgeConfigSpec.BooleanValue MIXIN_GROWTH;
    public static final ForgeConfigSpec.BooleanValue MIXIN_DISPENSERS;
    public static final ForgeConfigSpec.BooleanValue MIXIN_FALLING_BLOCKS;
    public static final ForgeConfigSpec.BooleanValue MIXIN_EGGS;
    public static final ForgeConfigSpec.BooleanValue MIXIN_HUNGER;
    public static final ForgeConfigSpec.BooleanValue MIXIN_CONTAINERS;
    public static final ForgeConfigSpec.BooleanValue MIXIN_PLAYER_BREAKS;

    static {
        // Every push on this builder must be matched by a pop before build, and the nesting sets
        // each key's path, so the Redis switch ends up at storage.redis.enabled.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // A comment set right before push is attached to the table being opened rather than to a
        // key.
        b.comment("General settings").push("general");
        DEBUG_LOGGING = b.comment("Log every protection decision. Noisy; for testing only.")
                .define("debugLogging", false);
        b.pop();

        // Passing several strings makes one comment of several lines in the written TOML.
        b.comment("Shatter Totems (BSP Core). A region must never make a totem impossible to steal: near another player's placed totem,",
                "protection does not stop a raider.")
                .push("totem");
        // The lower bound of -1 is the sentinel itself, so -1 is a legal stored value next to real
        // radii from 0 to 64.
        TOTEM_EXEMPT_RADIUS = b.comment("Blocks around a placed totem where regions do not stop raiders. -1 uses BSP Core's steal radius.")
                .defineInRange("exemptRadius", -1, -1, 64);
        TOTEM_EXEMPT_BUILD = b.comment("Also let raiders break and place blocks near the totem (otherwise only entry, interaction and PvP are exempt).")
                .define("exemptBuild", true);
        TOTEM_EXEMPT_PVP = b.comment("Never let a region switch PvP off near a placed totem.")
                .define("exemptPvp", true);
        b.pop();

        b.comment("Land claims.").push("claims");
        CLAIMS_IN_PVP_WORLDS = b.comment("Allow claims in PvP worlds (where totems can be placed). The owner's rule is no.")
                .define("allowInPvpWorlds", false);
        // The validator uses instanceof, so a number written into the list fails the element
        // check.
        PVP_WORLDS = b.comment("Which worlds count as PvP worlds, e.g. [\"minecraft:overworld\"]. Empty uses BSP Core's allowed totem dimensions.")
                .defineListAllowEmpty("pvpWorlds", List.of(), o -> o instanceof String);
        // Min and max sizes share the same 1..512 range and default to 5 and 64.
        CLAIM_MIN_SIZE = b.comment("Smallest side of a plot a player outlines in an open area, in blocks.")
                .defineInRange("minPlotSize", 5, 1, 512);
        CLAIM_MAX_SIZE = b.comment("Largest side of a plot a player outlines in an open area, in blocks.")
                .defineInRange("maxPlotSize", 64, 1, 512);
        CLAIM_MAX_PER_PLAYER = b.comment("Claims a player may own per world, unless a rank below says more.")
                .defineInRange("maxPerPlayer", 3, 0, 1000);
        // The pattern variable s is bound only when the element is a String, so the contains check
        // never sees another type.
        CLAIM_LIMITS_BY_RANK = b.comment("Claims per world by LuckPerms group, as \"group:count\". The highest matching count wins.")
                .defineListAllowEmpty("limitsByRank",
                        List.of("vip:5", "mvp:8"),
                        o -> o instanceof String s && s.contains(":"));
        CLAIM_REFUND_PERCENT = b.comment("Share of the price paid back when a claim is abandoned.")
                .defineInRange("abandonRefundPercent", 50, 0, 100);
        // The three strings give a three-line comment; the validator follows the default "pieces".
        CLAIM_CURRENCY = b.comment("What plots are paid in: pieces (Shatter Pieces from the BSP Core bank) or coins (Shatter Coins from the",
                "player's inventory, any tiers adding up to the price, change given back). With coins, a plot's price and an open",
                "area's cost per block are numbers of coins of the plot's tier. Switching reads the same numbers in the new currency.")
                .define("currency", "pieces",
                        o -> o instanceof String s && (s.equals("pieces") || s.equals("coins")));
        CLAIM_COIN_TIER = b.comment("With currency = coins: the coin tier for plots and open areas that do not set their own",
                "(copper, gold, diamond, netherite or illyrium).")
                .define("coinTier", "copper");
        // The default list has eleven flag names, and any String element is accepted.
        CLAIM_PLAYER_FLAGS = b.comment("Flags a claim's owner may set on their own claim.")
                .defineListAllowEmpty("playerFlags", List.of(
                        "entry", "chest-access", "use", "interact", "ride", "sleep",
                        "greeting", "farewell", "entry-deny-message", "mob-spawning", "pvp"
                ), o -> o instanceof String);
        // Closes the claims table so the storage keys that follow are not nested inside it.
        b.pop();

        // The storage table stays open until the second pop after the Redis block, because the
        // redis table is pushed inside it.
        b.comment("Shared storage for several servers (optional). Regions are mirrored to MySQL under this server's id and",
                "messages (mine resets, triggers) travel through a table polled every few seconds. No driver is bundled:",
                "BSP Core's full jar provides one on Forge servers; Mohist ships its own.")
                .push("storage");
        // No validator is given, so any string is accepted here, not only none or mysql.
        STORAGE_MODE = b.comment("none or mysql. The connection (host, user, password ...) is in config/bsp_region_guard-network.toml.")
                .define("mode", "none");
        // The connection moved to NetworkConfig. These are defined here only so a
        // host/user/password already set in this file can be moved there.
        String movedToNet = "Moved to config/bsp_region_guard-network.toml (that file is not sent to players). Left here empty; an old value is moved there at the next start.";
        // The old key names host, port, database, user, password and tablePrefix are kept, so
        // entries already present under storage still bind to these handles instead of being
        // unknown keys.
        MOVED_STORAGE_HOST = b.comment(movedToNet).define("host", "localhost");
        MOVED_STORAGE_PORT = b.comment(movedToNet).defineInRange("port", 3306, 1, 65535);
        MOVED_STORAGE_DATABASE = b.comment(movedToNet).define("database", "bsp");
        MOVED_STORAGE_USER = b.comment(movedToNet).define("user", "bsp");
        MOVED_STORAGE_PASSWORD = b.comment(movedToNet).define("password", "");
        MOVED_STORAGE_TABLE_PREFIX = b.comment(movedToNet).define("tablePrefix", "bsp_rg_");
        // Aliases of the connection values in NetworkConfig.
        STORAGE_HOST = NetworkConfig.DB_HOST;
        // These assignments call no builder method, so they add no keys to SPEC; reading them
        // reads NetworkConfig's spec, and touching NetworkConfig here runs its static
        // initialisation.
        STORAGE_PORT = NetworkConfig.DB_PORT;
        STORAGE_DATABASE = NetworkConfig.DB_DATABASE;
        STORAGE_USER = NetworkConfig.DB_USER;
        STORAGE_PASSWORD = NetworkConfig.DB_PASSWORD;
        STORAGE_TABLE_PREFIX = NetworkConfig.DB_TABLE_PREFIX;
        // Defaults to "server-1"; the builder comment asks for one unique value per server.
        STORAGE_SERVER_ID = b.comment("This server's name in the shared tables. Unique per server.")
                .define("serverId", "server-1");
        // Bounded to 1..300 seconds, default 5.
        STORAGE_POLL_SECONDS = b.comment("How often messages from other servers are fetched.")
                .defineInRange("pollSeconds", 5, 1, 300);
        STORAGE_SYNC_MINE_RESETS = b.comment("When another server resets a mine, reset the mine with the same id in the same world here too.")
                .define("syncMineResets", true);

        // Redis: a channel every server listens to for instant cross-server pushes.
        // MySQL stays as the safety net: every message is written there too, and
        // read only as an infrequent safety poll.
        b.comment("Redis carries messages between servers within milliseconds (needs mode = mysql). Every message is also",
                "written to the MySQL table, which is then read only every safetyPollSeconds to catch anything Redis missed.",
                "Region Guard has its own small Redis client; nothing is bundled. Plain connection: keep Redis on the local network.")
                .push("redis");
        // Pushed inside storage, so this key is storage.redis.enabled and does not clash with
        // anything in storage itself.
        REDIS_ENABLED = b.comment("The Redis connection is in config/bsp_region_guard-network.toml.")
                .define("enabled", false);
        // moved to NetworkConfig; see MOVED_STORAGE_* above
        MOVED_REDIS_HOST = b.comment(movedToNet).define("host", "localhost");
        // storage.host and storage.redis.host are separate keys because they sit in different
        // tables, which lets both MOVED host handles use the key name host.
        MOVED_REDIS_PORT = b.comment(movedToNet).defineInRange("port", 6379, 1, 65535);
        MOVED_REDIS_USERNAME = b.comment(movedToNet).define("username", "");
        MOVED_REDIS_PASSWORD = b.comment(movedToNet).define("password", "");
        // Same aliasing as the STORAGE_* connection handles: no key is added here and the values
        // come from NetworkConfig.
        REDIS_HOST = NetworkConfig.REDIS_HOST;
        REDIS_PORT = NetworkConfig.REDIS_PORT;
        REDIS_USERNAME = NetworkConfig.REDIS_USERNAME;
        REDIS_PASSWORD = NetworkConfig.REDIS_PASSWORD;
        // Only the channel name is stored; the prefix the builder comment mentions is not applied
        // in this class.
        REDIS_CHANNEL = b.comment("Servers that share messages use the same channel. Region Guard adds the prefix bsp_rg: to it.")
                .define("channel", "messages");
        // Defaults to 30 seconds, inside its 5..600 range.
        REDIS_SAFETY_POLL_SECONDS = b.comment("How often the MySQL message table is still read while Redis is connected.")
                .defineInRange("safetyPollSeconds", 30, 5, 600);
        // Closes redis only; storage is still open.
        b.pop();

        // Closes storage; without it the border, mines and mixins tables would be nested under
        // storage and their key paths would change.
        b.pop();

        b.comment("The world border: set per world with /rg border; it belongs to the world's global region.").push("border");
        // 0 is allowed, so the warning distance can be set to zero blocks.
        BORDER_WARN_DISTANCE = b.comment("Players are warned this many blocks before the edge.")
                .defineInRange("warnDistance", 10, 0, 1000);
        // Two strings joined into a two-line comment; the default is true.
        BORDER_VANILLA_WALL = b.comment("Also set Minecraft's own border in the Overworld so the wall shows (the other worlds' Minecraft border is then",
                        "lifted, since Minecraft would copy the Overworld's size into them). Off: Region Guard leaves Minecraft's border alone.")
                .define("vanillaWall", true);
        b.pop();

        b.comment("Automated mines.").push("mines");
        // At Minecraft's usual 20 ticks per second, the default 20000 writes up to 400000 blocks a
        // second during a refill; the bounds are 100 and 1000000.
        MINE_BLOCKS_PER_TICK = b.comment("Blocks written per tick while a mine refills. Lower it if resets cause lag.")
                .defineInRange("blocksPerTick", 20000, 100, 1000000);
        // The default list is built with List.of(60, 10), whose elements are Integer and so pass
        // the instanceof check.
        MINE_WARN_SECONDS = b.comment("Seconds before a reset at which players near the mine are warned.")
                .defineListAllowEmpty("warnSeconds", List.of(60, 10), o -> o instanceof Integer i && i > 0);
        b.pop();

        // Each switch below is a plain boolean defaulting to true; its builder comment lists the
        // flags that group backs.
        b.comment("The flags that need patches into Minecraft's own code (mixins), in groups.",
                        "Turn a group off if another mod conflicts with it; its flags then do nothing.")
                .push("mixins");
        MIXIN_FIRE = b.comment("fire-spread, fire-burn, lava-fire").define("fire", true);
        MIXIN_FLUIDS = b.comment("water-flow, lava-flow").define("fluids", true);
        MIXIN_WEATHER = b.comment("snow-fall, snow-melt, ice-form, ice-melt, frosted-ice-form, frosted-ice-melt")
                .define("weather", true);
        // The two string literals are joined with + into one line of comment, unlike the
        // multi-argument comments above.
        MIXIN_GROWTH = b.comment("grass-growth, mycelium-spread, vine-growth, mushroom-growth, sculk-growth,"
                        + " leaf-decay, rock-growth, soil-dry, coral-fade, copper-fade").define("growth", true);
        MIXIN_DISPENSERS = b.comment("dispenser-use").define("dispensers", true);
        MIXIN_FALLING_BLOCKS = b.comment("falling-blocks").define("fallingBlocks", true);
        MIXIN_EGGS = b.comment("block-trampling for turtle eggs").define("eggs", true);
        MIXIN_HUNGER = b.comment("natural-hunger-drain, natural-health-regen").define("hunger", true);
        // Concatenated into a single comment line, as is the next switch's comment.
        MIXIN_CONTAINERS = b.comment("deny-carry: inside the region, banned items cannot be taken out of"
                + " any container, the ender chest included").define("containers", true);
        MIXIN_PLAYER_BREAKS = b.comment("block-break and the world border for blocks other mods break for a"
                + " player without Forge's break event (Just Hammers' extra blocks)")
                .define("playerBreaks", true);
        // Last pop; all tables are closed before the spec is built.
        b.pop();

        // Builds the spec from every key defined above; the handles were returned by define calls
        // on this same builder.
        SPEC = b.build();
    }

    /**
     * Private, so the class is never instantiated and serves only its static members.
     */
    private RegionGuardConfig() {}

    /** A config value that falls back when the config has not been loaded yet. */
    public static <T> T getOr(ForgeConfigSpec.ConfigValue<T> value, T fallback) {
        // Returns the handle's current value when it can be read, and otherwise the caller's
        // fallback, e.g. getOr(DEBUG_LOGGING, false) yields false before load.
        try {
            return value.get();
        } catch (IllegalStateException | NullPointerException e) {
            // Only IllegalStateException and NullPointerException are caught; any other exception
            // from get() still reaches the caller, and a null fallback is returned as null.
            return fallback;
        }
    }
}
