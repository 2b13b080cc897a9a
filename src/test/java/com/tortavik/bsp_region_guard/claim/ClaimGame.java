/*
 * Shared fixture for the claim tests. Before each test, Tester and Bob are made BSP admins and
 * plots are allowed in the world. After each test, held bank answers are released, the admin list
 * is emptied and every listener added through heard is taken off the event bus. The helpers define
 * regions by moving and marking two corners, read and fill a bank, add players, and run commands
 * as them.
 */
package com.tortavik.bsp_region_guard.claim;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.api.BspBank;
import com.tortavik.bsp_region_guard.StartedGame;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** The claims economy through the start: Tester is a BSP admin (who may buy by command) in a world that allows plots. */
abstract class ClaimGame extends StartedGame {
    /**
     * Listeners registered by heard, kept so clear can unregister them from the shared Forge bus;
     * otherwise they would keep collecting events in later tests.
     */
    private final List<Consumer<?>> listeners = new ArrayList<>();

    @BeforeEach
    void admin() {
        BSPConfig.ADMINS.set(List.of("Tester", "Bob"));
        run("/rg claims pvp allow");
    }

    @AfterEach
    void clear() {
        // Releases before turning holding off, so a purchase held during a test gets its bank
        // answer instead of staying pending into the next test.
        BspCore.releaseChargeAnswers();
        BspCore.holdChargeAnswers(false);
        BSPConfig.ADMINS.set(List.of());
        listeners.forEach(MinecraftForge.EVENT_BUS::unregister);
    }

    /** A region from (x1,64,z1) to (x2,64,z2), set up with /rg pos1, /rg pos2 and /rg define. */
    void define(String id, int x1, int z1, int x2, int z2) {
        run("move " + x1 + " 64 " + z1);
        run("/rg pos1");
        run("move " + x2 + " 64 " + z2);
        run("/rg pos2");
        run("/rg define " + id);
    }

    Region region(String id) {
        return RegionStore.get(player.m_284548_()).get(id);
    }

    long balance(ServerPlayer p) {
        return BspBank.balance(game.server, p.m_20148_());
    }

    void bank(ServerPlayer p, long pieces) {
        // Credits without waiting: the answer callback does nothing, so tests check the result
        // through balance.
        BspBank.credit(game.server, p.m_20148_(), pieces, "test", "start", ok -> {});
    }

    ServerPlayer join(String name) {
        ServerPlayer p = new ServerPlayer(game.server, player.m_284548_(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        new ServerGamePacketListenerImpl(game.server, new Connection(PacketFlow.SERVERBOUND), p);
        game.server.m_6846_().join(p);
        return p;
    }

    /** Runs a command as another player and answers what that player received meanwhile. */
    String as(ServerPlayer p, String line) {
        // Messages up to this index came from earlier commands; only the tail added by this
        // command is joined and returned.
        int from = p.received.size();
        game.commands.run(p.m_20203_(), line);
        return String.join("\n", p.received.subList(from, p.received.size()));
    }

    <T extends Event> List<T> heard(Class<T> type) {
        List<T> out = new ArrayList<>();
        Consumer<T> l = out::add;
        // The returned list fills as matching events are posted, so a test reads it after the
        // action it watches.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, type, l);
        listeners.add(l);
        return out;
    }
}
