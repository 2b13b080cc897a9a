// Stand-in for Forge's BlockEvent: events about one block (break, place, growth, trampling, tool changes).
package net.minecraftforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    public BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    /** A player breaking a block; expToDrop is what the block would drop. */
    @Cancelable
    public static class BreakEvent extends BlockEvent {
        private final Player player;
        private int expToDrop;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() {
            return player;
        }

        public int getExpToDrop() {
            return expToDrop;
        }

        public void setExpToDrop(int exp) {
            expToDrop = exp;
        }
    }

    /** An entity has placed a block: the snapshot names the place, the level already holds the new block. */
    @Cancelable
    public static class EntityPlaceEvent extends BlockEvent {
        private final BlockSnapshot snapshot;
        private final Entity entity;

        public EntityPlaceEvent(BlockSnapshot snapshot, BlockState placedAgainst, Entity entity) {
            super(snapshot.getLevel(), snapshot.getPos(), snapshot.getLevel().m_8055_(snapshot.getPos()));
            this.snapshot = snapshot;
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }

        public BlockSnapshot getBlockSnapshot() {
            return snapshot;
        }
    }

    /** One placement that sets several blocks (a bed, a door). */
    @Cancelable
    public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
        private final List<BlockSnapshot> snapshots;

        public EntityMultiPlaceEvent(List<BlockSnapshot> snapshots, BlockState placedAgainst, Entity entity) {
            super(snapshots.get(0), placedAgainst, entity);
            this.snapshots = List.copyOf(snapshots);
        }

        public List<BlockSnapshot> getReplacedBlockSnapshots() {
            return snapshots;
        }
    }

    /** A crop about to grow; DENY stops it. */
    public static class CropGrowEvent extends BlockEvent {
        public CropGrowEvent(Level level, BlockPos pos, BlockState state) {
            super(level, pos, state);
        }

        public static class Pre extends CropGrowEvent {
            public Pre(Level level, BlockPos pos, BlockState state) {
                super(level, pos, state);
            }
        }
    }

    /** An entity landing on farmland that would turn it to dirt. */
    @Cancelable
    public static class FarmlandTrampleEvent extends BlockEvent {
        private final Entity entity;

        public FarmlandTrampleEvent(Level level, BlockPos pos, BlockState state, Entity entity) {
            super(level, pos, state);
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }
    }

    /** A tool turning a block into another (axe stripping, hoe tilling, shovel pathing); player may be null. */
    @Cancelable
    public static class BlockToolModificationEvent extends BlockEvent {
        private final Player player;

        public BlockToolModificationEvent(Level level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() {
            return player;
        }
    }
}
