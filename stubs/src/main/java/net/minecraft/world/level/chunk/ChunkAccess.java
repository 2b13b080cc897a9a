// Stand-in for Minecraft's ChunkAccess: a chunk at any stage; here every chunk is a full LevelChunk.
package net.minecraft.world.level.chunk;

public abstract class ChunkAccess {
}
