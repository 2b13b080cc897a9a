/*
 * Reads Rank Up's ladders, a player's standing and rank checks through reflection, and turns Rank
 * Up's objects into the Rung, Ladder and Standing records. Every public read first checks
 * isPresent and then calls calls(), which resolves RankUpApi once, rejects an apiVersion below 2
 * and caches the three Methods in a volatile field. Any failure during that lookup sets unusable
 * permanently, so the lookup is never retried. Values are read from Rank Up's objects by calling
 * their public no-argument accessors by name. Any reflective, runtime or linkage failure during a
 * read gives the empty answer: no ladders, no rung with 0 points, or false.
 */
package com.tortavik.bsp_region_guard.compat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Optional integration with Rank Up, through reflection on its {@code api} (version 2 or
 * later). Fails closed: with Rank Up absent or unusable every check answers "no rank".
 */
public final class RankUp {

    public static final String MODID = "bsp_rankup";

    /** One rung of a ladder; the group is normalised to lower case. */
    public record Rung(String group, String displayName, int index, long points) {
    }

    /** A ladder and its rungs. */
    public record Ladder(String name, List<Rung> rungs) {
        @Nullable
        public Rung rung(String group) {
            // The query is lower-cased the same way rung() lower-cases stored groups, so "VIP"
            // finds a rung whose group was read as "Vip". The first match is returned, or null
            // when there is none.
            String g = group.toLowerCase(Locale.ROOT);
            for (Rung r : rungs) {
                if (r.group().equals(g)) {
                    return r;
                }
            }
            return null;
        }
    }

    /** A player's standing: the rung held (null = none) and the points. */
    public record Standing(@Nullable Rung rung, long points) {
        @Nullable
        public Rung rung() {
            return rung;
        }
    }

    private RankUp() {
    }

    /** Is Rank Up loaded (ModList)? */
    public static boolean isPresent() {
        // A missing ModList instance counts as not present.
        return ModList.get() != null
                && ModList.get().isLoaded(MODID);
    }

    // --- reflection seam --------------------------------------------------

    private record Calls(
            Method ladders,
            Method progressOf,
            Method hasRank) {
    }

    @Nullable
    private static volatile Calls calls;
    private static volatile boolean unusable;

    @Nullable
    private static Calls calls() {
        // Returns the cached Calls when set, and returns null without retrying once unusable is
        // set. The two volatile fields are written without a lock, so two threads may both resolve
        // the api, and each stores its own Calls.
        Calls c = calls;
        if (c != null || unusable) {
            return c;
        }
        try {
            Class<?> api = Class.forName("com.tortavik.bsp_rankup.api.RankUpApi");
            // apiVersion must return an Integer. Any other type throws, which is caught below and
            // marks the api unusable.
            int version = (int) api.getMethod("apiVersion").invoke(null);
            if (version < 2) {
                unusable = true; // api older than version 2 is not used
                return null;
            }
            // All three methods must exist. If any one is missing, the exception marks the api
            // unusable and nothing is cached.
            c = new Calls(
                    api.getMethod("ladders", MinecraftServer.class),
                    api.getMethod("progressOf", MinecraftServer.class, UUID.class, String.class),
                    api.getMethod("hasRank", MinecraftServer.class, UUID.class, String.class, String.class));
            calls = c;
            return c;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            unusable = true;
            return null;
        }
    }

    // --- the read surface ----------------------------------------------------------------

    /** Every loaded ladder; empty when Rank Up is absent or unusable. */
    public static List<Ladder> ladders(MinecraftServer server) {
        Calls c = isPresent() ? calls() : null;
        if (c == null) {
            return List.of();
        }
        try {
            // Each ladder is read through its name and rungs accessors, and each rung through
            // rung(). One malformed ladder or rung makes the whole result empty rather than
            // partial.
            List<Object> raw = (List<Object>) c.ladders().invoke(null, server);
            List<Ladder> out = new ArrayList<>();
            for (Object l : raw) {
                List<Rung> rungs = new ArrayList<>();
                for (Object r : (List<Object>) call(l, "rungs")) {
                    rungs.add(rung(r));
                }
                out.add(new Ladder((String) call(l, "name"), rungs));
            }
            return out;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return List.of();
        }
    }

    /** How a player stands on {@code ladder}; no rung and no points when unknown. */
    public static Standing standing(MinecraftServer server, UUID player, String ladder) {
        Calls c = isPresent() ? calls() : null;
        if (c == null) {
            return new Standing(null, 0);
        }
        try {
            @SuppressWarnings("unchecked")
            Optional<Object> p = (Optional<Object>) c.progressOf().invoke(null, server, player, ladder);
            if (p.isEmpty()) {
                return new Standing(null, 0);
            }
            Object info = p.get();
            Object held = call(info, "rank");
            // A null rank means the player has points but no rung. points must unbox from a Long,
            // or the cast throws and the empty Standing is returned.
            return new Standing(held == null ? null : rung(held), (long) call(info, "points"));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return new Standing(null, 0);
        }
    }

    /** Does the player hold one of {@code groups} on any loaded ladder, as Rank Up's
     *  {@code hasRank} answers it? Stops at the first hit. */
    public static boolean holdsAtLeast(MinecraftServer server, UUID player, Collection<String> groups) {
        Calls c = isPresent() ? calls() : null;
        if (c == null) {
            return false;
        }
        try {
            // ladders() already swallows its own failures, so a broken ladder list gives false
            // here. Example: with groups ["vip"] and ladders A then B, A's vip rung goes to
            // hasRank first, and B is checked only if A answers false.
            for (Ladder l : ladders(server)) {
                for (String group : groups) {
                    Rung r = l.rung(group);
                    // Only groups that exist as a rung on that ladder reach hasRank, and hasRank
                    // receives the lower-cased group from the rung.
                    if (r != null && (boolean) c.hasRank().invoke(null, server, player, l.name(), r.group())) {
                        return true;
                    }
                }
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * The group is lower-cased here so that Ladder.rung can match case-insensitively. index and
     * points must unbox from Integer and Long, or the cast throws.
     */
    private static Rung rung(Object r) throws ReflectiveOperationException {
        return new Rung(((String) call(r, "group")).toLowerCase(Locale.ROOT),
                (String) call(r, "displayName"),
                (int) call(r, "index"),
                (long) call(r, "points"));
    }

    /**
     * Calls a public method with no arguments, by name, on the object's runtime class.
     */
    private static Object call(Object target, String accessor) throws ReflectiveOperationException {
        return target.getClass().getMethod(accessor).invoke(target);
    }
}
