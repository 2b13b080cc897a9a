// Stand-in for Forge's FillBucketEvent: a player using a bucket (empty to fill, full to empty) on what it aims at.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class FillBucketEvent extends PlayerEvent {
    private final ItemStack bucket;
    private final Level level;
    private final HitResult target;

    public FillBucketEvent(Player player, ItemStack bucket, Level level, HitResult target) {
        super(player);
        this.bucket = bucket;
        this.level = level;
        this.target = target;
    }

    /** The bucket in hand before use. */
    public ItemStack getEmptyBucket() {
        return bucket;
    }

    public Level getLevel() {
        return level;
    }

    public HitResult getTarget() {
        return target;
    }
}
