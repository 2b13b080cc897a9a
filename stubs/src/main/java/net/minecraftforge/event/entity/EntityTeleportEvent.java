// Stand-in for Forge's EntityTeleportEvent: an entity about to be moved to a target point, with the kinds of teleport.
package net.minecraftforge.event.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class EntityTeleportEvent extends EntityEvent {
    /**
     * Forge also has setters for these targets, so a listener can change the destination; this
     * stub has none.
     */
    private final double targetX, targetY, targetZ;

    public EntityTeleportEvent(Entity entity, double targetX, double targetY, double targetZ) {
        super(entity);
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
    }

    public double getTargetX() {
        return targetX;
    }

    public double getTargetY() {
        return targetY;
    }

    public double getTargetZ() {
        return targetZ;
    }

    /** /tp and /teleport. */
    public static class TeleportCommand extends EntityTeleportEvent {
        public TeleportCommand(Entity entity, double targetX, double targetY, double targetZ) {
            super(entity, targetX, targetY, targetZ);
        }
    }

    /** /spreadplayers. */
    public static class SpreadPlayersCommand extends EntityTeleportEvent {
        public SpreadPlayersCommand(Entity entity, double targetX, double targetY, double targetZ) {
            super(entity, targetX, targetY, targetZ);
        }
    }

    /** A thrown ender pearl landing, moving its thrower. */
    public static class EnderPearl extends EntityTeleportEvent {
        /**
         * Forge's EnderPearl also exposes the pearl entity and the damage its landing deals; this
         * stub keeps only the player.
         */
        private final ServerPlayer player;

        public EnderPearl(ServerPlayer player, double targetX, double targetY, double targetZ) {
            super(player, targetX, targetY, targetZ);
            this.player = player;
        }

        public ServerPlayer getPlayer() {
            return player;
        }
    }

    /** A living entity eating a chorus fruit. */
    public static class ChorusFruit extends EntityTeleportEvent {
        public ChorusFruit(LivingEntity entity, double targetX, double targetY, double targetZ) {
            super(entity, targetX, targetY, targetZ);
        }
    }
}
