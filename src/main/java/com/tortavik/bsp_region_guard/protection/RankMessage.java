/*
 * Builds the kept-out text shown to a player who lacks a required rank. forPlayer gathers the
 * server's ladders and looks up the player's standing through RankUp, then hands them to build.
 * Because build takes the standing as a function of ladder name, it works from its arguments
 * alone. Its result is a title and an optional status line joined by a newline, which
 * Protection.tellTitle splits into title and subtitle.
 */
package com.tortavik.bsp_region_guard.protection;

import com.tortavik.bsp_region_guard.compat.RankUp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The kept-out text: a requirement line ("You need ... to enter") and, when the player's
 * standing on the ladder is known, a status line below it. A custom message replaces both,
 * with {@code {rank}} set to the required rank.
 */
public final class RankMessage {

    private RankMessage() {
    }

    /**
     * The kept-out message for one player across every ladder.
     *
     * @param ranks  the ranks that are required
     * @param custom a custom message, or null for the default wording
     */
    public static String forPlayer(ServerPlayer player, Set<String> ranks,
                                   @Nullable String custom) {
        MinecraftServer server = player.getServer();
        // With no server there are no ladders, so build always takes the name-listing branch.
        List<RankUp.Ladder> ladders = server == null ? List.of() : RankUp.ladders(server);
        return build(ranks, ladders,
                l -> server == null ? new RankUp.Standing(null, 0)
                        : RankUp.standing(server, player.getUUID(), l),
                custom);
    }

    public static String build(Set<String> ranks, List<RankUp.Ladder> ladders,
                               Function<String, RankUp.Standing> standing,
                               @Nullable String custom) {
        // the lowest required rung across every ladder
        RankUp.Ladder bestLadder = null;
        // Picks the required rung with the lowest index over every rank and ladder, keeping the
        // first on a tie; e.g. required ranks at index 2 and 4 give the index 2 rung.
        RankUp.Rung best = null;
        for (var g : ranks) {
            for (var ladder : ladders) {
                var r = ladder.rung(g);
                if (r != null && (best == null || r.index() < best.index())) {
                    best = r;
                    bestLadder = ladder;
                }
            }
        }
        String name;
        String title;
        String status = "";
        if (best != null) {
            name = name(best);
            // The ladder's name is only added when more than one ladder exists.
            String ladderNote = ladders.size() > 1 ? " (" + bestLadder.name() + " ladder)" : "";
            title = "You need " + name + ladderNote + " to enter";
            var s = standing.apply(bestLadder.name());
            // Status cases: no rung yet; exactly one rung below, which gives points left; further
            // below, which gives the step count; at or above the required rung, which leaves the
            // status empty.
            if (s.rung() == null) {
                status = "You have no rank on this ladder yet.";
            } else if (s.rung().index() == best.index() - 1) {
                // Clamped at zero, and grouped with commas in the root locale; e.g. needing 2000
                // with 500 gives "1,500 more points."
                long more = Math.max(0L, best.points() - s.points());
                status = "You are " + name(s.rung()) + ": "
                        + String.format(Locale.ROOT, "%,d", more) + " more points.";
            } else if (s.rung().index() < best.index()) {
                // E.g. required index 5 and player index 2 give "3 ranks to go".
                int steps = best.index() - s.rung().index();
                status = "You are " + name(s.rung()) + ", " + steps + " ranks to go.";
            }
        } else {
            // no ladder knows these ranks: list their names lowercased and sorted,
            // the last one joined with "or"
            var sorted = new TreeSet<String>();
            ranks.forEach(r -> sorted.add(r.toLowerCase(Locale.ROOT)));
            List<String> shown = new ArrayList<>(sorted);
            // E.g. {"Vip", "admin", "Mod"} gives "admin, mod or vip"; one rank gives just that
            // name, and an empty set gives an empty name.
            name = shown.size() <= 1 ? String.join("", shown)
                    : String.join(", ", shown.subList(0, shown.size() - 1))
                    + " or " + shown.get(shown.size() - 1);
            title = "You need to be " + name + " to enter";
        }
        // a custom message replaces the whole default text
        if (custom != null && !custom.isBlank()) {
            // A non-blank custom message drops both the title and the status; {rank} becomes the
            // chosen rung's name or the joined list.
            return custom.replace("{rank}", name);
        }
        return status.isEmpty() ? title : title + "\n" + status;
    }

    /** The rung's display name, falling back to its group name. */
    private static String name(RankUp.Rung r) {
        // Falls back to the group name when the display name is null or blank.
        return r.displayName() != null && !r.displayName().isBlank()
                ? r.displayName() : r.group();
    }
}
