/*
 * Builds mock ServerPlayers for game tests, each with a Connection sitting on a Netty
 * EmbeddedChannel so packets sent to it stay in memory and can be read back with sentPackets. When
 * LuckPerms is present, each player also gets a loaded LuckPerms user and a posted player load
 * event.
 */
package com.tortavik.bsp_region_guard.gametest;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_region_guard.compat.LuckPermsBridge;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.luckperms.api.LuckPermsProvider;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Shared helpers for constructing throwaway mock players in game tests. Each
 * player is paired with an in-memory channel so packets sent to them are
 * captured.
 */
final class TestPlayers {
    private TestPlayers() {}

    /**
     * Raised before each name is built, so the first player is rg_test_1.
     */
    private static int counter = 0;

    /**
     * Channel sink per mock player, so packets sent to them are captured.
     */
    private static final Map<ServerPlayer, WeakReference<EmbeddedChannel>> CHANNELS = new WeakHashMap<>();

    /**
     * Drains and returns the packets sent to {@code player} so far.
     */
    static List<Object> sentPackets(ServerPlayer player) {
        // readOutbound removes each packet it returns, so a later call returns only packets sent
        // since. A player not built here gives an empty list.
        var out = new ArrayList<>();
        var ref = CHANNELS.get(player);
        var channel = ref == null ? null : ref.get();
        if (channel == null) return out;
        Object pkt = channel.readOutbound();
        while (pkt != null) {
            out.add(pkt);
            pkt = channel.readOutbound();
        }
        return out;
    }

    static ServerPlayer mockServerPlayer(GameTestHelper h) {
        // the connection sits on an in-memory channel instead of a socket
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The connection is the channel's handler, so packets written to it end up in the
        // channel's outbound queue.
        EmbeddedChannel channel = new EmbeddedChannel(connection);
        String name = "rg_test_" + (++counter);
        UUID uuid = UUID.randomUUID();
        ServerPlayer player = new ServerPlayer(
                h.m_177100_().m_7654_(),
                h.m_177100_(),
                new GameProfile(uuid, name));
        // A ServerGamePacketListenerImpl is built over the in-memory connection and stored on the
        // player.
        player.f_8906_ = new ServerGamePacketListenerImpl(h.m_177100_().m_7654_(), connection, player);
        // WeakHashMap keys let an entry go once its player is no longer referenced.
        CHANNELS.put(player, new WeakReference<>(channel));

        // Without LuckPerms, no user is loaded and no load event is posted.
        if (LuckPermsBridge.isPresent()) {
            // load the LuckPerms user so permission checks find a record
            LuckPermsProvider.get()
                    .getUserManager().loadUser(uuid, name).join();
            // there is no player file in a game test, so fire the load event by hand
            File playerDir = h.m_177100_().m_7654_()
                    .m_129843_(LevelResource.f_78176_).toFile();
            // The player's UUID text is passed as the file name the event reports.
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.LoadFromFile(
                    player, playerDir, uuid.toString()));
        }
        return player;
    }
}
