// Stand-in for Minecraft's ServerChunkCache: a server level's chunks, its (empty) generator and chunk storage.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator = new ChunkGenerator();
    private final RandomState randomState = new RandomState();
    public final ChunkMap f_8325_;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.f_8325_ = new ChunkMap(level);
    }

    /** getChunkNow: the chunk if it is loaded, without loading it. */
    public LevelChunk m_7131_(int x, int z) { return level.loadedChunk(x, z); }

    public ChunkGenerator m_8481_() { return generator; }

    public RandomState m_214994_() { return randomState; }
}
