// Stand-in for Forge's ModConfig: one config file a mod registered, with its type, spec and file name.
package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;

public record ModConfig(Type type, ForgeConfigSpec spec, String fileName) {
    /** SERVER files live in the world's serverconfig folder, COMMON and CLIENT in config/. */
    public enum Type { COMMON, CLIENT, SERVER }
}
