// Stand-in for Minecraft's ServerPlayerGameMode: the game mode a player is in (survival to begin with).
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private GameType mode = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
    }

    /** getGameModeForPlayer. */
    public GameType m_9290_() { return mode; }

    public void setGameModeForPlayer(GameType mode) { this.mode = mode; }
}
