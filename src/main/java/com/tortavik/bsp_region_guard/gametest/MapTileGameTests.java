package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.claim.MapTiles;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Map tiles read from the level: a loaded chunk is coloured from its top
 *  blocks, and ground never generated comes back empty. */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class MapTileGameTests {

    private static final String EMPTY = "empty";

    /** A loaded chunk is answered at once: a gold block on top shows gold. */
    @GameTest(m_177046_ = EMPTY)
    public void a_loaded_chunk_is_coloured_from_its_top_blocks(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos column = h.m_177449_(new BlockPos(3, 0, 3));
        BlockPos top = new BlockPos(column.m_123341_(),
            level.m_6924_(Heightmap.Types.WORLD_SURFACE,
                column.m_123341_(), column.m_123343_()), column.m_123343_());
        BlockState before = level.m_8055_(top);
        // Put something no natural ground is made of exactly on the surface.
        level.m_7731_(top, Blocks.f_50074_.m_49966_(), 3);
        try {
            ChunkPos chunk = new ChunkPos(top);
            Map<Long, byte[]> got = new ConcurrentHashMap<>();
            MapTiles.request(level,
                List.of(chunk.m_45588_()), true, got::putAll);
            byte[] colours = got.get(chunk.m_45588_());
            h.m_246336_(colours != null && colours.length == 16 * 16,
                "a loaded chunk is answered at once with 256 colours");

            int index = (top.m_123343_() - chunk.m_45605_()) * 16 + (top.m_123341_() - chunk.m_45604_());
            int coloured = (colours[index] & 0xFF) >> 2;
            h.m_246336_(coloured == MapColor.f_283757_.f_283805_,
                "the gold block on top shows gold: " + coloured);
            // Ground is coloured like ground, not like one block on a plain.
            long notGold = IntStream.range(0, 256)
                .filter(i -> ((colours[i] & 0xFF) >> 2) != coloured).count();
            h.m_246336_(notGold > 0, "and the ground around it does not");
        } finally {
            level.m_7731_(top, before, 3);
            MapTiles.clear(level.m_46472_());
        }
        h.m_177412_();
    }

    /** Ground nobody ever generated is reported as nothing — and NOT generated
     *  to be looked at. */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 200)
    public void ground_never_generated_comes_back_empty_and_stays_ungenerated(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // Far from the structure, far from the spawn chunks.
        ChunkPos far = new ChunkPos(180_000, 180_000);
        Map<Long, byte[]> got = new ConcurrentHashMap<>();
        MapTiles.request(level,
            List.of(far.m_45588_()), true, got::putAll);
        h.m_177425_()
            .m_177552_(() -> h.m_246336_(got.containsKey(far.m_45588_()), "the answer arrives"))
            .m_177562_(() -> {
                h.m_246336_(got.get(far.m_45588_()).length == 0, "empty: nothing there");
                h.m_246336_(level.m_7726_().m_7131_(far.f_45578_, far.f_45579_) == null,
                    "and the chunk was not generated or loaded");
            })
            .m_177543_();
    }
}
