// Stand-in for Forge's PlayerSleepInBedEvent: a player lying down; a problem set here refuses the bed.
package net.minecraftforge.event.entity.player;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public class PlayerSleepInBedEvent extends PlayerEvent {
    private final Optional<BlockPos> pos;
    private Player.BedSleepingProblem result;

    public PlayerSleepInBedEvent(Player player, Optional<BlockPos> pos) {
        super(player);
        this.pos = pos;
    }

    /** The bed, or null when there is none. */
    public BlockPos getPos() {
        return pos.orElse(null);
    }

    /** Null lets the player sleep. */
    public Player.BedSleepingProblem getResultStatus() {
        return result;
    }

    public void setResult(Player.BedSleepingProblem problem) {
        result = problem;
    }
}
