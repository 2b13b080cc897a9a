package com.tortavik.bsp_region_guard.flag;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Every registered flag, kept in registration order and looked up by name.
 */
public final class FlagRegistry {
    private static final Map<String, Flag<?>> FLAGS = new LinkedHashMap<>();

    private FlagRegistry() {
    }

    /**
     * Register a flag under its name. Registering the same instance again is
     * allowed; a different flag with a taken name is rejected.
     */
    public static synchronized <F extends Flag<?>> F register(F flag) {
        Flag<?> previous = FLAGS.putIfAbsent(flag.name(), flag);
        if (previous != null && previous != flag) {
            throw new IllegalStateException("a flag named '" + flag.name() + "' is already registered");
        }
        return flag;
    }

    public static @Nullable Flag<?> get(String name) {
        return FLAGS.get(name.toLowerCase(Locale.ROOT));
    }

    public static Collection<Flag<?>> all() {
        return Collections.unmodifiableCollection(FLAGS.values());
    }

    public static Collection<String> names() {
        return Collections.unmodifiableSet(FLAGS.keySet());
    }
}
