// Stand-in for Forge's PlayerEvent: an event about a player, and the login/logout/respawn/dimension/load events.
package net.minecraftforge.event.entity.player;

import java.io.File;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingEvent;

public class PlayerEvent extends LivingEvent {
    public PlayerEvent(Player player) {
        super(player);
    }

    @Override
    public Player getEntity() {
        return (Player) super.getEntity();
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerRespawnEvent extends PlayerEvent {
        private final boolean endConquered;

        public PlayerRespawnEvent(Player player, boolean endConquered) {
            super(player);
            this.endConquered = endConquered;
        }

        /** True for the respawn after leaving the End through its exit portal. */
        public boolean isEndConquered() {
            return endConquered;
        }
    }

    /** The player has moved from one dimension to another. */
    public static class PlayerChangedDimensionEvent extends PlayerEvent {
        public PlayerChangedDimensionEvent(Player player, ResourceKey<Level> from, ResourceKey<Level> to) {
            super(player);
        }
    }

    /** A player's saved data being read from the folder of player files (file named by the UUID). */
    public static class LoadFromFile extends PlayerEvent {
        public LoadFromFile(Player player, File playerDirectory, String playerUUID) {
            super(player);
        }
    }
}
