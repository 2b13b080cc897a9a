/*
 * Test base for the protection tests. It lays regions straight into the level's RegionStore and
 * touches the store after each flag change. It also posts events on the Forge bus, logs in extra
 * players and sets the admin list, which is emptied after every test. IN and OUT are fixed spots
 * inside and outside the default region.
 */
package com.tortavik.bsp_region_guard.protection;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_region_guard.StartedGame;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.flag.Flag;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

import org.junit.jupiter.api.AfterEach;

/** The started game, with regions laid straight into the store and events posted as the game posts them. */
abstract class ProtectedGame extends StartedGame {
    /**
     * IN lies in the default region over x, z 0..10; OUT lies outside it but inside any 38..42
     * region a test adds.
     */
    static final BlockPos IN = new BlockPos(5, 64, 5), OUT = new BlockPos(40, 64, 40);

    ServerLevel level() {
        return player.m_284548_();
    }

    /** A protected region over x,z from..to, y 0..100. */
    Region region(String id, int from, int to, RegionType type) {
        // The same from and to are used for x and z, so every region is a square column.
        Region r = new Region(id, level().m_46472_(), Cuboid.of(new BlockPos(from, 0, from), new BlockPos(to, 100, to)), type);
        RegionStore.get(level()).add(r);
        return r;
    }

    Region region(String id) {
        // The default region is protected and spans x, z 0..10, which contains IN.
        return region(id, 0, 10, RegionType.PROTECTED);
    }

    <T> void set(Region r, Flag<T> flag, T value) {
        r.setFlag(flag, value);
        // Every flag change goes through touch on the store after setFlag.
        RegionStore.get(level()).touch(r);
    }

    static boolean post(Event event) {
        // Forge returns true when a handler cancelled the event.
        return MinecraftForge.EVENT_BUS.post(event);
    }

    /** Another player logged in at pos. */
    ServerPlayer other(String name, BlockPos pos) {
        // The UUID comes from the name's bytes, so a name gives the same id each time.
        ServerPlayer p = new ServerPlayer(game.server, level(), new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        game.server.m_6846_().join(p);
        at(p, pos);
        return p;
    }

    static void at(ServerPlayer p, BlockPos pos) {
        // Puts the player at the middle of the block column in x and z.
        p.m_6021_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
    }

    static void admin(String... names) {
        // Calling it with no names empties the admin list.
        BSPConfig.ADMINS.set(List.of(names));
    }

    @AfterEach
    void noAdmins() {
        admin();
    }
}
