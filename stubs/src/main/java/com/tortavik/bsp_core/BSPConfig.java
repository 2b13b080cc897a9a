// Stand-in for BSP-Core's BSPConfig: its settings, in BSP-Core's common config file (bsp_core-common.toml
// in the config folder), read live; set changes a value until the file is loaded again.
package com.tortavik.bsp_core;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public final class BSPConfig {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    /** Names of the players BSP-Core treats as admins. */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ADMINS = BUILDER
            .comment("Names of the players BSP-Core treats as admins.")
            .defineListAllowEmpty("admins", List.of(), o -> o instanceof String);
    /** Dimensions (ids as "namespace:path") where totems may be placed. */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> TOTEM_DIMENSIONS = BUILDER
            .comment("Dimensions (ids as \"namespace:path\") where totems may be placed.")
            .defineListAllowEmpty("totemDimensions", List.of("minecraft:overworld"), o -> o instanceof String);
    /** How far (blocks, each axis) from a totem a steal reaches. */
    public static final ForgeConfigSpec.IntValue STEAL_RADIUS = BUILDER
            .comment("How far (blocks, each axis) from a totem a steal reaches.")
            .defineInRange("stealRadius", 5, 1, 64);

    public static final ForgeConfigSpec SPEC = BUILDER.build();

    private BSPConfig() {}
}
