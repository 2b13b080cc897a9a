/*
 * Game tests for the message path between two servers, simulated as two region mirrors named alpha
 * and beta that share one in-memory backend table and one fake Redis on a local port. Each test
 * builds a Pair, then runs a tick sequence that waits for a condition, acts, and checks which path
 * delivered what and how often the table is polled. A message counts only when its kind equals the
 * channel name given to Pair, which keeps echoes from other tests out. Each sequence ends by
 * closing the Pair, which unregisters the listener and shuts down both mirrors and the fake
 * server.
 */
package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.api.event.RemoteMessageEvent;
import com.tortavik.bsp_region_guard.storage.MemoryBackend;
import com.tortavik.bsp_region_guard.storage.RedisLink;
import com.tortavik.bsp_region_guard.storage.RegionMirror;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Message delivery between two servers through a local fake Redis, with the shared table as fallback.
 */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class RedisGameTests {

    private static final String EMPTY = "empty";

    /** Two servers sharing one Redis and one table. */
    private static final class Pair {
        final FakeRedis redis;
        final MemoryBackend backend = new MemoryBackend();
        final RegionMirror alpha;
        final RegionMirror beta;
        final RedisLink.Settings settings;
        /**
         * Filled by the listener and read by test steps; a copy-on-write list lets adds and reads
         * proceed without a shared lock.
         */
        final List<RemoteMessageEvent> got = new CopyOnWriteArrayList<>();
        final Consumer<RemoteMessageEvent> listener;

        Pair(GameTestHelper h, String channel, String password) throws IOException {
            // The fake's password is fixed and does not depend on the password argument, so
            // passing a different one is what makes the wrong-password test get a refused login.
            redis = FakeRedis.start("secret");
            // Both mirrors run on the same server and the same backend, told apart only by their
            // names.
            alpha = RegionMirror.startWith(h.m_177100_().m_7654_(), backend, "alpha");
            beta = RegionMirror.startWith(h.m_177100_().m_7654_(), backend, "beta");
            alpha.drain();
            beta.drain();
            // The channel is prefixed per test, so each test subscribes to its own channel on the
            // fake.
            settings = new RedisLink.Settings("127.0.0.1", redis.port(), "", password, "test-" + channel);
            alpha.connectRedis(settings);
            beta.connectRedis(settings);
            // One kind of message, so echoes from other tests cannot be mistaken for this one's.
            listener = e -> {
                if (channel.equals(e.kind())) got.add(e);
            };
            // The same Consumer reference is kept in a field, so close can pass it to unregister.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, RemoteMessageEvent.class, listener);
        }

        boolean connected() {
            // Two subscribers: one on each server. And both sockets are up.
            return redis.subscribers(settings.fullChannel()) == 2
                    && alpha.redis().publishing() && beta.redis().publishing()
                    && alpha.redis().subscribed() && beta.redis().subscribed();
        }

        void close() {
            MinecraftForge.EVENT_BUS.unregister(listener);
            alpha.close();
            beta.close();
            redis.close();
        }
    }

    /**
     * Allows up to 200 ticks for connecting and for the three-tick wait below.
     */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 200)
    public void messages_arrive_through_redis_and_the_table_copy_is_dropped(GameTestHelper h) throws IOException {
        Pair p = new Pair(h, "rd_fast", "secret");
        h.m_177425_()
                .m_177552_(() -> h.m_246336_(p.connected(), "both servers connect and subscribe"))
                .m_177562_(() -> {
                    // With Redis up, the table is read rarely enough to be a backstop rather than the path.
                    h.m_246336_(p.beta.pollEverySeconds() == 30,
                            "with Redis up the table is read only every 30 s, not " + p.beta.pollEverySeconds());
                    p.alpha.publish("rd_fast", "", "", "hello");
                })
                .m_177552_(() -> h.m_246336_(p.got.size() == 1, "the other server gets it through Redis"))
                .m_177562_(() -> {
                    h.m_246336_("alpha".equals(p.got.get(0).source()) && "hello".equals(p.got.get(0).payload()),
                            "source and payload carried");
                    // Fast: not even written to the table yet.
                    h.m_246336_(p.backend.messages() == 0, "it arrived before the table was even written");
                    p.alpha.drain();
                    p.beta.drain();
                })
                // The table's copy arrives too, and must not be handled a second time.
                .m_177546_(3, () -> {
                    h.m_246336_(p.backend.messages() == 1, "the table has its copy");
                    h.m_246336_(p.got.size() == 1 && p.beta.delivered() >= 1,
                            "and the copy is not handled a second time");
                    // Alpha's delivered count of zero shows a server skips its own messages on the
                    // table path.
                    h.m_246336_(p.alpha.delivered() == 0, "a server never handles its own message");
                    p.close();
                })
                .m_177543_();
    }

    @GameTest(m_177046_ = EMPTY, m_177042_ = 400)
    public void an_outage_falls_back_to_the_table_and_the_link_comes_back(GameTestHelper h) throws IOException {
        Pair p = new Pair(h, "rd_outage", "secret");
        h.m_177425_()
                .m_177552_(() -> h.m_246336_(p.connected(), "both servers connect"))
                .m_177562_(p.redis::stop)
                .m_177552_(() -> h.m_246336_(!p.alpha.redis().subscribed()
                        && !p.beta.redis().subscribed(), "both notice Redis is gone"))
                .m_177562_(() -> {
                    // Without Redis the poll interval drops from 30 seconds to 1.
                    h.m_246336_(p.beta.pollEverySeconds() == 1,
                            "without Redis the table is read at the normal rate");
                    p.alpha.publish("rd_outage", "", "", "while down");
                    p.alpha.drain();
                    p.beta.drain();
                })
                // Slower, but still carried: the table is neither replaced nor lost.
                .m_177546_(3, () -> h.m_246336_(p.got.size() == 1 && "while down".equals(p.got.get(0).payload()),
                        "the table carries it meanwhile"))
                .m_177562_(() -> {
                    try {
                        p.redis.restart();
                    } catch (IOException e) {
                        // The step callback cannot throw a checked exception, so the restart
                        // failure is wrapped.
                        throw new RuntimeException(e);
                    }
                })
                .m_177552_(() -> h.m_246336_(p.connected(), "both reconnect by themselves"))
                .m_177562_(() -> p.alpha.publish("rd_outage", "", "", "back"))
                .m_177552_(() -> h.m_246336_(p.got.size() == 2 && "back".equals(p.got.get(1).payload()),
                        "and Redis carries messages again"))
                .m_177562_(p::close)
                .m_177543_();
    }

    /**
     * A shorter timeout of 100 ticks, since the test only waits for the status text.
     */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 100)
    public void a_wrong_password_is_reported(GameTestHelper h) throws IOException {
        Pair p = new Pair(h, "rd_wrong", "not-the-password");
        h.m_177425_()
                .m_177552_(() -> h.m_246336_(p.alpha.redis().status().contains("refused the login"),
                        "the status says why: " + p.alpha.redis().status()))
                .m_177562_(() -> {
                    // Nothing was subscribed, so messages still take the table.
                    h.m_277053_(p.alpha.redis().subscribed() || p.alpha.redis().publishing(), "and it stays down");
                    h.m_246336_(p.alpha.pollEverySeconds() == 1, "so the table is read at the normal rate");
                    p.close();
                })
                .m_177543_();
    }
}
