// Stand-in for Minecraft's ServerLevel: a level on the server, with its players, scheduled block ticks and saved data.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private record ScheduledTick(BlockPos pos, Block block, long due) {
    }

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;
    private final DamageSources damageSources = new DamageSources();
    private final List<ScheduledTick> scheduled = new ArrayList<>();

    /** A level of the server; its saved data lives in {@code folder}/data. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path folder) {
        super(dimension, typeOf(dimension), false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"));
    }

    @Override public MinecraftServer m_7654_() { return server; }
    public ServerChunkCache m_7726_() { return chunkSource; }
    public DimensionDataStorage m_8895_() { return dataStorage; }
    public RandomSource m_213780_() { return f_46441_; }
    public DamageSources m_269111_() { return damageSources; }

    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public void m_8834_(ServerPlayer player) { m_7967_(player); }

    /** removePlayerImmediately: out of this level; only a change of dimension leaves the player alive. */
    public void m_143261_(ServerPlayer player, Entity.RemovalReason reason) {
        if (reason == Entity.RemovalReason.CHANGED_DIMENSION) removeEntity(player); else player.remove(reason);
    }

    /** scheduleTick: the block at pos gets its tick after {@code delay} level ticks, if it is still there. */
    public void m_186460_(BlockPos pos, Block block, int delay) {
        scheduled.add(new ScheduledTick(pos.m_7949_(), block, gameTime + delay));
    }

    /** One level tick: time moves on and the block ticks that are due run. */
    public void tick() {
        gameTime++;
        if (m_46469_().m_46207_(GameRules.f_46140_)) dayTime++;
        List<ScheduledTick> due = new ArrayList<>();
        scheduled.removeIf(t -> t.due <= gameTime && due.add(t));
        for (ScheduledTick t : due) {
            BlockState state = m_8055_(t.pos);
            if (state.m_60713_(t.block)) t.block.m_213897_(state, this, t.pos, f_46441_);
        }
    }

    /** Writes the level's changed saved data to its files. */
    public void save() { dataStorage.save(); }

    @Override
    public String toString() { return "ServerLevel[" + m_46472_().m_135782_() + "]"; }
}
