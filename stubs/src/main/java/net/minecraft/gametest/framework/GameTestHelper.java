// Stand-in for Minecraft's GameTestHelper: a test's hold on its level, from its structure's origin, with checks and ticked work.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class GameTestHelper {
    private record Delayed(long at, Runnable body) {}

    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Delayed> delayed = new ArrayList<>();
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private long tick;
    private static int mockPlayers;
    /** Set once the test succeeded or failed; failure holds the failed check's message (null on success). */
    public boolean done;
    public String failure;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    /** getLevel. */
    public ServerLevel m_177100_() { return level; }

    /** absolutePos: a position relative to the test's origin, in the level. */
    public BlockPos m_177449_(BlockPos rel) {
        return new BlockPos(origin.m_123341_() + rel.m_123341_(), origin.m_123342_() + rel.m_123342_(),
                origin.m_123343_() + rel.m_123343_());
    }

    /** setBlock at a relative position. */
    public void m_177252_(BlockPos rel, BlockState state) { level.m_7731_(m_177449_(rel), state, 3); }
    public void m_177245_(BlockPos rel, Block block) { m_177252_(rel, block.m_49966_()); }

    /** makeMockPlayer: a fresh player of the test's level, not joined to the server. */
    public Player m_177368_() {
        String name = "mock_player_" + (++mockPlayers);
        return new ServerPlayer(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), name));
    }

    /** assertTrue. */
    public void m_246336_(boolean condition, String message) { if (!condition) m_177284_(message); }
    /** assertFalse. */
    public void m_277053_(boolean condition, String message) { if (condition) m_177284_(message); }

    /** fail: throws the test's assertion exception. */
    public void m_177284_(String message) { throw new GameTestAssertException(message); }

    /** succeed. */
    public void m_177412_() { done = true; }

    /** runAfterDelay: the body runs that many ticks from now. */
    public void m_177306_(long ticks, Runnable body) { delayed.add(new Delayed(tick + ticks, body)); }

    /** startSequence. */
    public GameTestSequence m_177425_() {
        GameTestSequence s = new GameTestSequence(this);
        sequences.add(s);
        return s;
    }

    /** Advances the test one tick (called by whoever runs it): due work runs, a failed check ends the test. */
    public void tick() {
        if (done) return;
        tick++;
        try {
            for (Delayed d : new ArrayList<>(delayed)) {
                if (d.at() <= tick) { delayed.remove(d); d.body().run(); }
            }
            for (GameTestSequence s : new ArrayList<>(sequences)) s.tick();
        } catch (GameTestAssertException e) {
            done = true;
            failure = e.getMessage();
        }
    }
}
