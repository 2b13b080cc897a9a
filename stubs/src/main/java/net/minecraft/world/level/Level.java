// Stand-in for Minecraft's Level: one dimension; its blocks live in chunk maps (air where nothing was set), its entities in a list.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = key("minecraft:overworld");
    public static final ResourceKey<Level> f_46429_ = key("minecraft:the_nether");

    public final RandomSource f_46441_ = RandomSource.m_216335_(System.nanoTime());
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final DimensionType type;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final WorldBorder border = new WorldBorder();
    private final GameRules rules = new GameRules();
    protected long gameTime;
    protected long dayTime;
    /** Weather, 0 (clear) to 1 (full rain / thunder). */
    public float rainLevel, thunderLevel;

    protected Level(ResourceKey<Level> dimension, DimensionType type, boolean clientSide) {
        this.dimension = dimension;
        this.type = type;
        this.isClientSide = clientSide;
    }

    private static ResourceKey<Level> key(String id) {
        return ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(id));
    }

    /** The dimension type a key gets: the nether has a ceiling and 256 blocks, the others 384 from y -64. */
    public static DimensionType typeOf(ResourceKey<Level> dimension) {
        return dimension.equals(f_46429_) ? new DimensionType(true, 0, 256) : new DimensionType(false, -64, 384);
    }

    public ResourceKey<Level> m_46472_() { return dimension; }
    public ResourceKey<Level> dimension() { return m_46472_(); }
    public DimensionType m_6042_() { return type; }
    public boolean m_5776_() { return isClientSide; }
    public abstract MinecraftServer m_7654_();
    public MinecraftServer getServer() { return m_7654_(); }

    // ---- height ----------------------------------------------------------------------------

    @Override public int m_141937_() { return type.minY(); }
    @Override public int m_151558_() { return type.minY() + type.height(); }
    public int m_141928_() { return type.height(); }
    public int getMinBuildHeight() { return m_141937_(); }
    public int getMaxBuildHeight() { return m_151558_(); }

    /** getHeight: one above the highest block of the column that the heightmap counts, or the floor. */
    public int m_6924_(Heightmap.Types kind, int x, int z) {
        LevelChunk chunk = chunks.get(ChunkPos.m_45589_(x >> 4, z >> 4));
        if (chunk == null) return m_141937_();
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            if (kind.counts(chunk.state(x, y, z))) return y + 1;
        }
        return m_141937_();
    }

    // ---- chunks ----------------------------------------------------------------------------

    /** hasChunk: whether the chunk is loaded (set blocks and asked-for chunks are). */
    public boolean m_7232_(int x, int z) { return chunks.containsKey(ChunkPos.m_45589_(x, z)); }

    /** getChunk: loads the chunk (empty, there is no generation) if it is not yet. */
    public LevelChunk m_6325_(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.m_45589_(x, z), k -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    public ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean load) {
        return load ? m_6325_(x, z) : chunks.get(ChunkPos.m_45589_(x, z));
    }

    /** The loaded chunk, or null. */
    public LevelChunk loadedChunk(int x, int z) { return chunks.get(ChunkPos.m_45589_(x, z)); }

    // ---- blocks ----------------------------------------------------------------------------

    @Override
    public BlockState m_8055_(BlockPos pos) {
        LevelChunk chunk = loadedChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return chunk == null ? Blocks.f_50016_.m_49966_() : chunk.state(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** setBlock: stores the state; a block that keeps a block entity gets a fresh one, others lose theirs. */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_()) return false;
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4).set(pos.m_7949_(), state);
    }

    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }

    /** destroyBlock: turns the block to air; false when there was nothing to break. No items drop here. */
    public boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) {
        if (m_8055_(pos).m_60795_()) return false;
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        LevelChunk chunk = loadedChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return chunk == null ? null : chunk.blockEntity(pos);
    }

    /** blockUpdated: neighbours would react here; nothing reacts in this stand-in. */
    public void m_6289_(BlockPos pos, net.minecraft.world.level.block.Block block) {
    }

    /** getMaxLocalRawBrightness: 15 under open sky, 0 under cover (there is no block light). */
    public int m_46803_(BlockPos pos) {
        return pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_()) ? 15 : 0;
    }

    /** holderLookup: the registry that looks the values up (only blocks are asked for). */
    @SuppressWarnings("unchecked")
    public <T> Registry<T> m_246945_(ResourceKey<? extends Registry<? extends T>> key) {
        if ((Object) key != Registries.f_256747_) throw new IllegalArgumentException("No lookup for " + key);
        return (Registry<T>) BuiltInRegistries.f_256975_;
    }

    public Holder<Biome> m_204166_(BlockPos pos) { return Biomes.plains(); }

    // ---- entities --------------------------------------------------------------------------

    /** Adds an entity to this level's list (and makes this its level). */
    public void addEntity(Entity entity) {
        if (entity.m_9236_() != this) entity.setLevel(this);
        if (!entities.contains(entity)) entities.add(entity);
    }

    public void removeEntity(Entity entity) { entities.remove(entity); }

    /** addFreshEntity: posts Forge's join event and adds the entity unless that was canceled. */
    public boolean m_7967_(Entity entity) {
        EntityJoinLevelEvent event = new EntityJoinLevelEvent(entity, this);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return false;
        addEntity(entity);
        return true;
    }

    /** Every entity still in the level. */
    public List<Entity> entities() {
        entities.removeIf(Entity::m_213877_);
        return new ArrayList<>(entities);
    }

    /** getEntities: those touching the box, but the one excepted, that pass the test. */
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> test) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities()) if (e != except && e.m_20191_().m_82381_(box) && test.test(e)) out.add(e);
        return out;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> m_142425_(EntityType<T> type, AABB box, Predicate<? super T> test) {
        return (List<T>) m_6249_(null, box, e -> e.m_6095_() == type && test.test((T) e));
    }

    public <T extends Entity> List<T> m_45976_(Class<T> kind, AABB box) {
        return m_6249_(null, box, kind::isInstance).stream().map(kind::cast).toList();
    }

    public Player m_46003_(java.util.UUID id) {
        for (Entity e : entities()) if (e instanceof Player p && p.m_20148_().equals(id)) return p;
        return null;
    }

    /** getBlockCollisions: the shapes of the blocks whose collision box the given box touches. */
    public List<VoxelShape> m_186434_(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        for (int x = (int) Math.floor(box.f_82288_); x < Math.ceil(box.f_82291_); x++)
            for (int y = (int) Math.floor(box.f_82289_); y < Math.ceil(box.f_82292_); y++)
                for (int z = (int) Math.floor(box.f_82290_); z < Math.ceil(box.f_82293_); z++) {
                    double top = m_8055_(new BlockPos(x, y, z)).m_60734_().height();
                    if (top > 0 && box.m_82381_(new AABB(x, y, z, x + 1, y + top, z + 1))) out.add(new VoxelShape(top));
                }
        return out;
    }

    /** noCollision: the entity's box touches no block. */
    public boolean m_45786_(Entity entity) { return m_186434_(entity, entity.m_20191_()).isEmpty(); }

    // ---- time, weather, rules, border --------------------------------------------------------

    public long m_46467_() { return gameTime; }
    public long m_46468_() { return dayTime; }
    public GameRules m_46469_() { return rules; }
    public boolean m_46471_() { return rainLevel > 0.2F; }
    public float m_46722_(float partialTick) { return rainLevel; }
    public float m_46661_(float partialTick) { return thunderLevel; }
    public WorldBorder m_6857_() { return border; }
}
