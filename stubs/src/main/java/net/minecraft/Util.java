// Stand-in for Minecraft's Util: the clock in milliseconds.
package net.minecraft;

public final class Util {
    private Util() {}

    /** getMillis: a monotonic clock. */
    public static long m_137550_() { return System.nanoTime() / 1_000_000L; }
}
