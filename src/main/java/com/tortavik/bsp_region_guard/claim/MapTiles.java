package com.tortavik.bsp_region_guard.claim;

import com.tortavik.bsp_region_guard.BSPRegionGuard;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.event.TickEvent;

/**
 * What the plot map shows: each chunk as 256 bytes of Minecraft's own map colours, one per column,
 * cached per dimension.
 */
public final class MapTiles {
    /** How many chunks one request may ask for; the rest are ignored. */
    public static final int MAX_PER_REQUEST = 256;
    /** Queued chunks loaded per server tick. */
    private static final int LOADS_PER_TICK = 4;
    /** The answer for a chunk that could not be read. Empty, so it differs from any real tile (256 bytes). */
    public static final byte[] NONE = new byte[0];

    private record Key(ResourceKey<Level> dimension, long chunk) {
    }

    /** Tiles of 256 bytes each: 64x64 chunks is about a megabyte. */
    private static final Map<Key, byte[]> CACHE = new HashMap<>();

    private record Pending(ServerLevel level, ChunkPos pos, Consumer<Map<Long, byte[]>> reply) {
    }

    private static final ArrayDeque<Pending> QUEUE = new ArrayDeque<>();

    private MapTiles() {
    }

    /**
     * Answer what can be answered now and queue the rest. {@code reply} may run more than once for
     * one request: cached and loaded tiles straight away, the others as they are read. An empty map
     * is never sent.
     */
    public static void request(ServerLevel level, List<Long> chunks, boolean refresh,
            Consumer<Map<Long, byte[]>> reply) {
        Map<Long, byte[]> now = new LinkedHashMap<>();
        for (long c : chunks.subList(0, Math.min(chunks.size(), MAX_PER_REQUEST))) {
            Key key = new Key(level.m_46472_(), c);
            if (refresh) {
                CACHE.remove(key);
            }
            byte[] cached = CACHE.get(key);
            if (cached != null) {
                now.put(c, cached);
                continue;
            }
            ChunkPos pos = new ChunkPos(c);
            LevelChunk loaded = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
            if (loaded != null) {
                // Loaded chunks are drawn straight away.
                byte[] colours = colours(level, loaded);
                CACHE.put(key, colours);
                now.put(c, colours);
                continue;
            }
            // Read the saved chunk's status first: only chunks saved as fully generated are queued
            // for loading, anything else is answered with NONE.
            level.m_7726_().f_8325_.m_223454_(pos).whenComplete((tag, error) ->
                    level.m_7654_().execute(() -> {
                        boolean finished = error == null && tag.isPresent()
                                && tag.get().m_128461_("Status").endsWith("full");
                        if (finished) {
                            QUEUE.add(new Pending(level, pos, reply));
                            return;
                        }
                        CACHE.put(key, NONE);
                        reply.accept(Map.of(c, NONE));
                    }));
        }
        if (!now.isEmpty()) {
            reply.accept(now);
        }
    }

    /** Load up to {@link #LOADS_PER_TICK} queued chunks at the end of each server tick and answer them. */
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        for (int i = 0; i < LOADS_PER_TICK && !QUEUE.isEmpty(); i++) {
            Pending p = QUEUE.poll();
            Key key = new Key(p.level().m_46472_(), p.pos().m_45588_());
            byte[] colours = CACHE.get(key);
            if (colours == null) {
                try {
                    ChunkAccess chunk = p.level().m_6522_(p.pos().f_45578_, p.pos().f_45579_, ChunkStatus.f_62326_, true);
                    colours = (chunk instanceof LevelChunk lc) ? colours(p.level(), lc) : NONE;
                } catch (RuntimeException e) {
                    // A chunk that fails to load is logged and answered with NONE.
                    BSPRegionGuard.LOGGER.debug("Could not read chunk {} for the plot map: {}", p.pos(), e.toString());
                    colours = NONE;
                }
                CACHE.put(key, colours);
            }
            p.reply().accept(Map.of(p.pos().m_45588_(), colours));
        }
    }

    /**
     * Compress a chunk to its colours, the way the vanilla map draws it: the first block from the top
     * with a map colour, shaded by water depth under water, or on land by whether it is higher or
     * lower than the block to its north.
     */
    public static byte[] colours(ServerLevel level, LevelChunk chunk) {
        byte[] out = new byte[16 * 16];
        int[] northHeight = new int[16];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int baseX = chunk.m_7697_().m_45604_();
        int baseZ = chunk.m_7697_().m_45605_();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int y = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z);
                BlockState state = Blocks.f_50016_.m_49966_();
                MapColor colour = MapColor.f_283808_;
                // Walk down past blocks that have no map colour.
                while (y > level.m_141937_()) {
                    pos.m_122178_(baseX + x, y, baseZ + z);
                    state = chunk.m_8055_(pos);
                    colour = state.m_284242_(level, pos);
                    if (colour != MapColor.f_283808_) {
                        break;
                    }
                    y--;
                }
                MapColor.Brightness light;
                if (!state.m_60819_().m_76178_()) {
                    // Count the fluid below this block, up to 10.
                    int depth = 0;
                    BlockPos.MutableBlockPos below = pos.m_122032_();
                    while (depth < 10 && below.m_123342_() > level.m_141937_()
                            && !chunk.m_8055_(below.m_122184_(0, -1, 0)).m_60819_().m_76178_()) {
                        depth++;
                    }
                    light = depth < 2 ? MapColor.Brightness.HIGH
                            : depth < 5 ? MapColor.Brightness.NORMAL : MapColor.Brightness.LOW;
                } else {
                    // Shade by height against the block to the north; the first row compares with itself.
                    int north = z == 0 ? y : northHeight[x];
                    light = y > north ? MapColor.Brightness.HIGH
                            : y < north ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
                }
                northHeight[x] = y;
                out[z * 16 + x] = colour.m_284523_(light);
            }
        }
        return out;
    }

    /** Forget a dimension's tiles. */
    public static void clear(ResourceKey<Level> dimension) {
        CACHE.keySet().removeIf(k -> k.dimension().equals(dimension));
    }

    /** Forget every tile and queued chunk. */
    public static void clearAll() {
        CACHE.clear();
        QUEUE.clear();
    }
}
