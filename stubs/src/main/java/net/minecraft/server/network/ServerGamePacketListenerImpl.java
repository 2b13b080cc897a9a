// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's game connection; sent packets are recorded on the player.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class ServerGamePacketListenerImpl {
    private final Connection connection;
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
        player.f_8906_ = this;
        player.connection = this;
    }

    /** send: records the packet on the player, then hands it to the connection. */
    public void m_9829_(Packet<?> packet) {
        if (packet instanceof ClientboundSetTitleTextPacket title) {
            player.record("title: " + title.text().getString());
        } else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) {
            player.record("subtitle: " + subtitle.text().getString());
        } else {
            String text = String.valueOf(packet);
            boolean plain = text.startsWith(packet.getClass().getName() + "@");
            player.record("packet: " + packet.getClass().getSimpleName() + (plain ? "" : " " + text));
        }
        if (connection != null) connection.send(packet);
    }

    public void send(Packet<?> packet) { m_9829_(packet); }

    /** tick: runs the player's tick, which Forge brackets with player tick events. */
    public void m_9933_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
    }

    /** teleport: puts the player at the spot, as told to the client. */
    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        player.m_7678_(x, y, z, yRot, xRot);
    }
}
