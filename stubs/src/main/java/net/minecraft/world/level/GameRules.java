// Stand-in for Minecraft's GameRules: a level's boolean rules, all on unless set otherwise.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    /** The rule that lets the time of day advance. */
    public static final Key<BooleanValue> f_46140_ = new Key<>("doDaylightCycle");

    private final Map<String, Boolean> values = new HashMap<>();

    public boolean m_46207_(Key<BooleanValue> key) { return values.getOrDefault(key.name, true); }

    public record Key<T>(String name) {
    }

    public static final class BooleanValue {
    }
}
