/*
 * Reads BSP-Teleport's server name and warp names through reflection, and only after ModList
 * reports the mod as loaded. Each call looks up BspTeleportApi by name, gets an instance from its
 * static get method and invokes the accessor on that instance. Nothing is cached between calls,
 * and any reflective, runtime or linkage failure becomes null, which callers must treat as no
 * answer.
 */
package com.tortavik.bsp_region_guard.compat;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Optional integration with BSP-Teleport.
 *
 * <p>Its api is reached by reflection, behind an {@link #isPresent()} check, and resolved
 * per call rather than cached, so nothing here links BSP-Teleport's classes.
 */
public final class BspTeleport {

    public static final String MODID = "bsp_teleport";

    private BspTeleport() {
    }

    /** Is BSP-Teleport loaded (ModList)? Every method below checks this first. */
    public static boolean isPresent() {
        return ModList.get().isLoaded(MODID);
    }

    /**
     * This server's name as BSP-Teleport reports it
     * ({@code com.tortavik.bsp_teleport.api.BspTeleportApi.serverName}).
     * {@code null} when BSP-Teleport is absent or the call fails.
     */
    @Nullable
    public static String serverName() {
        if (!isPresent()) {
            return null;
        }
        try {
            Class<?> api = Class.forName("com.tortavik.bsp_teleport.api.BspTeleportApi");
            // get is invoked as a static method, and its result is the target of serverName. An
            // answer that is not a String throws ClassCastException, which is caught below, so the
            // method returns null.
            Object instance = api.getMethod("get").invoke(null);
            return (String) api.getMethod("serverName").invoke(instance);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * The non-blank warp names from BSP-Teleport (api.BspTeleportApi.warps).
     * {@code null} when BSP-Teleport is absent, the answer is not a list, or the call fails.
     */
    @Nullable
    public static List<String> warpNames() {
        if (!isPresent()) {
            return null;
        }
        try {
            Class<?> api = Class.forName("com.tortavik.bsp_teleport.api.BspTeleportApi");
            Object instance = api.getMethod("get").invoke(null);
            Object list = api.getMethod("warps").invoke(instance);
            if (!(list instanceof List<?> warps)) {
                return null;
            }
            List<String> out = new ArrayList<>();
            for (Object w : warps) {
                // Each warp's name is read through that warp's own public name method. A warp
                // without one, or a null entry, makes the whole result null, while a name that is
                // not a String or is blank is only skipped.
                Object name = w.getClass().getMethod("name").invoke(w);
                if (name instanceof String s && !s.isBlank()) {
                    out.add(s);
                }
            }
            return out;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }
}
