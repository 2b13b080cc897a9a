package com.tortavik.bsp_region_guard.compat;

import com.tortavik.bsp_region_guard.BSPRegionGuard;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;

import org.jetbrains.annotations.Nullable;

/**
 * Bridge to LuckPerms, reached either directly through {@code LuckPermsProvider}
 * or, failing that, reflectively through the LuckPerms Bukkit plugin's own
 * classloader.
 */
public final class LuckPermsBridge {

    private static final String PROVIDER = "net.luckperms.api.LuckPermsProvider";

    /** How LuckPerms is reached. */
    public enum Route {
        /** No LuckPerms reachable by either route. */
        NONE,
        /** {@code LuckPermsProvider} on our own classloader. */
        FORGE,
        /** {@code LuckPermsProvider} from the LuckPerms plugin's classloader, used reflectively. */
        BUKKIT
    }

    /**
     * The provider instance found through the Bukkit plugin, captured at
     * detection since its class lives on the plugin's classloader.
     */
    private static @Nullable Object bukkitApi;

    /** null until first detection. */
    private static @Nullable Route route;

    private LuckPermsBridge() {
    }

    /** Whether LuckPerms is reachable through {@link #route}. */
    public static boolean isPresent() {
        return route() != Route.NONE;
    }

    /** Detected once and cached until {@link #reset()}. */
    public static Route route() {
        if (route == null) {
            route = detect();
            if (route != Route.NONE) {
                BSPRegionGuard.LOGGER.info("LuckPerms reached through the {} edition", route == Route.FORGE ? "Forge" : "Bukkit");
            }
        }
        return route;
    }

    private static Route detect() {
        // Direct route: LuckPermsProvider.get() throws IllegalStateException
        // when the class is present but no API is registered.
        try {
            Class.forName(PROVIDER);
            LuckPermsProvider.get();
            return Route.FORGE;
        } catch (ClassNotFoundException | NoClassDefFoundError | IllegalStateException e) {
            // Fall through to the Bukkit route.
        }
        try {
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            Object pluginManager = bukkit.getMethod("getPluginManager").invoke(null);
            if (pluginManager == null)
                return Route.NONE;
            Object plugin = pluginManager.getClass().getMethod("getPlugin", String.class).invoke(pluginManager, "LuckPerms");
            if (plugin == null)
                return Route.NONE;
            // Load the provider from the plugin's own classloader.
            Class<?> provider = plugin.getClass().getClassLoader().loadClass(PROVIDER);
            bukkitApi = provider.getMethod("get").invoke(null);
            return bukkitApi != null ? Route.BUKKIT : Route.NONE;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            BSPRegionGuard.LOGGER.debug("LuckPerms not reachable through Bukkit: {}", e.toString());
            return Route.NONE;
        }
    }

    /** Forgets the cached route so the next {@link #route()} detects again. */
    public static void reset() {
        route = null;
        bukkitApi = null;
    }

    /**
     * The player's primary and inherited group names, lowercased. Empty when
     * LuckPerms is unreachable, the user is not loaded, or the lookup fails.
     */
    public static Set<String> groupsOf(UUID player) {
        return switch (route()) {
            case FORGE -> {
                try {
                    User user = LuckPermsProvider.get().getUserManager().getUser(player);
                    if (user == null)
                        yield Collections.emptySet();
                    // The primary group plus every inherited one.
                    Set<String> out = new TreeSet<>();
                    out.add(user.getPrimaryGroup().toLowerCase(Locale.ROOT));
                    for (Group g : user.getInheritedGroups(user.getQueryOptions()))
                        out.add(g.getName().toLowerCase(Locale.ROOT));
                    yield out;
                } catch (RuntimeException e) {
                    BSPRegionGuard.LOGGER.warn("LuckPerms user lookup failed", e);
                    yield Collections.emptySet();
                }
            }
            case BUKKIT -> {
                // Same calls as above, made reflectively on the plugin's instance.
                try {
                    Object userManager = call(bukkitApi, "getUserManager");
                    Object user = userManager.getClass().getMethod("getUser", UUID.class).invoke(userManager, player);
                    if (user == null)
                        yield Collections.emptySet();
                    Set<String> out = new TreeSet<>();
                    out.add(((String) call(user, "getPrimaryGroup")).toLowerCase(Locale.ROOT));
                    Object queryOptions = call(user, "getQueryOptions");
                    // Looked up by name, since its parameter type lives on the
                    // plugin's classloader.
                    Method inherited = find(user.getClass(), "getInheritedGroups");
                    Collection<?> groups = (Collection<?>) inherited.invoke(user, queryOptions);
                    for (Object g : groups)
                        out.add(((String) call(g, "getName")).toLowerCase(Locale.ROOT));
                    yield out;
                } catch (ReflectiveOperationException | RuntimeException e) {
                    BSPRegionGuard.LOGGER.warn("LuckPerms (Bukkit) user lookup failed", e);
                    yield Collections.emptySet();
                }
            }
            case NONE -> Collections.emptySet();
        };
    }

    /** The loaded group names, sorted; empty when LuckPerms is unreachable or the lookup fails. */
    public static List<String> groupNames() {
        return switch (route()) {
            case FORGE -> {
                try {
                    yield LuckPermsProvider.get().getGroupManager().getLoadedGroups().stream()
                            .map(Group::getName).sorted().toList();
                } catch (RuntimeException e) {
                    BSPRegionGuard.LOGGER.warn("LuckPerms group lookup failed", e);
                    yield Collections.emptyList();
                }
            }
            case BUKKIT -> {
                try {
                    Object groupManager = call(bukkitApi, "getGroupManager");
                    Collection<?> groups = (Collection<?>) call(groupManager, "getLoadedGroups");
                    Set<String> names = new TreeSet<>();
                    for (Object g : groups)
                        names.add((String) call(g, "getName"));
                    yield List.copyOf(names);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    BSPRegionGuard.LOGGER.warn("LuckPerms (Bukkit) group lookup failed", e);
                    yield Collections.emptyList();
                }
            }
            case NONE -> Collections.emptyList();
        };
    }

    /** Invokes a zero-argument method reflectively. */
    private static Object call(Object target, String method) throws ReflectiveOperationException {
        return find(target.getClass(), method).invoke(target);
    }

    /** The first public method with the given name. */
    private static Method find(Class<?> type, String name) throws NoSuchMethodException {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
