/*
 * Exercises cross-server messages with the mirror running in the game: RegionGuardApi.publish
 * sends through the message table or a Redis channel, and messages from other sources arrive once
 * per uid, while ones whose source is this server ("here") are not heard. heard, from StorageGame,
 * collects arrivals as "source kind region payload". Each test sends a final "last" message and
 * waits for it, then checks heard, relying on everything sent earlier having been handled first. A
 * mine-reset message resets the named mine here only while STORAGE_SYNC_MINE_RESETS is on.
 */
package com.tortavik.bsp_region_guard.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.api.RegionGuardApi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Messages between servers: the table polled, Redis at once, uids seen once, mine resets. */
class MessagesTest extends StorageGame {

    private void ready() throws Exception {
        // Waits until the status reports last message id 0, so the mirror is up and has no
        // messages yet.
        until(() -> run("/rg storage status").contains("last message id 0"));
    }

    @Test
    void publishedMessagesGoOutAndOthersArriveByPollingOnce() throws Exception {
        // With storage off, publish returns false.
        assertFalse(RegionGuardApi.get().publish("hello", DIM, "x", "p1")); // storage off
        restart(3306, false);
        ready();
        assertTrue(RegionGuardApi.get().publish("hello", DIM, "x", "p1"));
        until(() -> db.fetchMessagesAfter(0, 10).size() == 1);
        // Our own messages carry the source "here", while message() builds ones from "there".
        MirrorBackend.Message sent = db.fetchMessagesAfter(0, 10).get(0);
        assertEquals(List.of("here", "hello", DIM, "x", "p1"),
                List.of(sent.source(), sent.kind(), sent.dimension(), sent.regionId(), sent.payload()));

        MirrorBackend.Message note = message("note", "x", "p2");
        db.publish(note);
        // Two rows with one uid are heard only once.
        db.publish(note); // the same uid again
        db.publish(new MirrorBackend.Message(0, "u-own", 1, "here", "own", DIM, "x", "")); // our own
        db.publish(message("last", "x", ""));
        until(() -> heard.contains("there last x "));
        assertEquals(List.of("there note x p2", "there last x "), heard);
    }

    @Test
    void redisCarriesMessagesAtOnceAndOnce() throws Exception {
        restart(3306, true);
        // A second RedisLink built on the same settings acts as another server: it sees what we
        // publish and sends what we should hear.
        until(() -> RegionMirror.active().redis().subscribed());
        List<String> got = new CopyOnWriteArrayList<>();
        RedisLink other = new RedisLink(RegionMirror.redisSettingsFromConfig(), got::add);
        try {
            until(() -> other.subscribed() && other.publishing());
            RegionGuardApi.get().publish("hello", DIM, "x", "p1");
            until(() -> !got.isEmpty());
            // What we publish travels as an encoded string, which decode turns back into a
            // Message.
            MirrorBackend.Message out = RegionMirror.decode(got.get(0));
            assertEquals(List.of("here", "hello", "p1"), List.of(out.source(), out.kind(), out.payload()));

            String note = RegionMirror.encode(message("note", "x", "p2"));
            other.publish(note);
            other.publish(note);
            // A string that is not an encoded message is dropped, and the link keeps delivering
            // the ones after it.
            other.publish("not a message of ours");
            other.publish(RegionMirror.encode(new MirrorBackend.Message(0, "u-own", 1, "here", "own", DIM, "x", "")));
            other.publish(RegionMirror.encode(message("last", "x", "")));
            until(() -> heard.contains("there last x "));
            assertEquals(List.of("there note x p2", "there last x "), heard);
            assertTrue(db.fetchMessagesAfter(1, 10).isEmpty()); // none of these came through the table
            // The received count covers raw deliveries before any filtering, which is more than
            // the two that reached heard.
            assertTrue(run("/rg storage status").contains("redis 127.0.0.1:6379, channel bsp_rg:" + prefix + ": connected; sent 1, received 6"));
        } finally {
            other.close();
        }
    }

    @Test
    void mineResetElsewhereResetsTheMineHereWhenSynced() throws Exception {
        // Defines mine m from 0 60 0 to 3 62 3 filled with minecraft:stone, then moves the player
        // to 10 70 10.
        for (String l : new String[] {"move 0 60 0", "/rg pos1", "move 3 62 3", "/rg pos2", "/rg define m",
                "/rg mine create m", "/rg mine add m minecraft:stone 1", "move 10 70 10"}) run(l);
        restart(3306, false);
        ready();
        var level = game.server.m_129783_();
        BlockPos inside = new BlockPos(1, 61, 1);
        // Changes the block at 1 61 1 so that the remote reset shows when it turns back into the
        // mine's block.
        level.m_46597_(inside, Blocks.f_50016_.m_49966_());
        db.publish(message("mine-reset", "m", ""));
        until(() -> level.m_8055_(inside).m_60713_(Blocks.f_50069_));

        level.m_46597_(inside, Blocks.f_50016_.m_49966_());
        // With sync off the remote reset is ignored; the "last" message proves it was read before
        // the unchanged block is checked.
        RegionGuardConfig.STORAGE_SYNC_MINE_RESETS.set(false);
        db.publish(message("mine-reset", "m", ""));
        db.publish(message("last", "x", ""));
        until(() -> heard.contains("there last x "));
        assertTrue(level.m_8055_(inside).m_60795_());

        run("/rg mine reset m"); // ours goes out too
        // Three messages already sit in the table, so our own reset is the first one after id 3.
        until(() -> db.fetchMessagesAfter(3, 10).size() == 1);
        MirrorBackend.Message ours = db.fetchMessagesAfter(3, 10).get(0);
        assertEquals(List.of("here", "mine-reset", "m"), List.of(ours.source(), ours.kind(), ours.regionId()));
    }
}
