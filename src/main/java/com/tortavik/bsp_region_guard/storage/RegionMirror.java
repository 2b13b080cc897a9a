/*
 * Mirrors each dimension's RegionStore into a shared backend and carries messages between servers.
 * Store changes, reconciles, publishes and lookups become tasks on one queue, run in order by a
 * single daemon worker, or by drain and close when there is no worker. The worker also polls the
 * backend's message table between tasks. Results come back to the server thread through
 * server.execute, where merge rewrites the store and deliver posts to the event bus. The pushed
 * and removedHere maps and the removals counter are touched by callers and by merge, never by the
 * worker, while the seen uid set is also fed by the Redis callback and so is locked. The first
 * queued task initialises the backend, so every later task runs after it.
 */
package com.tortavik.bsp_region_guard.storage;

import com.tortavik.bsp_region_guard.BSPRegionGuard;
import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.mine.Mines;
import com.tortavik.bsp_region_guard.network.RegionListPacket;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;

import org.jetbrains.annotations.Nullable;

/**
 * The live link between this server and the region backend.
 *
 * Nothing that talks to the backend runs on the server thread: writing a
 * region to the backend and reconciling on join are both handed to a single
 * background thread over a queue, so driver time never reaches the tick loop.
 * Messages are delivered the other way — polled on that same thread for
 * messages written by other servers, with Redis, when enabled, handing them
 * over as soon as they are published. Delivered messages are handed to the
 * server thread and posted to the event bus there.
 */
public final class RegionMirror {

    /** How many messages one poll reads at most. */
    private static final int MESSAGE_BATCH = 100;
    /**
     * Cap on remembered message uids; the 20,001st uid pushes out the oldest, so a duplicate
     * arriving after that many newer messages would be delivered again.
     */
    private static final int SEEN_LIMIT = 20_000;

    /** How long close() waits for queued writes before leaving them behind. */
    private static final long FLUSH_MS = 5_000L;

    /**
     * Like Runnable but allowed to throw checked exceptions, so backend calls can be queued
     * without wrapping; submit turns any failure into a logged error.
     */
    private interface Task {
        void run() throws Exception;
    }

    private final MirrorBackend backend;
    private final String serverId;
    private final int pollSeconds;
    private final MinecraftServer server;

    /**
     * The single ordered queue of pending backend work, filled from any thread and drained by the
     * worker (or by drain and close); order matters because init is queued first and writes must
     * follow it.
     */
    private final LinkedBlockingQueue<Runnable> work = new LinkedBlockingQueue<>();
    /**
     * Cleared by close so the worker stops starting new polls while it finishes the tasks queued
     * ahead of STOP.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final Thread worker;

    /** "dimension|id" → version we last pushed to the backend (or received from it). */
    private final java.util.Map<String, Integer> pushed = new java.util.HashMap<>();
    /**
     * Highest backend message id handled so far; -1 means not yet anchored, and the next poll then
     * only records the latest id without delivering anything.
     */
    private volatile long lastMessageId = -1;
    /**
     * Wall-clock time of the last poll, compared in loop against pollEverySeconds.
     */
    private volatile long lastPollMs;
    private volatile String lastError = "";
    /**
     * Count of failed tasks and polls shown by status; lastError holds the text of the latest one.
     */
    private volatile int errors;

    /**
     * Instant-visibility transport. Our own messages are ignored by their
     * source, and every other one is checked against the uids we have seen,
     * which is what stops a message that also arrives in a poll from running
     * twice.
     */
    private volatile @Nullable RedisLink redis;
    /**
     * Poll interval used while Redis is subscribed; start overwrites it from config before
     * connecting Redis.
     */
    private volatile int safetyPollSeconds = 30;

    /**
     * Uids already delivered or dropped as duplicates, in insertion order (the false argument), so
     * removeEldestEntry evicts the oldest uid once the set passes SEEN_LIMIT.
     */
    private final Set<String> seen = Collections.newSetFromMap(
            new LinkedHashMap<String, Boolean>(256, 0.75f, false) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    return size() > SEEN_LIMIT;
                }
            });
    /**
     * Number of messages posted on this server, whether they came from Redis or a poll.
     */
    private volatile int delivered;

    // Regions this server has REMOVED, and when, keyed "dimension|id". The
    // delete is a tombstone in the backend, but a row fetched before that
    // tombstone was written looks for all the world like a live region, and
    // pulling it back in would un-delete the region. Anything in here removed
    // after a reconcile started marks that reconcile's row as the stale copy.
    private final java.util.Map<String, Long> removedHere = new LinkedHashMap<>(64, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > 512;
        }
    };
    private long removals; // a counter, so removal "times" order themselves

    /**
     * With threaded true the worker starts at once, so submit works as soon as construction ends;
     * with false nothing runs queued work except drain and close.
     */
    private RegionMirror(MinecraftServer server, MirrorBackend backend,
                         String serverId, int pollSeconds, boolean threaded) {
        this.server = server;
        this.backend = backend;
        this.serverId = serverId;
        this.pollSeconds = pollSeconds;
        if (threaded) {
            this.worker = new Thread(this::loop, "bsp-region-guard-storage");
            worker.setDaemon(true);
            worker.start();
        } else {
            this.worker = null;
        }
    }

    /**
     * The mirror started from config, or one installed with setActive; startThreaded and startWith
     * do not set it.
     */
    @Nullable
    private static RegionMirror active;

    /**
     * Start the mirror from the config, replacing any running one. Does
     * nothing unless storage.mode is mysql.
     */
    public static void start(MinecraftServer server) {
        // Closing any previous mirror first keeps only one worker and one Redis subscriber alive
        // across restarts.
        stop();
        String mode = RegionGuardConfig.getOr(RegionGuardConfig.STORAGE_MODE, "none");
        // Any mode but mysql, compared without case, leaves active null, so enabled() reports
        // false and nothing is mirrored.
        if (!"mysql".equalsIgnoreCase(mode)) {
            if (RegionGuardConfig.getOr(RegionGuardConfig.REDIS_ENABLED, false)) {
                BSPRegionGuard.LOGGER.warn("storage.redis.enabled is on but storage.mode is not mysql: Redis is not used");
            }
            return;
        }
        MirrorBackend backend = new JdbcBackend(
                RegionGuardConfig.getOr(RegionGuardConfig.STORAGE_HOST, "localhost"),
                RegionGuardConfig.getOr(RegionGuardConfig.STORAGE_PORT, 3306),
                RegionGuardConfig.getOr(RegionGuardConfig.STORAGE_DATABASE, "bsp"),
                RegionGuardConfig.getOr(RegionGuardConfig.STORAGE_USER, "bsp"),
                RegionGuardConfig.getOr(RegionGuardConfig.STORAGE_PASSWORD, ""),
                RegionGuardConfig.getOr(RegionGuardConfig.STORAGE_TABLE_PREFIX, "bsp_rg_"));
        active = new RegionMirror(server, backend,
                RegionGuardConfig.getOr(RegionGuardConfig.STORAGE_SERVER_ID, "server-1"),
                RegionGuardConfig.getOr(RegionGuardConfig.STORAGE_POLL_SECONDS, 5),
                true) // threaded
            ;
        // Pin the anchor on the worker so a message written before any poll has
        // run is not replayed the first time one does.
        RegionMirror m = active;
        // Queued as the very first task, so every later write or poll waits for the tables to
        // exist; if init or the id lookup throws, lastMessageId stays -1 and the first poll
        // anchors instead.
        m.submit(() -> {
            backend.init();
            m.lastMessageId = backend.latestMessageId();
            BSPRegionGuard.LOGGER.info("Region storage connected: {} (this server is '{}')",
                    backend.describe(), m.serverId);
        });

        // safetyPollSeconds is set before connecting so pollEverySeconds already has the
        // configured value once the subscriber reports subscribed.
        if (RegionGuardConfig.getOr(RegionGuardConfig.REDIS_ENABLED, false)) {
            m.safetyPollSeconds = RegionGuardConfig.getOr(
                    RegionGuardConfig.REDIS_SAFETY_POLL_SECONDS, 30);
            m.connectRedis(redisSettingsFromConfig());
        }
    }

    public static RedisLink.Settings redisSettingsFromConfig() {
        return new RedisLink.Settings(
                RegionGuardConfig.getOr(RegionGuardConfig.REDIS_HOST, "localhost"),
                RegionGuardConfig.getOr(RegionGuardConfig.REDIS_PORT, 6379),
                RegionGuardConfig.getOr(RegionGuardConfig.REDIS_USERNAME, ""),
                RegionGuardConfig.getOr(RegionGuardConfig.REDIS_PASSWORD, ""),
                RegionGuardConfig.getOr(RegionGuardConfig.REDIS_CHANNEL, "messages"));
    }

    /** Start (or restart) the Redis subscriber. Closes any subscriber already running. */
    public void connectRedis(RedisLink.Settings settings) {
        // Closing the old link before replacing it stops two subscribers from both feeding
        // onRedisMessage.
        RedisLink old = redis;
        if (old != null) old.close();
        redis = new RedisLink(settings, this::onRedisMessage);
    }

    /**
     * How often to poll the shared table for messages. Redis drops them in at
     * once, so this is only the safety net for a dropped connection.
     */
    public int pollEverySeconds() {
        RedisLink r = redis;
        // For example, pollSeconds 5 and safety 30 give 30 while subscribed and 5 when Redis is
        // off or disconnected; the max keeps a safety value smaller than pollSeconds from speeding
        // polling up.
        return r != null && r.subscribed() ? Math.max(pollSeconds, safetyPollSeconds) : pollSeconds;
    }

    public int delivered() { return delivered; }

    public @Nullable RedisLink redis() { return redis; }

    /** Start with a worker thread that polls every second, on a given backend. */
    public static RegionMirror startThreaded(MinecraftServer server, MirrorBackend backend, String serverId) {
        // Same start-up task as start, but the poll interval is fixed at one second and Redis is
        // not connected.
        RegionMirror m = new RegionMirror(server, backend, serverId, 1, true);
        m.submit(() -> { backend.init(); m.lastMessageId = backend.latestMessageId(); });
        return m;
    }

    /**
     * Start without live polling: for tests (which drive {@link #drain()}) and
     * anywhere a worker thread is not wanted. Reconcile pulls, post and removal
     * replication all still work.
     */
    public static RegionMirror startWith(MinecraftServer server, MirrorBackend backend, String serverId) {
        // Without a worker the init task only runs when drain or close is called, so tests must
        // drain before expecting the backend to be ready.
        RegionMirror m = new RegionMirror(server, backend, serverId, 1, false);
        m.submit(() -> { backend.init(); m.lastMessageId = backend.latestMessageId(); });
        return m;
    }

    public static void stop() {
        // Closes and forgets the config-started mirror; a no-op when none is running.
        if (active != null) { active.close(); active = null; }
    }

    public static @Nullable RegionMirror active() { return active; }

    public static void setActive(@Nullable RegionMirror mirror) { active = mirror; }

    public static boolean enabled() { return active != null; }

    /**
     * Order matters: Redis goes first so no new instant messages arrive, then the queue is
     * flushed, and only then is the backend closed.
     */
    public void close() {
        RedisLink link = redis;
        if (link != null) { link.close(); redis = null; }
        running.set(false);
        if (worker != null) {
            // The worker runs everything queued before the stop marker, but
            // that queue can be long when the backend is slow. Give the writes
            // a few seconds, then stop waiting: the worker is a daemon.
            work.add(STOP);
            try {
                worker.join(FLUSH_MS);
                if (worker.isAlive()) {
                    BSPRegionGuard.LOGGER.warn("Region storage: {} queued writes not sent after {} ms; giving up",
                            work.size(), FLUSH_MS);
                    // If the interrupt reaches the worker while it waits on the queue, loop
                    // returns; work still queued is dropped.
                    worker.interrupt();
                    worker.join(1000);
                }
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag for the caller after an interrupted join.
                Thread.currentThread().interrupt();
            }
        } else {
            // Still honour the flush when there is no worker to do it.
            Runnable r;
            while ((r = work.poll()) != null) r.run();
        }
        try { backend.close(); } catch (Exception e) { BSPRegionGuard.LOGGER.debug("closing region storage", e); }
    }

    /**
     * A unique marker object that loop compares by identity; running it would do nothing.
     */
    private static final Runnable STOP = () -> {};

    private void submit(Task task) {
        // Failures are counted, recorded for status and logged here rather than thrown, so one bad
        // backend call never stops the worker or the tasks behind it.
        work.add(() -> {
            try { task.run(); }
            catch (Exception e) {
                errors++;
                lastError = e.toString();
                BSPRegionGuard.LOGGER.warn("Region storage: {}", e.toString());
            }
        });
    }

    private void loop() {
        while (true) {
            try {
                // Waiting at most one second means the poll check below runs about once a second
                // even when no work arrives, so polling accuracy is roughly one second.
                Runnable r = work.poll(1, java.util.concurrent.TimeUnit.SECONDS);
                if (r == STOP) return;
                if (r != null) r.run();
                // Checked after every task as well as every idle second, so a long queue cannot
                // hold off polling; once close clears running, no new poll starts.
                if (running.get() && System.currentTimeMillis() - lastPollMs >= pollEverySeconds() * 1000L) {
                    lastPollMs = System.currentTimeMillis();
                    pollMessages();
                }
            } catch (InterruptedException e) {
                // An interrupt (from close) ends the worker even if tasks remain queued.
                return;
            } catch (RuntimeException e) {
                // Any other unexpected runtime failure is logged and the loop keeps going rather
                // than losing the only worker.
                BSPRegionGuard.LOGGER.warn("Region storage worker: {}", e.toString());
            }
        }
    }

    /** Run queued work and one poll now, on the calling thread. */
    public void drain() {
        // Runs queued work, one poll, then work queued meanwhile, all on the calling thread, so a
        // test sees its writes land before the poll and any follow-up work after it.
        Runnable r;
        while ((r = work.poll()) != null) r.run();
        pollMessages();
        while ((r = work.poll()) != null) r.run();
    }

    // --- serialisation ----------------------------------------------------------

    public static byte[] serialize(Region r) throws java.io.IOException {
        // Writes the region's saved tag through NbtIo into memory; deserialize must read back with
        // the matching NbtIo call.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        NbtIo.m_128947_(r.save(), bytes);
        return bytes.toByteArray();
    }

    /**
     * Rebuilds a Region from bytes made by serialize; a malformed array surfaces as IOException or
     * a runtime error, which callers catch per row.
     */
    public static Region deserialize(byte[] data) throws java.io.IOException {
        return Region.load(NbtIo.m_128939_(new java.io.ByteArrayInputStream(data)));
    }

    // --- pushing changes out ----------------------------------------------------

    /**
     * Pushes what has actually changed in a store since the last push, and
     * tombstones anything that has gone.
     */
    public void onStoreChanged(RegionStore store) {
        // Keys in pushed are "dimension|id", so the same id in two dimensions is tracked
        // separately.
        String dim = store.dimension().m_135782_().toString();
        java.util.Set<String> present = new java.util.HashSet<>();
        List<MirrorBackend.RegionRow> rows = new ArrayList<>();
        for (Region r : store.all()) {
            String key = dim + "|" + r.id();
            present.add(key);
            Integer last = pushed.get(key);
            // A region whose version equals the last pushed or received one is skipped, so a store
            // change that touched one region sends one row.
            if (last != null && last == r.version()) continue; // already there
            try {
                rows.add(new MirrorBackend.RegionRow(serverId, dim, r.id(),
                        r.version(), r.updatedAt(), serialize(r), false));
                // Recorded before the queued write has run, so a second change in the meantime
                // compares against this version.
                pushed.put(key, r.version());
            } catch (java.io.IOException e) {
                BSPRegionGuard.LOGGER.warn("Could not serialise region {}: {}", r.id(), e.toString());
            }
        }
        List<String> gone = new ArrayList<>();
        for (String key : new ArrayList<>(pushed.keySet())) {
            if (key.startsWith(dim + "|") && !present.contains(key)) {
                // Strips the "dimension|" prefix, for example "minecraft:overworld|spawn" becomes
                // "spawn", since markDeleted takes dimension and id separately.
                gone.add(key.substring(dim.length() + 1));
                pushed.remove(key);
                // Note this tombstone before any other server hears of it, so
                // that a stale live copy still on its way cannot resurrect it.
                removedHere.remove(key);
                // Removing first moves the key to the newest end of the insertion-ordered map, so
                // a region deleted again is not the first evicted past 512 entries; the counter
                // gives each removal a strictly later number.
                removedHere.put(key, ++removals);
            }
        }
        if (rows.isEmpty() && gone.isEmpty()) return;
        // The tombstone time is taken now, on the calling thread, not when the worker gets to it;
        // merge compares it against local updatedAt.
        long now = System.currentTimeMillis();
        // Rows are serialised before queueing, so the worker writes the state as it was at this
        // call even if the store changes again.
        submit(() -> {
            for (MirrorBackend.RegionRow row : rows) backend.upsertRegion(row);
            for (String id : gone) backend.markDeleted(serverId, dim, id, now);
        });
    }

    // --- pulling everything in on join -----------------------------------------

    /**
     * Note what this server already holds, so the next store change pushes
     * only what differs from it.
     */
    private void remember(RegionStore store) {
        String dim = store.dimension().m_135782_().toString();
        // Marks every region as already in sync at its current version, so regions merge just
        // pulled in are not echoed straight back on the next store change.
        for (Region r : store.all()) pushed.put(dim + "|" + r.id(), r.version());
    }

    /**
     * Make this server's store of a dimension match the backend, keeping one
     * thing sacred: a region is only ever replaced by a copy with a HIGHER
     * version. The local edit version is kept when it is the higher one.
     */
    public void reconcile(ServerLevel level) {
        String dim = level.m_46472_().m_135782_().toString();
        // Captured on the calling thread before the fetch is queued; any removal numbered above
        // this happened after the fetch could have read a stale row.
        long removalsBefore = removals;
        submit(() -> {
            List<MirrorBackend.RegionRow> rows = backend.fetchRegions(serverId, dim);
            // The fetch runs on the worker, but merge touches the RegionStore and so is sent back
            // to the server thread.
            server.execute(() -> merge(level, rows, removalsBefore));
        });
    }

    private void merge(ServerLevel level, List<MirrorBackend.RegionRow> rows, long removalsBefore) {
        RegionStore store = RegionStore.get(level);
        String dimKey = level.m_46472_().m_135782_().toString() + "|";
        int replaced = 0, removed = 0, added = 0;
        // The region ids the backend holds (deleted rows included).
        java.util.Set<String> backendIds = new java.util.HashSet<>();
        java.util.Map<String, Integer> rowVersions = new java.util.HashMap<>();
        for (MirrorBackend.RegionRow row : rows) {
            backendIds.add(row.id());
            rowVersions.put(row.id(), row.version());
            Region local = store.get(row.id());
            if (row.deleted()) {
                // Only remove what the backend says is at least as new as us.
                if (local != null && row.updatedAt() >= local.updatedAt()) {
                    store.remove(row.id());
                    removed++;
                }
                continue;
            }
            // Equal versions count as ours, so a row replaces the local region only when strictly
            // newer, for example local 3 and row 5.
            if (local != null && local.version() >= row.version()) continue; // ours is newer
            // A removal noted here after this reconcile started means WE
            // removed this region and are looking at our own, older, copy of it
            // coming back. Bringing it in would make the removal a lie.
            Long removedAs = removedHere.get(dimKey + row.id());
            // For example, removals was 7 when the reconcile began, this server then removed the
            // region as removal 8, and the row arrives live: 8 is above 7 and the row is skipped.
            if (local == null && removedAs != null && removedAs > removalsBefore) continue;
            try {
                Region fromDb = deserialize(row.data());
                if (local != null) {
                    // The incoming copy keeps at least the local edit version, so that counter
                    // does not run backwards when a newer region replaces ours.
                    fromDb.keepEditVersionAtLeast(local.editVersion());
                    store.remove(local.id());
                    replaced++;
                } else {
                    added++;
                }
                store.add(fromDb);
            } catch (java.io.IOException | RuntimeException e) {
                BSPRegionGuard.LOGGER.warn("Could not read region {} from storage: {}", row.id(), e.toString());
            }
        }
        // Anything we have that the backend lacks, or holds an older version
        // of, has to go up, or other servers never see it.
        remember(store);
        List<MirrorBackend.RegionRow> push = new ArrayList<>();
        for (Region r : store.all()) {
            Integer stored = rowVersions.get(r.id());
            // A region is pushed if the backend lacks it or holds an older version; with local
            // version 5 and a row at 3 the local stays (see above) and goes up here.
            if (backendIds.contains(r.id()) && (stored == null || r.version() <= stored)) continue;
            try {
                push.add(new MirrorBackend.RegionRow(serverId, level.m_46472_().m_135782_().toString(),
                        r.id(), r.version(), r.updatedAt(), serialize(r), false));
            } catch (java.io.IOException e) {
                BSPRegionGuard.LOGGER.warn("Could not serialise region {}: {}", r.id(), e.toString());
            }
        }
        // Queued behind any work already waiting, on the worker.
        if (!push.isEmpty()) submit(() -> { for (MirrorBackend.RegionRow row : push) backend.upsertRegion(row); });
        BSPRegionGuard.LOGGER.info("Region storage reconcile for {}: {} added, {} replaced, {} removed, {} pushed",
                level.m_46472_().m_135782_(), added, replaced, removed, push.size());
    }

    // --- messages between servers ----------------------------------------------

    /** Broadcast something to every other server on the network. */
    public void publish(String kind, String dimension, String regionId, String payload) {
        // The id is 0 here and in decode, so only ids read back by a poll move lastMessageId; the
        // random uid is what both routes share for duplicate checks.
        MirrorBackend.Message m = new MirrorBackend.Message(0, UUID.randomUUID().toString(),
                System.currentTimeMillis(), serverId, kind, dimension, regionId, payload);
        RedisLink r = redis;
        // Redis gets the message at once on the calling thread, while the table write waits its
        // turn on the worker; a server that gets both runs it once through firstTime.
        if (r != null) r.publish(encode(m));
        submit(() -> backend.publish(m));
    }

    // --- the wire form for Redis --------------------------------------------

    static String encode(MirrorBackend.Message m) {
        // Single-letter keys keep the Redis payload short; decode reads exactly these keys, so the
        // two must change together.
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("u", m.uid());
        o.addProperty("t", m.createdAt());
        o.addProperty("s", m.source());
        o.addProperty("k", m.kind());
        o.addProperty("d", m.dimension());
        o.addProperty("r", m.regionId());
        o.addProperty("p", m.payload());
        return o.toString();
    }

    /** @return the message, or null if it is not one of ours. */
    static @Nullable MirrorBackend.Message decode(String text) {
        try {
            // Any missing key, wrong type or text that is not a JSON object throws a runtime
            // exception, which becomes null here and is ignored by onRedisMessage.
            com.google.gson.JsonObject o = com.google.gson.JsonParser.parseString(text).getAsJsonObject();
            return new MirrorBackend.Message(0,
                    o.get("u").getAsString(),
                    o.get("t").getAsLong(),
                    o.get("s").getAsString(),
                    o.get("k").getAsString(),
                    o.get("d").getAsString(),
                    o.get("r").getAsString(),
                    o.get("p").getAsString());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * @return true the first time a uid is seen. This is the whole of the
     * duplicate protection: a message that arrives over Redis and is then
     * delivered again by a poll must run its command once, not twice.
     */
    private boolean firstTime(String uid) {
        // A message without a uid always counts as new, so it can run twice if it arrives by both
        // routes.
        if (uid == null || uid.isEmpty()) return true;
        // Locked because the worker's poll and the Redis callback can add uids at the same time.
        synchronized (seen) { return seen.add(uid); }
    }

    /** Instant delivery: no table involved, just hand it to the server thread. */
    private void onRedisMessage(String text) {
        // Runs on whatever thread RedisLink calls back on; only deliver is moved to the server
        // thread.
        MirrorBackend.Message m = decode(text);
        if (m == null) {
            BSPRegionGuard.LOGGER.debug("Ignoring a Redis message that is not Region Guard's: {}", text);
            return;
        }
        // Our own messages are dropped before firstTime, so they never take room in the seen set.
        if (m.source().equals(serverId)) return; // we already know what we said
        if (!firstTime(m.uid())) return;         // the poll beat us to it
        server.execute(() -> deliver(m));
    }

    private void pollMessages() {
        try {
            // The first poll after a failed init anchors at the latest id and delivers nothing, so
            // history written before this server started is never replayed.
            if (lastMessageId < 0) { lastMessageId = backend.latestMessageId(); return; }
            // At most 100 messages a poll; a larger backlog is worked off over later polls.
            List<MirrorBackend.Message> messages = backend.fetchMessagesAfter(lastMessageId, MESSAGE_BATCH);
            for (MirrorBackend.Message m : messages) {
                // Advanced before the source and uid checks, so skipped messages are not fetched
                // again.
                lastMessageId = Math.max(lastMessageId, m.id());
                if (m.source().equals(serverId)) continue; // ours
                if (!firstTime(m.uid())) continue;         // already arrived over Redis
                // Each message is posted on the server thread in the order fetched.
                server.execute(() -> deliver(m));
            }
        } catch (Exception e) {
            errors++;
            lastError = e.toString();
            BSPRegionGuard.LOGGER.warn("Region storage poll: {}", e.toString());
        }
    }

    private void deliver(MirrorBackend.Message m) {
        // Runs on the server thread and counts every message handed to it, mine reset or not.
        delivered++;
        MinecraftForge.EVENT_BUS.post(new com.tortavik.bsp_region_guard.api.event.RemoteMessageEvent(
                m.source(), m.kind(), m.dimension(), m.regionId(), m.payload()));
        // A mine reset somewhere else is applied here too, when the config
        // allows it, to the mine of the same id in the same dimension.
        if (KIND_MINE_RESET.equals(m.kind())
                && RegionGuardConfig.getOr(RegionGuardConfig.STORAGE_SYNC_MINE_RESETS, true)) {
            // Only levels whose dimension key string equals the message's dimension are searched,
            // and only a region of type MINE with that id is reset.
            for (ServerLevel level : server.m_129785_()) {
                if (!level.m_46472_().m_135782_().toString().equals(m.dimension())) continue;
                RegionStore store = RegionStore.get(level);
                Region mine = store.get(m.regionId());
                if (mine != null && mine.type() == com.tortavik.bsp_region_guard.region.RegionType.MINE) {
                    Mines.resetQuietly(level, store, mine);
                }
            }
        }
    }

    /**
     * Message kinds shared by every server: deliver acts on mine-reset itself, every kind is also
     * posted as a RemoteMessageEvent.
     */
    public static final String KIND_MINE_RESET = "mine-reset";
    public static final String KIND_REGION_CHANGED = "region-changed";

    // --- status -----------------------------------------------------------------

    public String status() {
        // Read once so the Redis line cannot change between the null check and the status call.
        RedisLink r = redis;
        return "storage: " + backend.describe()
                + "; this server '" + serverId + "'"
                + "; message table read every " + pollEverySeconds() + " s"
                + "; last message id " + lastMessageId
                + "; pending " + work.size()
                + "; errors " + errors + (lastError.isEmpty() ? "" : " (last: " + lastError + ")")
                + "\n" + (r == null ? "redis: off" : r.status());
    }

    /** Region counts per server. Async. */
    public void countByServer(Consumer<Map<String, Integer>> then) {
        // The counts are read on the worker and the callback runs on the server thread, so the
        // callback can touch game state.
        submit(() -> {
            Map<String, Integer> counts = backend.countByServer();
            server.execute(() -> then.accept(counts));
        });
    }

    public String serverId() { return serverId; }

    /**
     * The regions one server has stored for a dimension, read on the worker
     * and handed to the server thread. Only ever from the backend, never from
     * any world's RegionStore.
     */
    public void fetchRegionsOf(String serverId, String dimension, Consumer<List<MirrorBackend.RegionRow>> then) {
        // The serverId parameter hides the field here, so this reads any server's rows, including
        // deleted ones, which callers must skip themselves.
        submit(() -> {
            List<MirrorBackend.RegionRow> rows = backend.fetchRegions(serverId, dimension);
            server.execute(() -> then.accept(rows));
        });
    }

    /**
     * Every server-wide region, read on the worker and handed to the server
     * thread. Kept apart from fetchRegionsOf because a global has no
     * dimension.
     */
    public void fetchGlobals(Consumer<List<MirrorBackend.RegionRow>> then) {
        // Same worker-then-server-thread hand-off as fetchRegionsOf, without a dimension filter.
        submit(() -> {
            List<MirrorBackend.RegionRow> rows = backend.fetchGlobals();
            server.execute(() -> then.accept(rows));
        });
    }

    /**
     * Every region the OTHER servers have stored for this level's dimension,
     * summarised, read on the worker from the backend rather than taken from
     * any world's RegionStore, and handed to the server thread.
     */
    public void fetchOthers(ServerLevel level, Consumer<List<RegionListPacket.Summary>> then) {
        // The dimension key is read on the calling thread, so the worker never touches the level.
        String dim = level.m_46472_().m_135782_().toString();
        submit(() -> {
            List<RegionListPacket.Summary> out = new ArrayList<>();
            // The server list comes from countByServer, so one fetch runs per other server, all on
            // the worker in one task.
            for (java.util.Map.Entry<String, Integer> e : backend.countByServer().entrySet()) {
                if (e.getKey().equals(serverId)) continue;
                for (MirrorBackend.RegionRow row : backend.fetchRegions(e.getKey(), dim)) {
                    // Tombstoned rows are left out of the summary.
                    if (row.deleted()) continue;
                    try {
                        Region r = deserialize(row.data());
                        // Prefix the id with its origin: two servers can both
                        // hold a region called "main", and an id that the
                        // client treats as unique must be exactly that.
                        out.add(new RegionListPacket.Summary(e.getKey() + "/" + r.id(),
                                r.name(), "remote", r.priority(), null, r.bounds(),
                                r.owners().size(), r.members().size(), r.flags().size()));
                    } catch (java.io.IOException | RuntimeException ex) {
                        // Unreadable remote rows are logged at debug and left out rather than
                        // failing the whole list.
                        BSPRegionGuard.LOGGER.debug("skipping remote region {}: {}", row.id(), ex.toString());
                    }
                }
            }
            // The finished list, for example with "server-2/main" beside "server-3/main", goes to
            // the callback on the server thread.
            server.execute(() -> then.accept(out));
        });
    }
}
