// Stand-in for Minecraft's Util: the clock in milliseconds and the background executor (runs tasks at once, on the caller's thread).
package net.minecraft;

import java.util.concurrent.Executor;

public final class Util {
    private Util() {}

    /** getMillis: a monotonic clock. */
    public static long m_137550_() { return System.nanoTime() / 1_000_000L; }

    public static Executor m_183992_() { return Runnable::run; }
}
