// Stand-in for Minecraft's ChunkMap: reads a chunk's stored summary; only chunks the level holds exist, all fully generated.
package net.minecraft.server.level;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) { this.level = level; }

    /** readChunk: {xPos, zPos, Status} of a chunk the level holds, empty for one never made. */
    public CompletableFuture<Optional<CompoundTag>> m_223454_(ChunkPos pos) {
        if (!level.m_7232_(pos.f_45578_, pos.f_45579_)) return CompletableFuture.completedFuture(Optional.empty());
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("xPos", pos.f_45578_);
        tag.m_128405_("zPos", pos.f_45579_);
        tag.m_128359_("Status", "minecraft:full");
        return CompletableFuture.completedFuture(Optional.of(tag));
    }
}
