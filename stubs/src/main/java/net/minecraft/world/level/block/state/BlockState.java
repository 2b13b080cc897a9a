// Stand-in for Minecraft's BlockState: a block with a value for each of its properties.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block m_60734_() { return block; }

    public boolean m_60713_(Block other) { return block == other; }

    public boolean m_204336_(TagKey<Block> tag) { return block.isIn(tag); }

    public boolean m_60795_() { return block.isAir(); }

    public FluidState m_60819_() { return block.fluidState(this); }

    /**
     * The shape is a box of the block's height, not the game's per-block shape, such as stairs or
     * a top slab.
     */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return new VoxelShape(block.height()); }

    /** isFaceSturdy: a full-height block holds up whatever stands on any of its faces. */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return block.height() >= 1.0; }

    public MapColor m_284242_(BlockGetter level, BlockPos pos) { return block.mapColor(); }

    /** updateNeighbourShapes: nothing here has a shape that depends on its neighbours. */
    public void m_60701_(LevelAccessor level, BlockPos pos, int flags) {
    }

    public boolean m_61138_(Property<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("No property " + property + " on " + this);
        return (T) v;
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property) || !property.values().contains(value))
            throw new IllegalArgumentException("Cannot set " + property + " to " + value + " on " + this);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        // Each call builds a new object, whereas the game returns its one shared instance for each
        // property combination; compare states here with equals, not ==.
        return new BlockState(block, changed);
    }

    /** trySetValue: sets the property when the block has it, else leaves the state as it is. */
    public <T extends Comparable<T>, V extends T> BlockState m_263224_(Property<T> property, V value) {
        return m_61138_(property) ? m_61124_(property, value) : this;
    }

    public Map<Property<?>, Comparable<?>> values() { return values; }

    /** The state turned by a rotation: every horizontal direction it holds turns with it. */
    public BlockState rotate(Rotation rotation) {
        Map<Property<?>, Comparable<?>> turned = new LinkedHashMap<>(values);
        // The game lets each block decide how it rotates; here every Direction value turns, and no
        // other property, such as a stair shape or a rotation number, changes.
        turned.replaceAll((p, v) -> v instanceof Direction d ? rotation.rotate(d) : v);
        return new BlockState(block, turned);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }

    @Override
    public String toString() {
        String props = values.entrySet().stream().map(e -> e.getKey().name() + "=" + Property.text(e.getValue()))
                .collect(Collectors.joining(","));
        return "Block{" + block.id() + "}" + (props.isEmpty() ? "" : "[" + props + "]");
    }
}
