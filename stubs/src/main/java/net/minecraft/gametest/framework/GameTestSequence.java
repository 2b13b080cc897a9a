// Stand-in for Minecraft's GameTestSequence: steps of a test run one after another, tick by tick.
package net.minecraft.gametest.framework;

import java.util.ArrayDeque;
import java.util.Deque;

public class GameTestSequence {
    private record Step(long delay, Runnable body, boolean retry) {}

    private final GameTestHelper helper;
    private final Deque<Step> steps = new ArrayDeque<>();
    private long waited;

    GameTestSequence(GameTestHelper helper) { this.helper = helper; }

    /** thenWaitUntil: the check is tried each tick until it passes. */
    public GameTestSequence m_177552_(Runnable check) { return add(0, check, true); }
    /** The check is tried after that many ticks, then each tick until it passes. */
    public GameTestSequence m_177546_(long ticks, Runnable check) { return add(ticks, check, true); }
    /** thenExecute: runs once; a failed check fails the test. */
    public GameTestSequence m_177562_(Runnable body) { return add(0, body, false); }
    /** thenSucceed: the test succeeds once every step before has run. */
    public void m_177543_() { add(0, helper::m_177412_, false); }

    private GameTestSequence add(long delay, Runnable body, boolean retry) {
        steps.add(new Step(delay, body, retry));
        return this;
    }

    /** One tick: runs the step due; a waiting check that fails is tried again next tick. */
    void tick() {
        Step step = steps.peek();
        if (step == null || waited++ < step.delay()) return;
        try {
            step.body().run();
        } catch (GameTestAssertException e) {
            if (step.retry()) return;
            throw e;
        }
        steps.poll();
        waited = 0;
    }
}
