// Stand-in for Minecraft's RandomSource: a seeded random number source.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** nextInt(bound): 0 (inclusive) to bound (exclusive). */
    int m_188503_(int bound);

    /** create(seed) */
    static RandomSource m_216335_(long seed) {
        Random random = new Random(seed);
        return random::nextInt;
    }
}
