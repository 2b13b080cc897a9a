package com.tortavik.bsp_region_guard.selection;

import com.tortavik.bsp_region_guard.api.Cuboid;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * One player's in-progress selection set by the region wand.
 */
public final class Selection {

    @Nullable private ResourceKey<Level> dimension;
    @Nullable private BlockPos pos1;
    @Nullable private BlockPos pos2;

    /** Sets one end. A change of world first wipes whatever was selected in the old one. */
    public void setPos1(ResourceKey<Level> dimension, BlockPos pos) {
        switchWorld(dimension);
        this.pos1 = pos.m_7949_();
    }

    /** As {@link #setPos1} but for the second corner. */
    public void setPos2(ResourceKey<Level> dimension, BlockPos pos) {
        switchWorld(dimension);
        this.pos2 = pos.m_7949_();
    }

    /** Drops either end's previous value when the world changes, else it is left alone. */
    private void switchWorld(ResourceKey<Level> dimension) {
        if (!dimension.equals(this.dimension)) {
            this.pos1 = null;
            this.pos2 = null;
            this.dimension = dimension;
        }
    }

    /** Adopts an existing region as the current selection. */
    public void set(ResourceKey<Level> dimension, Cuboid box) {
        this.dimension = dimension;
        this.pos1 = box.min();
        this.pos2 = box.max();
    }

    /** Forgets the selection entirely (no world, no corners). */
    public void clear() {
        this.dimension = null;
        this.pos1 = null;
        this.pos2 = null;
    }

    @Nullable
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Nullable
    public BlockPos pos1() {
        return pos1;
    }

    @Nullable
    public BlockPos pos2() {
        return pos2;
    }

    /** True once both ends are set in the same world. */
    public boolean isComplete() {
        return dimension != null && pos1 != null && pos2 != null;
    }

    /** The selected box, or {@code null} until both ends are set. */
    @Nullable
    public Cuboid cuboid() {
        return isComplete() ? Cuboid.of(pos1, pos2) : null;
    }
}
