// Stand-in for BSP-Core's BSPConfig: its settings, held in memory, read live and replaced by set.
package com.tortavik.bsp_core;

import java.util.List;

public final class BSPConfig {
    /** Names of the players BSP-Core treats as admins. */
    public static final Value<List<? extends String>> ADMINS = new Value<>(List.of());
    /** Dimensions (ids as "namespace:path") where totems may be placed. */
    public static final Value<List<? extends String>> TOTEM_DIMENSIONS = new Value<>(List.of("minecraft:overworld"));
    /** How far (blocks, each axis) from a totem a steal reaches. */
    public static final Value<Integer> STEAL_RADIUS = new Value<>(5);

    private BSPConfig() {}

    public static final class Value<T> {
        private volatile T value;

        Value(T value) {
            this.value = value;
        }

        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }
    }
}
