// Stand-in for Minecraft's StructureTemplate: a captured box of block states (with block entity data), saved to NBT and placed back turned.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Captures a box's block states and block entity NBT as cells, then saves and loads them. Each
 * state is written inline with its block, rather than as an index into a palette as Minecraft
 * does. Placing turns the cells about the pivot set in the settings.
 */
public class StructureTemplate {
    private record Cell(int x, int y, int z, BlockState state, CompoundTag data) {
    }

    private final List<Cell> cells = new ArrayList<>();
    private int[] size = {0, 0, 0};

    /** fillFromWorld: captures the box at {@code at} of the given size, except cells holding {@code skip}. */
    public void m_163802_(Level level, BlockPos at, Vec3i box, boolean withEntities, Block skip) {
        // withEntities is ignored in this stub; Minecraft also records the entities inside the box
        // when it is true.
        cells.clear();
        size = new int[] {box.m_123341_(), box.m_123342_(), box.m_123343_()};
        for (int x = 0; x < size[0]; x++)
            for (int y = 0; y < size[1]; y++)
                for (int z = 0; z < size[2]; z++) {
                    BlockPos p = at.m_7918_(x, y, z);
                    BlockState s = level.m_8055_(p);
                    if (skip != null && s.m_60713_(skip)) continue;
                    BlockEntity be = level.m_7702_(p);
                    CompoundTag data = null;
                    if (be != null) be.save(data = new CompoundTag());
                    cells.add(new Cell(x, y, z, s, data));
                }
    }

    /** save: the size and every cell as {pos, state {Name, Properties}, nbt}. */
    public CompoundTag m_74618_(CompoundTag tag) {
        tag.m_128385_("size", size);
        ListTag list = new ListTag();
        for (Cell c : cells) {
            CompoundTag one = new CompoundTag();
            one.m_128385_("pos", new int[] {c.x, c.y, c.z});
            CompoundTag state = new CompoundTag();
            state.m_128359_("Name", String.valueOf(c.state.m_60734_().id()));
            CompoundTag props = new CompoundTag();
            c.state.values().forEach((p, v) -> props.m_128359_(p.name(), Property.text(v)));
            state.m_128365_("Properties", props);
            one.m_128365_("state", state);
            if (c.data != null) one.m_128365_("nbt", c.data);
            list.add(one);
        }
        tag.m_128365_("blocks", list);
        return tag;
    }

    /** load: reads what save wrote; blocks are looked up by id in the given registry. */
    public void m_246595_(Registry<Block> blocks, CompoundTag tag) {
        cells.clear();
        size = tag.m_128465_("size");
        ListTag list = tag.m_128437_("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag one = list.m_128728_(i);
            int[] pos = one.m_128465_("pos");
            CompoundTag st = one.m_128469_("state");
            Block block = blocks.get(ResourceLocation.parse(st.m_128461_("Name")));
            if (block == null) continue;
            BlockState state = block.m_49966_();
            CompoundTag props = st.m_128469_("Properties");
            for (Property<?> p : block.m_49966_().values().keySet()) state = withText(state, p, props.m_128461_(p.name()));
            cells.add(new Cell(pos[0], pos[1], pos[2], state,
                    one.m_128441_("nbt") ? one.m_128469_("nbt") : null));
        }
    }

    private static <T extends Comparable<T>> BlockState withText(BlockState state, Property<T> p, String text) {
        T v = p.parse(text);
        return v == null ? state : state.m_61124_(p, v);
    }

    /** placeInWorld: sets every cell, turned about the pivot, and gives block entities their saved data. */
    public boolean m_230328_(ServerLevel level, BlockPos at, BlockPos pivot, StructurePlaceSettings settings,
                             RandomSource random, int flags) {
        Rotation r = settings.rotation;
        int px = settings.pivot.m_123341_(), pz = settings.pivot.m_123343_();
        for (Cell c : cells) {
            int dx = c.x - px, dz = c.z - pz;
            int tx = switch (r) { case CLOCKWISE_90 -> -dz; case CLOCKWISE_180 -> -dx; case COUNTERCLOCKWISE_90 -> dz; default -> dx; };
            int tz = switch (r) { case CLOCKWISE_90 -> dx; case CLOCKWISE_180 -> -dz; case COUNTERCLOCKWISE_90 -> -dx; default -> dz; };
            BlockPos p = at.m_7918_(px + tx, c.y, pz + tz);
            level.m_7731_(p, c.state.rotate(r), flags);
            BlockEntity be = level.m_7702_(p);
            if (be != null && c.data != null) be.load(c.data);
        }
        // This stub always returns true; Minecraft returns false when the template has nothing to
        // place.
        return true;
    }
}
