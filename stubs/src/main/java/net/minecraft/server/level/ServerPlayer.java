// Stand-in for Minecraft's ServerPlayer: a player on the server; what it is sent is recorded in `received` and printed.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public final MinecraftServer server;
    /** The player's connection; the listener's constructor sets both names. */
    public ServerGamePacketListenerImpl f_8906_;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode f_8941_;
    /** 0 for a plain player, 2 for an operator (4 for the console's full rights). */
    public int permissionLevel;
    /** Every line sent to this player: "chat: ...", "actionbar: ...", "title: ...", "packet: ...". */
    public final List<String> received = new ArrayList<>();
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
        this.server = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
    }

    /** Records a line as received by this player and prints it. */
    public void record(String line) {
        received.add(line);
        System.out.println("[" + m_36316_().getName() + "] " + line);
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        record((actionBar ? "actionbar: " : "chat: ") + message.getString());
    }

    public void displayClientMessage(Component message, boolean actionBar) { m_5661_(message, actionBar); }

    /** sendSystemMessage: a chat line. */
    public void m_213846_(Component message) { record("chat: " + message.getString()); }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    public ServerLevel serverLevel() { return m_284548_(); }

    @Override
    public boolean m_20310_(int level) { return permissionLevel >= level; }

    @Override
    public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }

    @Override
    public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }

    /** setGameMode: false when the player already has that mode. */
    public boolean m_143403_(GameType mode) {
        if (f_8941_.m_9290_() == mode) return false;
        f_8941_.setGameModeForPlayer(mode);
        return true;
    }

    /**
     * teleportTo: moves the player; into another level it leaves the old level's players for the
     * new one's and posts Forge's changed-dimension event.
     */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = m_284548_();
        m_8127_();
        if (level != from) {
            if (from != null) from.m_143261_(this, Entity.RemovalReason.CHANGED_DIMENSION);
            setLevel(level);
            m_7678_(x, y, z, yRot, xRot);
            level.m_8834_(this);
            ResourceKey<Level> fromKey = from == null ? null : from.m_46472_();
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, fromKey, level.m_46472_()));
        } else {
            m_7678_(x, y, z, yRot, xRot);
        }
    }

    /** hasDisconnected. */
    public boolean m_9232_() { return disconnected; }
    public void markDisconnected() { disconnected = true; }
}
