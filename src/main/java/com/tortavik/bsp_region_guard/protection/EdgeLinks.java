/*
 * Keeps cross-server links between world border edges and carries players across them. Each world
 * stores its own links as side-to-place strings under KEY in its global region's type data.
 * refresh() rebuilds the static NETWORK map from other servers' published global regions, and
 * effective() merges the two views so a link recorded by one world serves both. A crossing runs in
 * order: atEdge() stores a token-numbered Prompt and sends it, and answer() checks token, age and
 * position, publishes an arrival and fires an EDGE trigger. On the target server,
 * onRemoteMessage() stores the Arrival that tickArrival() later spends. NETWORK, PROMPTS, ARRIVALS
 * and the refresh tick are static and reset together by clearAll().
 */
package com.tortavik.bsp_region_guard.protection;

import com.tortavik.bsp_region_guard.BSPRegionGuard;
import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.api.Border;
import com.tortavik.bsp_region_guard.api.EdgeTarget;
import com.tortavik.bsp_region_guard.api.EdgeWorld;
import com.tortavik.bsp_region_guard.api.event.RegionTriggerEvent;
import com.tortavik.bsp_region_guard.api.event.RemoteMessageEvent;
import com.tortavik.bsp_region_guard.compat.BspTeleport;
import com.tortavik.bsp_region_guard.network.EdgePromptPacket;
import com.tortavik.bsp_region_guard.network.RegionNetwork;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.storage.MirrorBackend;
import com.tortavik.bsp_region_guard.storage.RegionMirror;
import com.tortavik.bsp_region_guard.trigger.Trigger;
import com.tortavik.bsp_region_guard.trigger.Triggers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Links between the border edges of worlds on different servers. Each
 * world's global region records, per side, the server, dimension and side
 * that edge leads to; the links of other servers' worlds are read from the
 * shared storage. A player walking up to a linked edge is asked whether to
 * travel, and on yes is sent across by a trigger and set down inset from
 * the matching edge on the other side.
 *
 * <p>Identity is the shared {@code storage.serverId}; without shared
 * storage, links are disabled.
 */
public final class EdgeLinks {
    /** The key in the global region's type data holding the edge links. */
    public static final String KEY = "edgeLinks";
    /** Pub/sub kinds in the {@link RegionMirror} vocabulary,
     *  dispatched to {@link #onRemoteMessage}. */
    public static final String KIND_CHANGED = "edge-links";
    /**
     * The payload is a serialized Place naming the edge the receiving server should drop.
     */
    public static final String KIND_UNLINK = "edge-unlink";
    /**
     * The payload is uuid;server;dimension;x;z, as built in answer().
     */
    public static final String KIND_ARRIVAL = "edge-arrival";
    /** How far in from the border an arriving player is set. */
    public static final int ARRIVAL_INSET = 16;
    /** How close to the edge counts as reaching it. */
    public static final double REACH = 1.0;
    /** Prompt lifetime: an answer later than this is refused. */
    private static final long PROMPT_MS = 60_000;
    /** Arrival reservations: the announced landing waits this long for its
     *  player before it lapses. */
    private static final long ARRIVAL_MS = 60_000;
    /** The network registry is re-read at this interval, in ticks. */
    private static final long REFRESH_TICKS = 6_000;

    private EdgeLinks() {}

    /** A side of a world border. North is toward decreasing z. */
    public enum Side {
        /**
         * opposite() relies on this clockwise order, so adding 2 wraps to the side across.
         */
        NORTH, EAST, SOUTH, WEST;
        public String key() { return name().toLowerCase(Locale.ROOT); }

        /** Parses a side by its full name or its first letter. */
        @Nullable
        public static Side parse(String text) {
            for (Side s : values()) {
                // Matches the full name or its first letter, case-insensitively, after trimming:
                // "w" and " West " both give WEST.
                if (s.key().equalsIgnoreCase(text.trim())
                        || s.key().substring(0, 1).equalsIgnoreCase(text.trim())) return s;
            }
            return null;
        }

        /** The side across from this one. */
        public Side opposite() {
            // EAST (1) gives 3, which is WEST; SOUTH (2) gives 0, which is NORTH.
            return values()[(ordinal() + 2) % 4];
        }
    }

    /** One side of one world's border: where an edge leads. The side is
     *  the foreign world's — a link lands you on that edge. */
    public record Place(String server, String dimension, Side side) {
        /**
         * Fields are joined with '|', the same separator Place.world() and the NETWORK keys use.
         */
        public String serialize() { return server + "|" + dimension + "|" + side.key(); }

        @Nullable
        public static Place parse(String text) {
            // Exactly three parts with a recognised side are required, otherwise the result is
            // null; "a|b|n" gives Place("a", "b", NORTH).
            String[] p = text.split("\\|");
            Side s = p.length == 3 ? Side.parse(p[2]) : null;
            return s == null ? null : new Place(p[0], p[1], s);
        }

        /** The world's key in the network registry. */
        String world() { return server + "|" + dimension; }
    }

    /** Whether a link changed, and what to say either way. */
    public record Outcome(boolean ok, String message) {}

    /** This server's id, or empty when links cannot be formed at all. */
    public static String thisServer() {
        // An empty id is how callers such as link() and edgeWorlds() tell that shared storage is
        // off.
        RegionMirror m = RegionMirror.active();
        return m == null ? "" : m.serverId();
    }

    // ===================== own registry (global region) =====================

    /** This world's own edge links, from its global region. */
    public static Map<Side, Place> own(ServerLevel level) {
        // A world without a global region reads as having no links. read() builds a fresh map,
        // which link() and unlink() modify and write back.
        return read(RegionStore.get(level).hasGlobal()
                ? RegionStore.get(level).global().typeData() : new CompoundTag());
    }

    static Map<Side, Place> read(CompoundTag typeData) {
        Map<Side, Place> out = new EnumMap<>(Side.class);
        CompoundTag t = typeData.m_128469_(KEY);
        for (Side s : Side.values()) {
            Place p = t.m_128441_(s.key()) ? Place.parse(t.m_128461_(s.key())) : null;
            // A side whose stored string does not parse is dropped, not reported.
            if (p != null) out.put(s, p);
        }
        return out;
    }

    /**
     * Rebuilds the whole KEY tag from the given map, so every side missing from the map is erased.
     * Callers therefore pass the full set of own links, not just the change.
     */
    private static void write(ServerLevel level, Map<Side, Place> links) {
        RegionStore store = RegionStore.get(level);
        Region global = store.global();
        CompoundTag t = new CompoundTag();
        links.forEach((s, p) -> t.m_128359_(s.key(), p.serialize()));
        if (t.m_128456_()) global.typeData().m_128473_(KEY);
        else global.typeData().m_128365_(KEY, t);
        store.touch(global);
    }

    // ===================== the whole network =====================

    /** Every edge out of {@code level}: the links it records itself, plus
     *  the links other worlds have pointed <em>at</em> it on sides it does
     *  not claim itself. */
    public static Map<Side, Place> effective(ServerLevel level) {
        // Starting from the world's own links means a local claim always beats one read from the
        // network.
        Map<Side, Place> out = new EnumMap<>(own(level));
        String me = thisServer();
        String dim = level.m_46472_().m_135782_().toString();
        // Links other worlds have laid onto this one. A side this world
        // already claims locally keeps the local link; the network only
        // fills in the sides that are otherwise open.
        for (World w : NETWORK.values()) {
            w.links().forEach((side, p) -> {
                // The foreign link is read backwards. If world B on server s2 leads its WEST edge
                // to this world's EAST, this world gets EAST leading to s2, B, WEST.
                if (p.server().equals(me) && p.dimension().equals(dim)
                        && !out.containsKey(p.side())) {
                    out.put(p.side(), new Place(w.server(), w.dimension(), side));
                }
            });
        }
        return out;
    }

    // ===================== create / remove =====================

    /** Whether {@code edge} is already claimed, from this server's
     *  point of view: by one of this world's links, or by any world's
     *  entry in the known network. Best-effort — a fresh server has an
     *  empty network view. */
    private static boolean taken(ServerLevel level, Place edge) {
        // An edge counts as claimed in three ways: this world already points at it, its own
        // world's record leads out of that side, or any known world points at it.
        if (own(level).containsValue(edge)) return true;
        var w = NETWORK.get(edge.world());
        if (w != null && w.links().containsKey(edge.side())) return true;
        for (var other : NETWORK.values()) {
            for (Place p : other.links().values()) {
                if (p.equals(edge)) return true;
            }
        }
        return false;
    }

    /** Point {@code side} of this world at {@code target}. Only this
     *  world records the link; the other world sees it through its network
     *  view, so the crossing works both ways. */
    public static Outcome link(ServerLevel level, Side side, Place target) {
        // Each refusal below returns before anything is written, so a failed link leaves the
        // stored links untouched.
        if (thisServer().isEmpty()) {
            return new Outcome(false,
                    "Edge links need the shared storage (storage.mode = mysql).");
        }
        if (WorldBorders.of(level) == null) {
            return new Outcome(false, "Set this world's border first: /rg border set <width>.");
        }
        if (target.server().equals(thisServer())) {
            return new Outcome(false, "Link to a world on another server.");
        }
        // The target must be present in the last refresh, and the world key is matched against
        // NETWORK as "server|dimension".
        var w = NETWORK.get(target.world());
        if (w == null) {
            return new Outcome(false, "No world " + target.dimension() + " on " + target.server()
                    + " is known. It needs shared storage on, and a moment after it starts.");
        }
        if (w.border() == null) {
            return new Outcome(false, target.server() + " has no border in " + target.dimension()
                    + "; set one there first.");
        }
        // Using effective() means a side claimed by a foreign link is refused too, not only one
        // claimed locally.
        Map<Side, Place> mine = effective(level);
        if (mine.containsKey(side)) {
            return new Outcome(false, "This world's " + side.key() + " edge already leads to "
                    + mine.get(side).server() + "; unlink it first.");
        }
        if (taken(level, target)) {
            return new Outcome(false, target.server() + "'s " + target.side().key()
                    + " edge is already linked.");
        }
        // Local registry wins: a side this world already claims is read
        // ahead of the mirrored one in effective().
        Map<Side, Place> own = own(level);
        own.put(side, target);
        write(level, own);
        // Announcing KIND_CHANGED makes other servers call refresh(), which is how the target
        // world comes to see the link.
        publish(KIND_CHANGED, level, "");
        return new Outcome(true, "The " + side.key() + " edge now leads to " + target.server()
                + " (" + target.dimension() + "), arriving at its " + target.side().key()
                + " edge. The link works both ways.");
    }

    /** Remove whatever leads out of {@code side} — this world's own link,
     *  or a foreign one that points at it. */
    public static Outcome unlink(ServerLevel level, Side side) {
        Map<Side, Place> own = own(level);
        // This world's own link is removed first. Only when there is none is a foreign link looked
        // for.
        if (own.remove(side) != null) {
            write(level, own);
            publish(KIND_CHANGED, level, "");
            return new Outcome(true, "The " + side.key() + " edge no longer leads anywhere.");
        }
        Place theirs = effective(level).get(side);
        if (theirs == null) {
            return new Outcome(false, "The " + side.key() + " edge is not linked.");
        }
        // The other world's link; ask it to undo its end.
        publish(KIND_UNLINK, level, theirs.serialize());
        // Drop it from the local view until the next refresh.
        var w = NETWORK.get(theirs.world());
        // World is a record, so a copy of its links without that side replaces the entry.
        // effective() stops showing the link until the next refresh rebuilds NETWORK from storage.
        if (w != null) {
            Map<Side, Place> links = new EnumMap<>(Side.class);
            links.putAll(w.links());
            links.remove(theirs.side());
            NETWORK.put(theirs.world(),
                    new World(w.server(), w.dimension(), w.border(), links));
        }
        return new Outcome(true, "The " + side.key() + " edge no longer leads to "
                + theirs.server() + ".");
    }

    /** Announce an edge change through the shared storage, if it is on. */
    private static void publish(String kind, ServerLevel level, String payload) {
        // Without a mirror nothing is sent and the change stays on this server. Messages are keyed
        // by the level's dimension id and the "__global__" region id.
        RegionMirror m = RegionMirror.active();
        if (m != null) {
            m.publish(kind, level.m_46472_().m_135782_().toString(),
                    "__global__", payload);
        }
    }

    // ===================== the registry (shared storage) =====================

    /** One world, as the rest of the network has published it: its own
     *  border and the edges it leads out of. */
    public record World(String server, String dimension,
                        @Nullable Border border, Map<Side, Place> links) {}

    /**
     * Keyed "server|dimension", the same format as Place.world(). After a refresh it holds only
     * other servers' worlds, though setNetwork() accepts any.
     */
    private static final Map<String, World> NETWORK = new HashMap<>();
    /**
     * Long.MIN_VALUE means no refresh yet, which makes onServerTick apply the first-read rule and
     * the server-name check.
     */
    private static long lastRefreshTick = Long.MIN_VALUE;

    /** The last registry read, sorted by server and dimension. */
    public static List<World> network() {
        List<World> out = new ArrayList<>(NETWORK.values());
        out.sort(Comparator.comparing(World::server)
                .thenComparing(World::dimension));
        return out;
    }

    /** Re-read the published world defaults of other servers and rebuild
     *  {@link #NETWORK}, then run {@code then}. */
    public static void refresh() { refresh(() -> {}); }

    public static void refresh(Runnable then) {
        RegionMirror m = RegionMirror.active();
        // Without a mirror the view empties at once and the follow-up still runs.
        if (m == null) {
            NETWORK.clear();
            then.run();
            return;
        }
        String me = m.serverId();
        // NETWORK is cleared only inside the callback, so the previous view stays in use until the
        // rows arrive; then runs after the rebuild.
        m.fetchGlobals(rows -> {
            NETWORK.clear();
            for (MirrorBackend.RegionRow row : rows) {
                if (row.server().equals(me)) continue; // own edges come from own()
                try {
                    Region global = RegionMirror.deserialize(row.data());
                    CompoundTag t = global.typeData();
                    int size = t.m_128451_("borderSize");
                    // A borderSize of zero or less gives no border, and link() refuses such a
                    // world as a target.
                    Border b = size > 0
                            ? new Border(t.m_128459_("borderX"),
                                    t.m_128459_("borderZ"), size)
                            : null;
                    NETWORK.put(row.server() + "|" + row.dimension(),
                            new World(row.server(), row.dimension(), b, read(t)));
                } catch (Exception e) {
                    // One world's row never poisons the network view.
                    BSPRegionGuard.LOGGER.debug("Skipping the world default of {} {}: {}",
                            row.server(), row.dimension(), e.toString());
                }
            }
            then.run();
        });
    }

    /** The sides of {@code w} nothing is linked to, as far as this world
     *  can see. */
    public static List<Side> freeSides(ServerLevel level, World w) {
        List<Side> out = new ArrayList<>();
        for (Side s : Side.values()) {
            // A side is free only if taken() finds no claim by any of its three routes.
            if (!taken(level, new Place(w.server(), w.dimension(), s))) out.add(s);
        }
        return out;
    }

    // ===================== refreshing =====================

    /** Keep the registry current: the first read 200 ticks after start,
     *  then every {@link #REFRESH_TICKS} ticks. The first time, the
     *  server name is checked too. */
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        long now = event.getServer().m_129921_();
        // The first read comes at tick 200 or later, and each later read comes REFRESH_TICKS after
        // the previous one, e.g. 200, then 6200, then 12200.
        if (lastRefreshTick == Long.MIN_VALUE ? now >= 200
                : now - lastRefreshTick >= REFRESH_TICKS) {
            // The name check runs once, just before the first refresh.
            if (lastRefreshTick == Long.MIN_VALUE) checkServerName();
            lastRefreshTick = now;
            refresh();
        }
    }

    /** Warn when this server's id differs from the name BSP Teleport
     *  gives it in the proxy: edge links and cross-server triggers send a
     *  player to the server named by {@code storage.serverId}. */
    private static void checkServerName() {
        String mine = thisServer();
        String proxy = BspTeleport.serverName();
        // No warning when either name is missing or the two agree.
        if (mine.isEmpty() || proxy == null || proxy.isEmpty() || proxy.equals(mine)) return;
        BSPRegionGuard.LOGGER.warn("storage.serverId is '{}' but BSP Teleport calls this "
                + "server '{}' in the proxy. Edge links and cross-server triggers send players "
                + "to the server named by storage.serverId; make the two the same on every server.",
                mine, proxy);
    }

    // ===================== remote messages =====================

    public static void onRemoteMessage(RemoteMessageEvent event) {
        switch (event.kind()) {
            case KIND_CHANGED -> refresh();
            case KIND_UNLINK -> {
                // Another server asks to drop a link that points at it.
                Place p = Place.parse(event.payload());
                // Requests that cannot be parsed, or that are addressed to another server, are
                // ignored.
                if (p == null || !p.server().equals(thisServer())) break;
                var server = ServerLifecycleHooks.getCurrentServer();
                if (server == null) break;
                for (ServerLevel level : server.m_129785_()) {
                    if (level.m_46472_().m_135782_().toString().equals(p.dimension())) {
                        Map<Side, Place> own = own(level);
                        Place there = own.get(p.side());
                        // Only act if the edge still leads to the server that asks.
                        if (there != null && there.server().equals(event.source())) {
                            own.remove(p.side());
                            write(level, own);
                            publish(KIND_CHANGED, level, "");
                        }
                    }
                }
            }
            case KIND_ARRIVAL -> {
                // A player is on his way: reserve the landing, if the
                // message is addressed to this server.
                String[] p = event.payload().split(";");
                if (p.length != 5 || !p[1].equals(thisServer())) break;
                try {
                    ARRIVALS.put(UUID.fromString(p[0]),
                            new Arrival(event.dimension(), Double.parseDouble(p[3]),
                                    Double.parseDouble(p[4]),
                                    System.currentTimeMillis() + ARRIVAL_MS));
                } catch (IllegalArgumentException ignored) {}
            }
            default -> {}
        }
    }

    // ===================== edge worlds (for the map) =====================

    /** Every world this server knows that has a border or links, with the
     *  edges out of it: its own worlds, plus those other servers have
     *  published. Empty without shared storage. */
    public static List<EdgeWorld> edgeWorlds(@Nullable MinecraftServer server) {
        String me = thisServer();
        if (me.isEmpty()) return List.of();
        List<World> worlds = new ArrayList<>();
        if (server != null) {
            // This server's worlds come from live state, not from NETWORK, so a border or link set
            // moments ago shows at once.
            for (ServerLevel level : server.m_129785_()) {
                worlds.add(new World(me, level.m_46472_().m_135782_().toString(),
                        WorldBorders.of(level), own(level)));
            }
        }
        for (World w : NETWORK.values()) {
            // Own-server entries in NETWORK are skipped so no world is listed twice.
            if (!w.server().equals(me)) worlds.add(w);
        }
        List<EdgeWorld> out = new ArrayList<>();
        for (World w : worlds) {
            // Worlds with neither a border nor links are left off the map.
            if (w.border() == null && w.links().isEmpty()) continue;
            Map<String, EdgeTarget> links = new LinkedHashMap<>();
            // Walking Side.values() into a LinkedHashMap keeps the keys in north, east, south,
            // west order.
            for (Side s : Side.values()) {
                Place p = w.links().get(s);
                if (p != null) links.put(s.key(),
                        new EdgeTarget(p.server(), p.dimension(), p.side().key()));
            }
            out.add(new EdgeWorld(w.server(), w.dimension(), w.border(), links));
        }
        out.sort(Comparator.comparing(EdgeWorld::server)
                .thenComparing(EdgeWorld::dimension));
        return List.copyOf(out);
    }

    /** Replace the known network with {@code worlds}. */
    public static void setNetwork(List<World> worlds) {
        NETWORK.clear();
        // The same key format that refresh() uses.
        for (World w : worlds) NETWORK.put(w.server() + "|" + w.dimension(), w);
    }

    /** Which side of a border the position is past, by the axis it is
     *  farther off the center on; ties go to east or west. */
    public static Side sideCrossed(Border b, double x, double z) {
        double dx = x - b.centerX();
        double dz = z - b.centerZ();
        // With the center at 0,0, x=10 z=-10 is a tie and gives EAST, while x=3 z=-10 gives NORTH.
        if (Math.abs(dx) >= Math.abs(dz)) return dx > 0 ? Side.EAST : Side.WEST;
        return dz > 0 ? Side.SOUTH : Side.NORTH;
    }

    /** How far along {@code side} the crossing is, 0 at the min end to 1
     *  at the max — the along-side coordinate both worlds speak. */
    public static double fraction(Border b, Side side, double x, double z) {
        // East and west run along the z axis; north and south along x.
        double f = (side == Side.NORTH || side == Side.SOUTH)
                ? (x - b.minX()) / b.size()
                : (z - b.minZ()) / b.size();
        // With minX 0 and size 100, a crossing on the north side at x=25 gives 0.25.
        return Mth.m_14008_(f, 0.0, 1.0);
    }

    /** Where the arriving player is set, as an (x, z): the along-side
     *  position carried across, inset from the edge. */
    public static double[] arrival(Border b, Side side, double f) {
        // The inset is ARRIVAL_INSET unless the border's half is smaller.
        double in = Math.min(ARRIVAL_INSET, b.half());
        // The fraction is scaled back to blocks on the target border: 0.25 on a size of 200 is 50
        // blocks from the min end.
        double along = Mth.m_14008_(f * b.size(), in, b.size() - in);
        // The across coordinate is inset from the named edge, and the along coordinate is measured
        // from the min corner. NORTH with min -100,-100 and along 50 gives (-50, -84).
        return switch (side) {
            case NORTH -> new double[] {b.minX() + along, b.minZ() + in};
            case SOUTH -> new double[] {b.minX() + along, b.maxZ() - in};
            case WEST -> new double[] {b.minX() + in, b.minZ() + along};
            case EAST -> new double[] {b.maxX() - in, b.minZ() + along};
        };
    }

    // ===================== crossing: pending prompts =====================

    /** What is on the table for one player: where the crossing is headed
     *  and where it lands. */
    private record Prompt(int token, Side side, Place target, double x, double y, double z,
                          long since) {}

    /**
     * One open prompt per player; a new prompt replaces the old one.
     */
    private static final Map<UUID, Prompt> PROMPTS = new HashMap<>();
    /**
     * Tokens only grow for the life of the process, so an answer to a replaced prompt no longer
     * matches.
     */
    private static int nextToken = 1;

    /** Called when a player is at the border. Returns {@code true} when
     *  the side he is at leads to a known world with a border — the
     *  travel prompt is sent the first time — and {@code false}
     *  otherwise. */
    static boolean atEdge(ServerPlayer player, MovementTracker.Tracked t, Border b, Vec3 pos) {
        ServerLevel level = player.m_284548_();
        Side side = sideCrossed(b, pos.f_82479_, pos.f_82481_);
        Place target = effective(level).get(side);
        var there = target == null ? null : NETWORK.get(target.world());
        // A link alone is not enough: the target world must be known and have a border, since the
        // landing point is computed on it.
        if (target == null || there == null || there.border() == null) return false;
        // Only the first call while the tracker flag is unset sends a prompt. Later calls still
        // return true but send nothing.
        if (!t.edgeAsked) {
            t.edgeAsked = true;
            double[] at = arrival(there.border(), target.side(),
                    fraction(b, side, pos.f_82479_, pos.f_82481_));
            // y is kept from the current position, while x and z are computed on the target
            // border. since starts the prompt's lifetime.
            Prompt p = new Prompt(nextToken++, side, target, at[0], pos.f_82480_, at[1],
                    System.currentTimeMillis());
            PROMPTS.put(player.m_20148_(), p);
            RegionNetwork.sendTo(player,
                    new EdgePromptPacket(
                            p.token(), target.server(), target.dimension(), at[0], at[1]));
        }
        return true;
    }

    /** The open prompt's token, or 0. */
    public static int pendingToken(ServerPlayer player) {
        Prompt p = PROMPTS.get(player.m_20148_());
        return p == null ? 0 : p.token();
    }

    /** The player's answer. Travel goes ahead only if the token matches
     *  the open prompt, the prompt is still within its lifetime, and the
     *  player is still near the same edge. The landing is announced to
     *  the target server, then the move goes through the trigger system. */
    public static void answer(ServerPlayer player, int token, boolean travel) {
        Prompt p = PROMPTS.get(player.m_20148_());
        // A mismatched token leaves the open prompt in place.
        if (p == null || p.token() != token) return;
        // Any matching answer consumes the prompt, including a refusal or a failed check, so the
        // player must be asked again.
        PROMPTS.remove(player.m_20148_());
        if (!travel) return;
        ServerLevel level = player.m_284548_();
        Border b = WorldBorders.of(level);
        // The allowance is the configured warning distance plus 3 blocks of slack, 13 with the
        // default of 10.
        int near = RegionGuardConfig.getOr(RegionGuardConfig.BORDER_WARN_DISTANCE, 10) + 3;
        // All of these must hold: the prompt is under a minute old, the border still exists, the
        // player is within reach, and the player is on the same side.
        if (System.currentTimeMillis() - p.since() > PROMPT_MS || b == null
                || b.toEdge(player.m_20185_(), player.m_20189_()) > near
                || sideCrossed(b, player.m_20185_(), player.m_20189_()) != p.side()) {
            player.m_5661_(Component
                    .m_237113_("Walk up to the edge again to travel."), true);
            return;
        }
        // Reserve the landing over there before going: a reservation no
        // one claims simply lapses.
        RegionMirror m = RegionMirror.active();
        // The arrival is announced before the trigger fires. With the mirror off no reservation is
        // made, but the trigger still fires.
        if (m != null) {
            m.publish(KIND_ARRIVAL, p.target().dimension(),
                    "__global__",
                    player.m_20148_() + ";" + p.target().server() + ";"
                            + p.target().dimension() + ";" + p.x() + ";" + p.z());
        }
        Trigger move = new Trigger(
                RegionTriggerEvent.Cause.EDGE,
                p.target().server(), p.target().dimension(), p.x(), p.y(), p.z(), 0, "");
        if (!Triggers.fire(player,
                RegionStore.get(level).global(), move)) {
            player.m_5661_(Component
                    .m_237113_("Travel to " + p.target().server()
                            + " is not available right now."), true);
        }
    }

    // ===================== crossing: the landing =====================

    private record Arrival(String dimension, double x, double z, long until) {}

    /**
     * Keyed by player UUID. Filled by KIND_ARRIVAL messages, and spent or expired only in
     * tickArrival().
     */
    private static final Map<UUID, Arrival> ARRIVALS = new HashMap<>();

    /** A player with a live reservation who is in its dimension and within
     *  6 blocks of the announced spot is set on the ground where he stands,
     *  and the reservation is spent. Expired reservations are dropped. */
    static void tickArrival(ServerPlayer player) {
        if (ARRIVALS.isEmpty()) return; // the common case, on every player
        Arrival a = ARRIVALS.get(player.m_20148_());
        if (a == null) return;
        // An expired reservation is removed only when its own player is ticked.
        if (System.currentTimeMillis() > a.until()) {
            ARRIVALS.remove(player.m_20148_());
            return;
        }
        ServerLevel level = player.m_284548_();
        // In the wrong dimension the reservation is kept, so it can still be claimed after a later
        // level change within its lifetime.
        if (!level.m_46472_().m_135782_().toString().equals(a.dimension())) return;
        if (Mth.m_144952_(player.m_20185_() - a.x()) + Mth.m_144952_(player.m_20189_() - a.z()) > 36.0) return;
        // Removed before the move so the landing happens once.
        ARRIVALS.remove(player.m_20148_());
        Vec3 spot = WorldBorders.groundSpot(level, WorldBorders.of(level),
                player.m_20185_(), player.m_20189_(), player.m_20186_());
        player.m_8999_(level, spot.f_82479_, spot.f_82480_, spot.f_82481_, player.m_146908_(), player.m_146909_());
        player.f_19789_ = 0.0F;
    }

    /** Whether a landing is reserved for the player. */
    public static boolean expecting(UUID player) {
        // Also true for a reservation past its time that tickArrival() has not yet dropped.
        return ARRIVALS.containsKey(player);
    }

    /**
     * Resetting the tick sentinel means the next server start again waits 200 ticks for its first
     * read and repeats the server-name check.
     */
    public static void clearAll() {
        NETWORK.clear();
        PROMPTS.clear();
        ARRIVALS.clear();
        lastRefreshTick = Long.MIN_VALUE;
    }
}
