/*
 * Command-side edits on regions, borders and world settings. Each static method checks its input,
 * changes a Region or a level's stored data, calls store.touch so the change is saved, and returns
 * a Result whose message is shown to the player as it stands. Most methods open with guard clauses
 * that return Result.fail, so nothing is changed when any check fails. A mine and the region at
 * its id plus "_shell" are kept together: removing, renaming and adding a shell all find it
 * through that fixed suffix. A rename must pass idProblem before moveId runs, and moveId carries
 * the new id into the plot map history, office lists and plot block backups.
 */
package com.tortavik.bsp_region_guard.command;

import com.tortavik.bsp_region_guard.api.Border;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.claim.ClaimData;
import com.tortavik.bsp_region_guard.claim.ClaimFlags;
import com.tortavik.bsp_region_guard.claim.OfficeLists;
import com.tortavik.bsp_region_guard.claim.OwnerFlags;
import com.tortavik.bsp_region_guard.claim.PlotBlocks;
import com.tortavik.bsp_region_guard.claim.PlotLook;
import com.tortavik.bsp_region_guard.claim.PlotMap;
import com.tortavik.bsp_region_guard.claim.Prices;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.flag.Flag;
import com.tortavik.bsp_region_guard.flag.FlagContext;
import com.tortavik.bsp_region_guard.flag.FlagLocation;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.flag.StateFlag;
import com.tortavik.bsp_region_guard.mine.MineData;
import com.tortavik.bsp_region_guard.mine.Mines;
import com.tortavik.bsp_region_guard.protection.EdgeLinks;
import com.tortavik.bsp_region_guard.protection.TotemRule;
import com.tortavik.bsp_region_guard.protection.WorldBorders;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionQuery;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;
import com.tortavik.bsp_region_guard.selection.Selection;
import com.tortavik.bsp_region_guard.selection.Selections;
import com.tortavik.bsp_region_guard.trigger.Trigger;
import com.tortavik.bsp_region_guard.trigger.Triggers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Region edits.
 *
 * <p>Each edit changes a region, marks the store dirty, and returns the
 * chat line for the change.
 *
 * <p>Detail that every edit must honor lives here once: removing a mine's
 * region removes its shell too; redefining bounds rejects heights the world
 * cannot hold.
 */
public final class RegionEdits {
    /**
     * Everything here is static, so the class is never instantiated.
     */
    private RegionEdits() {}

    /** The success or failure of an edit, in the words shown to the player. */
    public record Result(boolean ok, String message) {
        /**
         * Success and failure are built through these two factories; only the edge link edits call
         * the record constructor, to copy an outcome's flag and text unchanged.
         */
        static Result ok(String message) { return new Result(true, message); }
        static Result fail(String message) { return new Result(false, message); }
    }

    /** The wand selection, if it really is a cuboid in the player's level. */
    public static @Nullable Cuboid selectionIn(ServerPlayer player) {
        // The stored selection's cuboid can be null; that case and a selection made in another
        // dimension both end in null below, so callers need only one null check.
        Selection sel = Selections.of(player);
        Cuboid it = sel.cuboid();
        // The selection's dimension must equal the key read from the player's current level, so a
        // cuboid picked in one world cannot be applied in another.
        return (it != null && player.m_284548_().m_46472_().equals(sel.dimension())) ? it : null;
    }

    /** Create a protected region; {@code box} may be null to leave it without corners yet. */
    public static Result create(ServerLevel level, String id, @Nullable Cuboid box, int priority) {
        // The reserved id gets its own refusal before validateId runs, and trimming with a
        // case-insensitive match also refuses " __GLOBAL__ ". A null id skips this check and is
        // left to Region.validateId.
        if (id != null && id.trim().equalsIgnoreCase("__global__")) {
            return Result.fail("That id belongs to the world default (D189).");
        }
        // Heights are only checked when corners are given; a null box stores Region.NO_CORNERS and
        // has no heights to check.
        String bad = box == null ? null : heightProblem(level, box);
        if (bad != null) return Result.fail(bad);
        try {
            // An IllegalArgumentException or IllegalStateException from validateId, the
            // constructor or the store's add becomes a failed result carrying the exception's own
            // message.
            Region r = new Region(Region.validateId(id), level.m_46472_(),
                box == null ? Region.NO_CORNERS : box, RegionType.PROTECTED);
            // The priority is set before add, so the region enters the store with its final
            // priority.
            r.setPriority(priority);
            RegionStore.get(level).add(r);
            if (box == null) {
                return Result.ok("Region " + r.id() + " created without corners; it protects nothing yet. "
                    + "Set them on the plot map (SET CORNERS), with the wand and /rg redefine " + r.id()
                    + ", or by typing them: /rg redefine " + r.id() + " <x1 y1 z1> <x2 y2 z2>.");
            }
            // The reply echoes the box and its volume, so the player can compare the region with
            // what they selected.
            return Result.ok("Region " + r.id() + " created: " + box + ", " + box.volume() + " blocks, priority " + priority + ".");
        } catch (IllegalArgumentException | IllegalStateException e) {
            return Result.fail(e.getMessage());
        }
    }

    /** Why these heights are wrong here, or null when they fit this world. */
    public static @Nullable String heightProblem(ServerLevel level, Cuboid box) {
        // The allowed range is inclusive at both ends: the bottom comes from m_141937_ and the top
        // is m_151558_ minus one. With 0 and 256 these give 0 to 255, so maxY 255 passes and maxY
        // 256 is refused. Only Y is checked; X and Z are never limited here.
        int bottom = level.m_141937_();
        int top = level.m_151558_() - 1;
        return box.minY() < bottom || box.maxY() > top
            ? "Heights in " + level.m_46472_().m_135782_() + " run from " + bottom + " to " + top + "."
            : null;
    }

    /** Change a region's bounds. Refuses heights the world cannot hold. */
    public static Result redefine(ServerLevel level, RegionStore store, Region r, @Nullable Cuboid box) {
        // The global check comes before the null-box check, so the world default gets its own
        // message even when no selection was given.
        if (r.isGlobal()) return Result.fail("The world default has no bounds.");
        // A null box means the caller had no usable selection, which is why the shared selection
        // message is used.
        if (box == null) return Result.fail(RegionEdits.NO_SELECTION);
        String bad = heightProblem(level, box);
        if (bad != null) return Result.fail(bad);
        // Bounds are changed on the region in place, and the following touch is what marks the
        // store dirty so the new bounds are saved.
        r.setBounds(box);
        store.touch(r);
        return Result.ok("Region " + r.id() + " now covers " + box + ": "
            + box.sizeX() + " x " + box.sizeY() + " x " + box.sizeZ() + ".");
    }

    /** Resize from six numbers: the two corners, whole blocks, x y z to x y z. */
    public static Result resize(ServerLevel level, RegionStore store, Region r, String corners) {
        // The trimmed text is split on runs of whitespace or commas, so "1,2,3 4 5 6" and "1 2 3,
        // 4 5 6" both give six parts. Trimming first keeps leading spaces from producing an empty
        // first part.
        String[] parts = corners.trim().split("[\\s,]+");
        if (parts.length != 6) return Result.fail("Give both corners as six numbers: x1 y1 z1 x2 y2 z2.");
        int[] v = new int[6];
        try {
            // Any part that is not an int fails the whole input. No range check is made here; the
            // Y values are checked later by redefine through heightProblem.
            for (int i = 0; i < 6; i++) v[i] = Integer.parseInt(parts[i]);
        } catch (NumberFormatException e) {
            return Result.fail("Corners are whole numbers: x1 y1 z1 x2 y2 z2.");
        }
        // The parsed corners go through redefine, so the global, height and touch rules are the
        // same as for a wand selection.
        return redefine(level, store, r, Cuboid.of(new BlockPos(v[0], v[1], v[2]), new BlockPos(v[3], v[4], v[5])));
    }

    /** Stretch a footprint from the world's bottom to the world's top. */
    public static Cuboid verticalFill(ServerLevel level, Cuboid box) {
        // X and Z come from the box, and Y is replaced by the same inclusive range that
        // heightProblem accepts, so the result always passes that check.
        return new Cuboid(box.minX(), level.m_141937_(), box.minZ(),
            box.maxX(), level.m_151558_() - 1, box.maxZ());
    }

    /** The region's footprint, stretched to the world's full-height column. */
    public static Result verticalFill(ServerLevel level, RegionStore store, Region r) {
        // Both guards come before the stretch: the world default has nothing to stretch, and a
        // region without corners has no footprint to read.
        if (r.isGlobal()) return Result.fail("The world default already covers the whole world.");
        if (!r.hasCorners()) {
            return Result.fail(r.id() + " has no corners yet. Set them first; corners clicked on the plot map span the whole height anyway.");
        }
        // The stretched box goes through redefine, so the region is touched and the reply has the
        // usual size wording.
        return redefine(level, store, r, verticalFill(level, r.bounds()));
    }

    /** The same stretch for the wand selection; the selection still has to exist first. */
    public static Result verticalFillSelection(ServerPlayer player) {
        // Only the player's own selection changes, not any region; without a cuboid in the current
        // level there is nothing to stretch.
        Cuboid box = selectionIn(player);
        if (box == null) return Result.fail(RegionEdits.NO_SELECTION);
        Cuboid tall = verticalFill(player.m_284548_(), box);
        // The stored selection is replaced under the current level's key. Sync follows the set, so
        // the pushed state already holds the stretched box.
        Selections.of(player).set(player.m_284548_().m_46472_(), tall);
        Selections.sync(player);
        return Result.ok("Selection stretched to the whole height: " + tall + ".");
    }

    /** Delete a region; a mine's shell goes with it, never alone. */
    public static Result remove(RegionStore store, Region r) {
        if (r.isGlobal()) return Result.fail("The world default can't be removed.");
        try {
            // The shell is looked up before the mine is removed, while the mine's id and type can
            // still be read. Removing a shell region directly never touches its mine.
            Region shell = shellOf(store, r);
            store.remove(r.id());
            // Only a shell that shellOf accepted is removed with the mine; a region of another
            // type at the suffixed id stays.
            if (shell != null) {
                store.remove(shell.id());
                return Result.ok("Region " + r.id() + " removed, with its shell " + shell.id() + ".");
            }
            return Result.ok("Region " + r.id() + " removed.");
        } catch (IllegalArgumentException | IllegalStateException e) {
            return Result.fail(e.getMessage());
        }
    }

    /**
     * Any int is accepted, negative values included. Only the world default refuses, because its
     * place is fixed lowest.
     */
    public static Result priority(RegionStore store, Region r, int priority) {
        if (r.isGlobal()) return Result.fail("The world default always has the lowest priority.");
        r.setPriority(priority);
        store.touch(r);
        return Result.ok("Region " + r.id() + " priority is now " + priority + ".");
    }

    /** Set (or, with none/-, clear) the parent region. Cycles are refused. */
    public static Result parent(RegionStore store, Region r, String parentId) {
        String p = parentId.trim();
        // Blank, "none" in any case, or "-" all clear the parent. This runs before the global
        // guard, so clearing the world default's parent still succeeds and touches the store.
        if (p.isEmpty() || p.equalsIgnoreCase("none") || p.equals("-")) {
            r.setParentId(null);
            store.touch(r);
            return Result.ok("Region " + r.id() + " has no parent now.");
        }
        if (r.isGlobal()) return Result.fail("The world default has no parent.");
        Region parent = store.get(p);
        if (parent == null) return Result.fail("No region named '" + p + "' in this world.");
        if (parent.isGlobal()) return Result.fail("Every region already falls back to the world default; it can't be a parent (D189).");
        // A region cannot be its own parent, and the store's ancestor test catches longer loops.
        // Example: C's parent is B and B's parent is A; making C the parent of A would lead from A
        // back to A, so it is refused.
        if (parent == r || store.isAncestor(r, parent)) {
            return Result.fail("That would make a loop of parents.");
        }
        r.setParentId(parent.id());
        store.touch(r);
        return Result.ok("Region " + r.id() + " now inherits from " + parent.id() + ".");
    }

    /** Set a region's kind. Claims and plots only in worlds that allow them. */
    public static Result type(ServerLevel level, RegionStore store, Region r, String typeKey) {
        // The key is lowercased with Locale.ROOT, so "Claim" and "CLAIM" work on every server
        // locale.
        RegionType type = RegionType.byKey(typeKey.trim().toLowerCase(Locale.ROOT));
        // GLOBAL can never be assigned and the world default can never change type; both fall into
        // the same refusal that lists the valid types.
        if (type == null || type == RegionType.GLOBAL || r.isGlobal()) {
            return Result.fail("Types: protected, plot_for_sale, open_for_buying, claim, mine.");
        }
        // Only a protected region may be left without corners; every other type needs bounds to
        // work on.
        if (type != RegionType.PROTECTED && !r.hasCorners()) {
            return needsCorners(r, "be a " + type.key().replace('_', ' ') + " region");
        }
        // The three types that can be bought or owned are refused in worlds where TotemRule does
        // not allow claims; mines and protected regions are not affected.
        if ((type == RegionType.CLAIM || type == RegionType.PLOT_FOR_SALE || type == RegionType.OPEN_FOR_BUYING)
            && !TotemRule.claimsAllowedIn(level)) {
            return Result.fail(TotemRule.plotsRefused(level));
        }
        if (type == RegionType.MINE) {
            // Mines.makeMine does the whole conversion, so no setType or touch is done here on
            // this branch.
            Mines.makeMine(store, r);
        } else {
            // Becoming a plot for sale starts from fresh member lists; a plot
            // that already is one keeps its lists.
            if (type == RegionType.PLOT_FOR_SALE && r.type() != RegionType.PLOT_FOR_SALE) {
                OwnerFlags.resetMembers(r);
            }
            r.setType(type);
            store.touch(r);
        }
        return Result.ok("Region " + r.id() + " is now a " + type.key().replace('_', ' ') + " region.");
    }

    /**
     * Change a region's display name, and so its id. The id follows the name.
     * With no name left, the id stays and the name becomes the id again.
     */
    public static Result rename(RegionStore store, Region r, String name) {
        String trimmed = name.trim();
        // The world default and a blank name keep the current id. Otherwise idFor turns the name
        // into an id, which can come back empty when the name has no letter or digit.
        String newId = r.isGlobal() || trimmed.isEmpty() ? r.id() : idFor(trimmed);
        if (newId.isEmpty()) return Result.fail("A name needs at least one letter or digit.");
        String oldId = r.id();
        Region now = r;
        if (!newId.equals(oldId)) {
            // idProblem must pass before moveId runs, because moveId relies on the caller having
            // checked the new id.
            String refused = idProblem(store, r, newId);
            if (refused != null) return Result.fail(refused);
            now = moveId(store, r, newId);
        }
        // The name is set on the region moveId returned, since renameId can hand back a different
        // object. A blank name resets the display name to the current id.
        now.setName(trimmed.isEmpty() ? now.id() : trimmed);
        store.touch(now);
        return Result.ok(newId.equals(oldId)
            ? "Region " + now.id() + " is now called \"" + now.name() + "\"."
            : "Region " + oldId + " is now " + now.id() + ", called \"" + now.name() + "\".");
    }

    /**
     * Why {@code newId} cannot be this region's id, or null when it can.
     * The world default keeps its id; a mine with a shell needs a new id
     * whose shell id still fits in 32 characters.
     */
    public static @Nullable String idProblem(RegionStore store, Region r, String newId) {
        // The checks run in this order and the first reason found is returned: the global id, the
        // reserved name, validateId's rules, a clash with an existing id, and then the shell's
        // limits.
        if (r.isGlobal()) return "The world default keeps its id.";
        if (newId.equals("__global__")) return "That id belongs to the world default (D189).";
        try {
            Region.validateId(newId);
        } catch (IllegalArgumentException e) {
            return "Ids: " + e.getMessage() + ".";
        }
        if (store.has(newId)) return "A region with the id " + newId + " already exists; pick another name.";
        // Unlike shellOf, this looks only at whether a region exists at the suffixed id, whatever
        // its type. That matches moveId, which moves whatever sits there.
        if (store.get(r.id() + SHELL) != null) {
            // Two ids move as one here, so both must fit the limit.
            if ((newId + SHELL).length() > Region.MAX_ID_LENGTH) {
                return "A mine with a shell takes ids of at most "
                    + (Region.MAX_ID_LENGTH - SHELL.length()) + " characters, so "
                    + newId + SHELL + " still fits.";
            }
            // The shell's new id must be free too, or the mine would move and its shell could not
            // follow.
            if (store.has(newId + SHELL)) {
                return "A region with the id " + newId + SHELL + " already exists, so the mine's shell could not follow.";
            }
        }
        return null;
    }

    /**
     * The suffix that links a mine to its shell; the length rules in idProblem and mineShell
     * depend on its six characters.
     */
    private static final String SHELL = "_shell";

    /** The protective shell that goes with a mine, or null when there is none. */
    public static @Nullable Region shellOf(RegionStore store, Region mine) {
        // Only mines have shells, and only a PROTECTED region at the suffixed id counts as one, so
        // remove leaves a region of any other type at that id alone.
        if (mine.type() != RegionType.MINE) return null;
        Region shell = store.get(mine.id() + SHELL);
        return shell != null && shell.type() == RegionType.PROTECTED ? shell : null;
    }

    /**
     * Move a region to a new id, the mine's shell moving with it. A name that
     * was only the old id follows to the new one; every other name survives.
     * The caller has accepted the id with {@link #idProblem}. The plot map
     * history, office lists and plot block backups follow the new id too.
     */
    public static Region moveId(RegionStore store, Region r, String newId) {
        String oldId = r.id();
        // The shell is fetched by the old id before anything is renamed, because the old id no
        // longer leads to the mine once renameId has run. There is no type check here, so whatever
        // region holds that id moves.
        Region shell = store.get(oldId + SHELL);
        Region now = store.renameId(r, newId);
        // The name follows only when it was exactly the old id; a name the player chose stays as
        // it is.
        if (now.name().equals(oldId)) now.setName(newId);
        if (shell != null) {
            Region movedShell = store.renameId(shell, newId + SHELL);
            // The shell's name follows by the same rule, and the shell is touched here because the
            // caller only touches the mine.
            if (movedShell.name().equals(oldId + SHELL)) {
                movedShell.setName(newId + SHELL);
                store.touch(movedShell);
            }
        }
        // The dimension key's text is used as the plot map history key for both the mine's id and
        // the shell's id below.
        String dim = now.dimension().m_135782_().toString();
        PlotMap.renameInHistory(dim, oldId, newId);
        // Office lists belong to a loaded ServerLevel, so they are only updated while a server is
        // running and the region's level can be found.
        if (now.dimension() != null && ServerLifecycleHooks.getCurrentServer() != null) {
            ServerLevel lvl = ServerLifecycleHooks.getCurrentServer().m_129880_(now.dimension());
            if (lvl != null) OfficeLists.get(lvl).renamed(oldId, newId);
        }
        // The shell's plot map history entry is renamed whether or not a shell was found above.
        PlotMap.renameInHistory(dim, oldId + SHELL, newId + SHELL);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Plot block backups are kept per server, so they are only renamed when a current server
        // exists.
        if (server != null) PlotBlocks.renameBackups(server, oldId, newId);
        return now;
    }

    /** The region id for a display name. */
    public static String idFor(String name) {
        // Delegates to Region.idFor, so rename and idProblem use the same id rules as region
        // creation.
        return Region.idFor(name);
    }

    /** Add/remove a person; returns true when the list changed. */
    public static boolean person(RegionStore store, Region r, UUID who, boolean owner, boolean add) {
        // owner picks the list and add picks the operation. The store is touched even when nothing
        // changed, and the boolean lets the caller word its own reply.
        boolean changed = owner ? (add ? r.addOwner(who) : r.removeOwner(who))
                                : (add ? r.addMember(who) : r.removeMember(who));
        store.touch(r);
        return changed;
    }

    /** Add/remove a rank from the region's allow-rank list. */
    public static Result rank(RegionStore store, Region r, String rank, boolean add) {
        // The store is touched even when the rank was already present or absent. Only the reply
        // lowercases the rank; what is stored is left to addRank and removeRank.
        boolean changed = add ? r.addRank(rank) : r.removeRank(rank);
        store.touch(r);
        return Result.ok(changed
            ? "Rank " + rank.toLowerCase(Locale.ROOT) + (add ? " may now enter " : " removed from ") + r.id() + "."
            : "Nothing changed.");
    }

    /**
     * Set a flag's value from its text form, or clear it when {@code value}
     * is null/blank. {@code context} is handed to the flag's parser.
     */
    public static Result flag(RegionStore store, Region r, Flag<?> flag,
            @Nullable String value, FlagContext context) {
        // A null or blank value clears the flag instead of being given to the parser, so clearing
        // can never fail a parse.
        if (value == null || value.isBlank()) {
            r.setFlag(flag, null);
            store.touch(r);
            return Result.ok(r.id() + " " + flag.name() + " cleared.");
        }
        try {
            // The trimmed text goes to the flag's parser through setParsed, which ties the parsed
            // value to the flag's own type for setFlag.
            setParsed(r, flag, value.trim(), context);
            store.touch(r);
            // The reply reads the stored value back and formats it, so the player sees the
            // parser's normalised form rather than their own typing.
            return Result.ok(r.id() + " " + flag.name() + " set to " + formatAny(flag, r.flag(flag)) + ".");
        } catch (IllegalArgumentException e) {
            return Result.fail(flag.name() + ": " + e.getMessage());
        }
    }

    /**
     * Set a flag on the visitors list or on one owners/members list. Only
     * regions with owners and members lists take the latter, and only for
     * player state flags.
     */
    public static Result listFlag(RegionStore store, Region r, String list, Flag<?> flag,
            @Nullable String value, FlagContext context) {
        // "visitors" means the region's own flags, so that list always goes through the plain flag
        // path, even for regions without owner lists.
        if (list.equals("visitors")) {
            return flag(store, r, flag, value, context);
        }
        if (!OwnerFlags.hasLists(r)) {
            return Result.fail("Only plots for sale, claims and open areas have owners and members lists.");
        }
        // Only StateFlags that OwnerFlags counts as player flags can differ per list; every other
        // flag falls through to the refusal at the end.
        if (OwnerFlags.isPlayerFlag(flag) && flag instanceof StateFlag sf) {
            State state = parseState(value);
            // parseState returns null both for a blank value and for an unknown word. The extra
            // non-blank test tells them apart, so "" clears while "maybe" is refused.
            if (value != null && !value.isBlank() && state == null) {
                return Result.fail("Use allow, deny or clear.");
            }
            OwnerFlags.set(r, list, sf, state);
            store.touch(r);
            return Result.ok(r.id() + " " + flag.name() + " for " + list + (state == null ? " cleared." : " set to " + state.key() + "."));
        }
        return Result.fail(flag.name() + " has one value for everyone. Set it without a list.");
    }

    /** The state of a word, or null for empty. Null for a bad word too; the caller says so. */
    public static @Nullable State parseState(@Nullable String value) {
        // A blank or null value is caught before State.parse runs, so the parser only sees
        // trimmed, non-empty text.
        return (value == null || value.isBlank()) ? null : State.parse(value.trim());
    }

    /** Flip whether a region's buyers may set a flag. */
    public static Result buyerFlag(RegionStore store, Region r, Flag<?> flag) {
        if (!OwnerFlags.hasLists(r)) {
            return Result.fail("Only plots for sale, claims and open areas have a buyer.");
        }
        // A mutable copy of the current allowed names is taken, so the list returned by ClaimFlags
        // is never changed in place.
        List<String> now = new ArrayList<>(ClaimFlags.allowedFor(store, r));
        // remove returns true when the name was present, so on becomes false and the name stays
        // out; otherwise it is added at the end. Example: "a,b" toggled with b gives "a", and
        // toggled with c gives "a,b,c".
        boolean on = !now.remove(flag.name());
        if (on) now.add(flag.name());
        // The list is written as comma-joined text under playerFlags, and an empty list is written
        // as "-" rather than as an empty string.
        r.typeData().m_128359_("playerFlags", now.isEmpty() ? "-" : String.join(",", now));
        store.touch(r);
        return Result.ok("Buyers of " + r.id() + (on ? " may now set " : " may no longer set ") + flag.name() + ".");
    }

    /**
     * Binds the wildcard type, so the value the flag parses is the one it is set with; a parse
     * failure throws before setFlag runs.
     */
    @SuppressWarnings("unchecked")
    private static <T> void setParsed(Region r, Flag<T> flag, String value, FlagContext context) {
        r.setFlag(flag, flag.parse(value, context));
    }

    /**
     * The unchecked cast lets any stored value reach the flag's formatter. The value was read from
     * the same flag, so the types match when it runs.
     */
    @SuppressWarnings("unchecked")
    static <T> String formatAny(Flag<T> flag, Object value) {
        return flag.format((T) value);
    }

    /** Replace the wand selection with a region's bounds. */
    public static Result selectBounds(ServerPlayer player, Region r) {
        // Null bounds mean the world default. A region that has bounds but no corners gets the
        // shared corner refusal on the next line instead.
        if (r.bounds() == null) return Result.fail("The world default has no corners to select.");
        if (!r.hasCorners()) return needsCorners(r, "be selected");
        // The region's bounds replace the selection under the player's current level key. The
        // region's own world is not checked here.
        Selections.of(player).set(player.m_284548_().m_46472_(), r.bounds());
        Selections.sync(player);
        return Result.ok("Selection set to " + r.id() + ": " + r.bounds() + ".");
    }

    /**
     * Send the player where a region wants to be: its TELEPORT flag, or the
     * middle of its bounds. Returns the TELEPORT_MESSAGE flag, or a default
     * one, on success.
     */
    public static Result teleport(ServerPlayer p, RegionStore store, Region r) {
        // The corner check comes first, so a region without corners is refused even when it has a
        // TELEPORT flag.
        if (!r.hasCorners()) return needsCorners(r, "be teleported to");
        // TELEPORT is read from this region only, while the message at the end is looked up
        // through RegionQuery.effective.
        FlagLocation target = r.flag(Flags.TELEPORT);
        if (target != null) {
            // The target's dimension key is resolved through f_8924_; a key with no loaded level
            // gives null, and the player is not moved.
            ServerLevel dest = p.f_8924_.m_129880_(target.dimension());
            if (dest == null) {
                return Result.fail("The teleport point is in a world that does not exist: " + target.dimension().m_135782_());
            }
            p.m_8999_(dest, target.x(), target.y(), target.z(), target.yaw(), target.pitch());
        } else if (r.bounds() == null) {
            return Result.fail("The world default has nowhere to teleport to; set its teleport flag.");
        } else {
            // No point set: the centre of the bounds, standing on whatever
            // floor it has there.
            ServerLevel level = p.m_284548_();
            Cuboid b = r.bounds();
            // Adding one before halving puts the point at the centre of the block span. minX 0 and
            // maxX 9 give 5.0, the middle of ten blocks; a one-block span at x 4 gives 4.5, that
            // block's centre.
            double x = (b.minX() + b.maxX() + 1) / 2.0;
            double z = (b.minZ() + b.maxZ() + 1) / 2.0;
            // The heightmap is read at the block column that holds the centre point, found by
            // flooring both coordinates.
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
            // Example: a box from y 10 to 20 with a surface at 70 puts the player at 21, on its
            // top layer; a surface at 3 lifts them to 10.
            y = Math.max(b.minY(), Math.min(b.maxY() + 1, y)); // kept within the cuboid's heights
            // The player's own rotation is passed back in, so only the position changes.
            p.m_8999_(level, x, y, z, p.m_146908_(), p.m_146909_());
        }
        // The TELEPORT_MESSAGE flag is read through the region's effective values, and the default
        // text is used when none is set.
        String message = RegionQuery.effective(store, r, Flags.TELEPORT_MESSAGE);
        return Result.ok(message != null ? message : "Teleported to " + r.id() + ".");
    }

    /** The reasons some claim edits cannot happen here, or null when they can. */
    private static @Nullable String claimProblem(ServerLevel level, Region r) {
        // The first reason found is returned, in this order: the world default, the world's claim
        // rule, missing corners, and a region that already has an owner.
        if (r.isGlobal()) return "The world default cannot be sold or opened for buying.";
        if (!TotemRule.claimsAllowedIn(level)) return TotemRule.plotsRefused(level);
        if (!r.hasCorners()) {
            return r.id() + " has no corners yet, so it can't be sold or opened for buying. Set its corners first.";
        }
        if (r.type() == RegionType.CLAIM) {
            return r.id() + " is already owned; the owner can abandon it, or an admin can with /claim abandon.";
        }
        return null;
    }

    /**
     * Put a plot up for sale at {@code price}: an asking price greater than
     * zero marks it for sale, zero takes it down and makes a plot for sale a
     * plain protected region again.
     */
    public static Result sale(ServerLevel level, RegionStore store, Region r, long price) {
        String refused = claimProblem(level, r);
        if (refused != null) return Result.fail(refused);

        // The price is stored even when it is zero. Zero returns a region to protected only when
        // it was a plot for sale, so an area open for buying keeps its type.
        ClaimData.set(r, "price", price);
        if (price > 0) r.setType(RegionType.PLOT_FOR_SALE);
        else if (r.type() == RegionType.PLOT_FOR_SALE) r.setType(RegionType.PROTECTED);
        store.touch(r);
        // The amount is written through Prices.text with the region's own tier, so the reply uses
        // the same wording as the plot map.
        return Result.ok(price > 0
            ? r.id() + " is for sale at " + Prices.text(Prices.tier(r), price) + "."
            : r.id() + " is not for sale.");
    }

    /** Open an area for buying at {@code cost} per block, or close it with 0. */
    public static Result open(ServerLevel level, RegionStore store, Region r, long cost) {
        String refused = claimProblem(level, r);
        if (refused != null) return Result.fail(refused);

        // The cost is stored even when zero. Zero reverts the type only for an area open for
        // buying, so a plot for sale stays for sale.
        ClaimData.set(r, "costPerBlock", cost);
        if (cost > 0) r.setType(RegionType.OPEN_FOR_BUYING);
        else if (r.type() == RegionType.OPEN_FOR_BUYING) r.setType(RegionType.PROTECTED);
        store.touch(r);
        return Result.ok(cost > 0
            ? r.id() + " is open for buying at " + Prices.text(Prices.tier(r), cost) + " per block."
            : r.id() + " is closed for buying.");
    }

    /**
     * Give a region its own buyable plot sizes; zero for both leaves the
     * config in charge.
     */
    public static Result plotSizes(RegionStore store, Region r, int min, int max) {
        // Neither size is checked for range or order. The reply counts both as unset only when
        // both are zero or less, so min 0 and max 5 is reported as "0 to 5 blocks a side".
        ClaimData.set(r, "minSize", min);
        ClaimData.set(r, "maxSize", max);
        store.touch(r);
        return Result.ok(min <= 0 && max <= 0
            ? "Plot sizes in " + r.id() + " follow the config."
            : "Plots in " + r.id() + " are " + min + " to " + max + " blocks a side.");
    }

    /**
     * Set which Shatter Coin tier prices a region, by name; empty or
     * "default" goes back to the config's tier. A name the server does not
     * have is refused.
     */
    public static Result coinTier(RegionStore store, Region r, String value) {
        String v = value.trim().toLowerCase(Locale.ROOT);
        // The tiers are read before the global guard, so BspCore is asked even when the edit is
        // refused.
        List<String> tiers = BspCore.coinTiers();
        if (r.isGlobal()) return Result.fail("The world default has no prices.");
        if (v.isEmpty() || v.equals("default")) {
            // Blank or "default" removes the key, so the region follows the config's tier again.
            r.typeData().m_128473_("coinTier");
        } else if (tiers.contains(v)) {
            r.typeData().m_128359_("coinTier", v);
        } else {
            // An unknown name changes nothing and the store is not touched; the reply lists the
            // tiers the server does have.
            return Result.fail(tiers.isEmpty()
                ? "This BSP Core has no Shatter Coins."
                : "Coin tiers: " + String.join(", ", tiers) + ", or default.");
        }
        store.touch(r);
        String tier = Prices.tier(r);
        // A null tier from Prices gets the "once claims.currency is coins" wording, so the player
        // is told the choice is saved but not yet in use.
        return Result.ok(tier == null
            ? r.id() + " will price in " + (v.isEmpty() || v.equals("default") ? "the config's tier"
                : v) + " coins once claims.currency is coins."
            : r.id() + " prices in " + tier + " coins.");
    }

    /** Give a region its own look on the plot map, from one whole line. */
    public static Result plotLook(RegionStore store, Region r, String line) {
        if (r.isGlobal()) return Result.fail("The world default has no look; set it on a plot for sale or an open area.");
        // A line that PlotLook cannot parse changes nothing; a parsed look replaces every field at
        // once.
        @Nullable PlotLook look = PlotLook.parse(line);
        if (look == null) return Result.fail("That look could not be read.");
        look.save(r);
        store.touch(r);
        return Result.ok(r.id() + " now shows " + lookText(look) + ".");
    }

    /** One field of a region's look, one of "marker colour size namesize height". */
    public static Result plotLookPart(RegionStore store, Region r, String part, String value) {
        if (r.isGlobal()) return Result.fail("The world default has no look; set it on a plot for sale or an open area.");
        // Starts from the region's current look, so only the named field changes.
        PlotLook look = PlotLook.of(r);
        String v = value.trim().toLowerCase(Locale.ROOT);
        try {
            // The part name is lowercased; "colour" and "color" are both accepted.
            look = switch (part.toLowerCase(Locale.ROOT)) {
                case "marker" -> {
                    // Marker names are matched after lowercasing against PlotLook.MARKERS, and a
                    // miss lists them all.
                    if (!PlotLook.MARKERS.contains(v)) {
                        throw new IllegalArgumentException("Markers: " + String.join(", ", PlotLook.MARKERS) + ".");
                    }
                    yield look.withMarker(v);
                }
                case "colour", "color" -> {
                    Integer c = PlotLook.parseColour(v);
                    if (c == null) throw new IllegalArgumentException("A colour is six hex digits, for example #FFD23A.");
                    yield look.withColour(c);
                }
                // Float.parseFloat and Integer.parseInt throw NumberFormatException, which is a
                // kind of IllegalArgumentException, so the number catch has to come before the
                // general one.
                case "size" -> look.withSize(Float.parseFloat(v));
                case "namesize" -> look.withText(Float.parseFloat(v));
                case "height" -> look.withHeight(Integer.parseInt(v));
                default -> throw new IllegalArgumentException("Parts: marker, colour, size, namesize, height.");
            };
        } catch (NumberFormatException e) {
            return Result.fail("Give a number, for example 1.5 for a size or 4 for a height.");
        } catch (IllegalArgumentException e) {
            return Result.fail(e.getMessage());
        }
        // The look is saved only after the switch succeeded, so any refusal leaves the stored look
        // as it was.
        look.save(r);
        store.touch(r);
        return Result.ok(r.id() + " now shows " + lookText(look) + ".");
    }

    /** A look, in the words the map says it. */
    public static String lookText(PlotLook look) {
        // Example: marker "outline" with height 1 reads "just the outline ... 1 block above the
        // ground"; any other marker reads "the" plus its name, and other heights say "blocks".
        return (look.marker().equals("outline") ? "just the outline" : "the " + look.marker())
            + " in " + look.hex() + ", size " + look.size()
            + ", name size " + look.text() + ", " + look.height()
            + " block" + (look.height() == 1 ? "" : "s") + " above the ground";
    }

    /**
     * Cap how many plots a player may own inside a region, or, on the world
     * default, in this world; none clears the cap.
     */
    public static Result plotLimit(RegionStore store, Region r, String value) {
        String v = value.trim().toLowerCase(Locale.ROOT);
        // Blank or "none" removes the key, which the replies describe as going back to the config
        // and rank limits.
        if (v.isEmpty() || v.equals("none")) {
            r.typeData().m_128473_("plotLimit");
        } else {
            int n;
            try {
                n = Integer.parseInt(v);
            } catch (NumberFormatException e) {
                return Result.fail("Give a number of plots (0 or more), or none.");
            }
            // The cap runs from 0 to 1000 inclusive, and 0 is a valid cap; it is stored as an int
            // under plotLimit.
            if (n < 0 || n > 1000) return Result.fail("Give a number of plots from 0 to 1000, or none.");
            r.typeData().m_128405_("plotLimit", n);
            store.touch(r);
            return Result.ok(r.isGlobal()
                ? "A player may own " + n + " plot" + (n == 1 ? "" : "s")
                    + " in this world (rank limits can raise it)."
                : "A player may own " + n + " plot" + (n == 1 ? "" : "s")
                    + " inside " + r.id() + ".");
        }
        // This touch belongs to the clearing path; the set path touches and returns earlier.
        store.touch(r);
        return Result.ok(r.isGlobal()
            ? "Plots per player in this world follow the config and rank limits again."
            : "No limit on plots per player inside " + r.id() + ".");
    }

    /**
     * Set which flags a plot's buyer may set inside it from free text;
     * words that are not flags are named, not saved.
     */
    public static Result plotFlags(RegionStore store, Region r, String flags) {
        // setAllowed saves the words it knows and returns the rest. The reply reads the saved list
        // back through allowedFor, so it shows what is now in effect.
        List<String> unknown = ClaimFlags.setAllowed(r, flags);
        store.touch(r);
        String now = String.join(", ", ClaimFlags.allowedFor(store, r));
        return Result.ok("Buyers of " + r.id() + " may set: " + now
            + (unknown.isEmpty() ? "" : " (not flags, ignored: " + String.join(", ", unknown) + ")"));
    }

    /**
     * Add a trigger to this region from a cause name and a typed destination.
     * Edge travel is not a trigger cause here.
     */
    public static Result addTrigger(@Nullable net.minecraft.server.level.ServerPlayer player,
            RegionStore store, Region r, String causeName, String destination) {
        com.tortavik.bsp_region_guard.api.event.RegionTriggerEvent.Cause cause;
        try {
            // The cause is matched by its upper-cased enum name, so "enter" finds ENTER; a word
            // with no constant is refused with the list of causes.
            cause = com.tortavik.bsp_region_guard.api.event.RegionTriggerEvent.Cause
                .valueOf(causeName.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return Result.fail("Causes: enter, exit, timer, shutdown.");
        }
        // EDGE exists as a cause but is refused here, because edge travel is set up through border
        // links.
        if (cause == com.tortavik.bsp_region_guard.api.event.RegionTriggerEvent.Cause.EDGE) {
            return Result.fail("Edge travel is set with /rg border link, not as a trigger. Causes: enter, exit, timer, shutdown.");
        }
        try {
            // The player may be null; Triggers.parse reads the destination text and throws
            // IllegalArgumentException when it cannot.
            Trigger trigger = Triggers.parse(player, cause, destination);
            // The trigger list is read from typeData, added to and written back whole, so triggers
            // added before stay in their order.
            java.util.List<Trigger> triggers = Trigger.of(r.typeData());
            triggers.add(trigger);
            Trigger.store(r.typeData(), triggers);
            store.touch(r);
            // A non-empty server() means the destination is on another server, which the reply
            // points out.
            return Result.ok("Trigger added to " + r.id() + ": " + trigger.describe()
                + (trigger.server().isEmpty() ? "" : " (cross-server: BSP Teleport carries it out)"));
        } catch (IllegalArgumentException e) {
            return Result.fail(e.getMessage());
        }
    }

    /** Remove one trigger by its number; out of range is refused, not guessed. */
    public static Result removeTrigger(RegionStore store, Region r, int index) {
        java.util.List<Trigger> triggers = Trigger.of(r.typeData());
        // Numbers are one-based as shown to the player, so number 1 removes list element 0. With
        // three triggers, 0 and 4 are both refused.
        if (index < 1 || index > triggers.size()) {
            return Result.fail(r.id() + " has " + triggers.size()
                + " trigger" + (triggers.size() == 1 ? "" : "s") + "; there is no number " + index + ".");
        }
        triggers.remove(index - 1);
        Trigger.store(r.typeData(), triggers);
        store.touch(r);
        return Result.ok("Trigger " + index + " removed from " + r.id() + ".");
    }

    /** The mine's refusal when {@code r} is not one, or null when it is. */
    private static @Nullable Result notAMine(Region r) {
        // Gives the refusal rather than a boolean, so each mine edit can return it at once.
        return r.type() == RegionType.MINE
            ? null : Result.fail(r.id() + " is not a mine. Use /rg mine create " + r.id() + " first.");
    }

    /**
     * Set the whole fill of a mine at once: a list like
     * "minecraft:stone=600;minecraft:iron_ore=250;minecraft:coal_ore=150",
     * shares in tenths of a percent. Empty {@code rest} names no filler.
     * Anything that does not read as a 100% fill is refused whole.
     */
    public static Result mineFill(RegionStore store, Region r, String table, String rest) {
        Result notMine = notAMine(r);
        if (notMine != null) return notMine;
        java.util.List<MineData.Entry> entries = new java.util.ArrayList<>();
        // readFill fills entries and checks the whole table; on any failure it returns a result
        // and nothing is stored.
        Result bad = readFill(table, rest, entries);
        if (bad != null) return bad;
        // The filler is read again here because readFill only checks it. A blank rest stores no
        // filler.
        ResourceLocation filler = rest.isBlank() ? null : ResourceLocation.m_135820_(rest.trim());
        // The fill and the filler are written only after every check passed, so a refused table
        // leaves the old fill whole.
        MineData.setFill(r, entries);
        MineData.setFiller(r, filler);
        store.touch(r);
        return Result.ok(r.id() + ": " + entries.size() + " block" + (entries.size() == 1 ? "" : "s")
            + (filler == null ? "." : ", the rest filled with " + filler + "."));
    }

    /**
     * A fill list in text form ("minecraft:stone=600;minecraft:iron_ore=250;
     * minecraft:coal_ore=150") into {@code into}; null when it holds, or the
     * reason it does not. Every block must be registered and the shares must
     * add up to 1000, that is 100%.
     */
    public static @Nullable Result readFill(String table, String rest, java.util.List<MineData.Entry> into) {
        int total = 0;
        // Blank parts are skipped, so a trailing or doubled ";" does no harm.
        for (String part : table.split(";")) {
            if (part.isBlank()) continue;
            // The text is split at the last "="; a part with no "=" gives a null id and is refused
            // as not a block.
            int eq = part.lastIndexOf('=');
            ResourceLocation id = eq < 0 ? null : ResourceLocation.m_135820_(part.substring(0, eq).trim());
            // The id must be registered and must not resolve to Blocks.f_50016_; either failure
            // names the whole part that was given.
            if (id == null || !net.minecraftforge.registries.ForgeRegistries.BLOCKS.containsKey(id)
                    || net.minecraftforge.registries.ForgeRegistries.BLOCKS.getValue(id) == net.minecraft.world.level.block.Blocks.f_50016_) {
                return Result.fail("Not a block: " + part + ".");
            }
            int share;
            try {
                share = Integer.parseInt(part.substring(eq + 1).trim());
            } catch (NumberFormatException e) {
                return Result.fail("Not a share: " + part + ".");
            }
            // Each share runs from 1 to 1000, in tenths of a percent.
            if (share <= 0 || share > MineData.WHOLE) return Result.fail("Every block needs a share above 0%: " + id + ".");
            // The same block may appear only once. Entries are added as they pass, so on a failure
            // the list holds only part of the table, and mineFill throws it away.
            if (into.stream().anyMatch(x -> x.block().equals(id))) return Result.fail(id + " is in the list twice.");
            into.add(new MineData.Entry(id, share));
            total += share;
        }
        if (into.isEmpty()) return Result.fail("A mine needs at least one block.");
        if (into.size() > MineData.MAX_ROWS) return Result.fail("A mine takes at most 24 blocks.");
        // Example: 600 + 250 + 100 makes 950, which is reported as "95.0%" and refused; only
        // exactly 1000 passes.
        if (total != MineData.WHOLE) {
            return Result.fail(String.format(Locale.ROOT, "The shares add up to %.1f%%; they must make 100%%.", total / 10.0));
        }
        ResourceLocation filler = rest.isBlank() ? null : ResourceLocation.m_135820_(rest.trim());
        // The filler has to be one of the listed blocks, so it always has a share of its own.
        if (filler != null && into.stream().noneMatch(x -> x.block().equals(filler))) {
            return Result.fail("The block that fills the rest must be in the list.");
        }
        return null;
    }

    /** Turn a region with corners into a mine. */
    public static Result makeMine(RegionStore store, Region r) {
        if (r.isGlobal()) return Result.fail("The world default cannot be a mine.");
        // The global and corner guards run here; Mines.makeMine then does the conversion and
        // saving.
        if (!r.hasCorners()) return needsCorners(r, "be a mine");
        Mines.makeMine(store, r);
        return Result.ok(r.id() + " is now a mine: breaking is allowed inside, placing is not. "
            + "Add blocks with /rg mine add " + r.id() + " <block> <weight>.");
    }

    /** Add, reweight or (weight 0) remove one block in a mine's pattern. */
    public static Result mineBlock(RegionStore store, Region r, @Nullable ResourceLocation block, int weight) {
        Result notMine = notAMine(r);
        if (notMine != null) return notMine;
        // An unregistered block is accepted when the weight is 0 or less, so a block that has gone
        // from the registry can still be taken out of the pattern.
        if (block == null || weight > 0 && !net.minecraftforge.registries.ForgeRegistries.BLOCKS.containsKey(block)) {
            return Result.fail("No block called " + block + ".");
        }
        MineData.put(r, block, weight);
        store.touch(r);
        return Result.ok(weight > 0
            ? block + " added to " + r.id() + " with weight " + weight + "."
            : block + " removed from " + r.id() + ".");
    }

    /** A mine block by id, "minecraft:" assumed when the namespace is left out. */
    public static @Nullable ResourceLocation blockId(String text) {
        String t = text.trim();
        // Text without a colon gets the "minecraft:" namespace, so "stone" and "minecraft:stone"
        // name the same block.
        return ResourceLocation.m_135820_(t.contains(":") ? t : "minecraft:" + t);
    }

    /** Reset a mine every {@code seconds} seconds; 0 switches resetting off. */
    public static Result mineInterval(RegionStore store, Region r, int seconds) {
        Result notMine = notAMine(r);
        if (notMine != null) return notMine;
        // Mines.schedule stores the interval; the reply says the first reset comes one full
        // interval from now.
        Mines.schedule(store, r, seconds);
        return Result.ok(seconds > 0
            ? r.id() + " resets every " + seconds + " seconds; the first reset is in " + seconds + " seconds."
            : r.id() + " no longer resets on its own.");
    }

    /**
     * Move players in the mine to where the executor stands when it resets,
     * or, with {@code clear}, take that spot away.
     */
    public static Result mineSpawn(ServerPlayer p, RegionStore store, Region r, boolean clear) {
        Result notMine = notAMine(r);
        if (notMine != null) return notMine;
        // The spawn is taken from the executor's own level, position and rotation at the moment of
        // the command.
        MineData.setSpawn(r, clear ? null : FlagLocation.of(p.m_284548_(),
            p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_(), p.m_146909_()));
        store.touch(r);
        return Result.ok(clear ? "Reset spawn of " + r.id() + " cleared."
            : "Players in " + r.id() + " are moved here when it resets.");
    }

    /** Set or clear a mine's reset spawn from a given location. */
    public static Result mineSpawn(RegionStore store, Region r, @Nullable FlagLocation spawn) {
        Result notMine = notAMine(r);
        if (notMine != null) return notMine;
        MineData.setSpawn(r, spawn);
        store.touch(r);
        return Result.ok(spawn == null ? "Reset spawn of " + r.id() + " cleared."
            : "Players in " + r.id() + " are moved to " + spawn.format() + " when it resets.");
    }

    /** True when the typed text names no warp and so clears the back warp. */
    public static boolean clearsBackWarp(@Nullable String warp) {
        // Null, blank or "none" in any case all count as clearing.
        return warp == null || warp.isBlank() || warp.trim().equalsIgnoreCase("none");
    }

    /**
     * Send /back out of a mine to a BSP Teleport warp, or clear it: empty or
     * "none" removes it.
     */
    public static Result mineBackWarp(RegionStore store, Region r, @Nullable String warp) {
        Result notMine = notAMine(r);
        if (notMine != null) return notMine;
        if (clearsBackWarp(warp)) {
            // The store is touched only when a warp was set, so clearing an empty one does not
            // mark the store dirty.
            if (!MineData.backWarp(r).isEmpty()) {
                MineData.setBackWarp(r, null);
                store.touch(r);
            }
            return Result.ok("Back warp of " + r.id() + " cleared.");
        }
        String name = warp.trim();
        // A warp name is one word of at most 64 characters, with no whitespace and no control
        // characters.
        if (name.length() > MineData.MAX_WARP_LENGTH || name.chars().anyMatch(c -> Character.isWhitespace(c) || Character.isISOControl(c))) {
            return Result.fail("A warp name is one word of at most 64 characters.");
        }
        // An unknown warp is saved anyway; the player is only told it does not exist yet.
        if (!MineData.backWarp(r).equals(name)) {
            MineData.setBackWarp(r, name);
            store.touch(r);
        }
        java.util.List<String> warps = com.tortavik.bsp_region_guard.compat.BspTeleport.warpNames();
        // A null list of warp names skips the existence check, and the save is then reported as a
        // plain success.
        if (warps != null && warps.stream().noneMatch(w -> w.equalsIgnoreCase(name))) {
            return Result.ok("Saved, but there is no warp called " + name + " yet.");
        }
        return Result.ok("/back out of " + r.id() + " leads to the warp " + name + ".");
    }

    /** Add a shell of protected ground a few blocks around the mine. */
    public static Result mineShell(ServerLevel level, RegionStore store, Region r, int radius) {
        Result notMine = notAMine(r);
        if (notMine != null) return notMine;
        // The shell's id is checked before anything is made, because it is the mine's id plus the
        // suffix and must fit 32 characters.
        if ((r.id() + SHELL).length() > Region.MAX_ID_LENGTH) {
            return Result.fail(r.id() + " is too long an id for a shell (" + r.id() + SHELL
                + " is over 32 characters). Rename the mine first.");
        }
        // The radius is clamped to 1 through 64, so 0 becomes 1 and 100 becomes 64, and the reply
        // names the clamped value.
        int clamped = Math.max(1, Math.min(64, radius));
        Region shell = Mines.makeShell(level, store, r, clamped);
        return Result.ok(shell.id() + " surrounds " + r.id() + " by " + clamped
            + " blocks: only the mine can be dug there, nothing can be placed.");
    }

    /** Reset a mine's blocks to its current pattern, now. */
    public static Result mineReset(ServerLevel level, RegionStore store, Region r) {
        Result notMine = notAMine(r);
        // Mines.reset returns the text of the outcome, which becomes a success message as it
        // stands.
        return notMine != null ? notMine : Result.ok(Mines.reset(level, store, r));
    }

    /** Set the world's border. */
    public static Result border(ServerLevel level, int width, double centerX, double centerZ) {
        // A width under 16 is refused before any Border is made.
        if (width < 16) return Result.fail("A world border must be at least 16 blocks across.");
        Border b = new Border(centerX, centerZ, width);
        WorldBorders.set(level, b);
        // The extra sentence is added only for the level whose key equals Level.f_46428_.
        return Result.ok("World border of " + level.m_46472_().m_135782_() + ": " + b + "."
            + (level.m_46472_() == net.minecraft.world.level.Level.f_46428_
                ? " The wall shows in game." : ""));
    }

    /** Remove the world's border. */
    public static Result borderOff(ServerLevel level) {
        // Removing a border that does not exist is refused, so the reply always describes a real
        // change.
        if (WorldBorders.of(level) == null) {
            return Result.fail(level.m_46472_().m_135782_() + " has no world border.");
        }
        WorldBorders.set(level, null);
        return Result.ok("World border of " + level.m_46472_().m_135782_() + " removed.");
    }

    /**
     * Say whether plots are allowed in a PvP world, or go back to the default
     * by clearing the setting on the world default.
     */
    public static Result plotsInPvp(ServerLevel level, String value) {
        String v = value.trim().toLowerCase(Locale.ROOT);
        // Only "allow", "deny" and "default" are accepted, after trimming and lowercasing.
        if (!v.equals("allow") && !v.equals("deny") && !v.equals("default")) {
            return Result.fail("Use allow, deny or default.");
        }

        RegionStore store = RegionStore.get(level);
        Region global = store.global();
        // The setting lives on the world default's typeData; "default" removes the key.
        if (v.equals("default")) global.typeData().m_128473_("plotsInPvp");
        else global.typeData().m_128359_("plotsInPvp", v);
        store.touch(global);

        // The reply reads the rule back from TotemRule.plotRule rather than echoing the word, so
        // it reports what applies now, even when another reason decides it.
        String now = switch (TotemRule.plotRule(level)) {
            case NOT_PVP -> "Plots are allowed: " + level.m_46472_().m_135782_() + " is not a PvP world.";
            case PVP_DENIED -> "Plots are allowed: pvp is denied on the world default.";
            case WORLD_ALLOWS, CONFIG_ALLOWS -> "Plots are allowed in " + level.m_46472_().m_135782_() + ".";
            default -> "Plots are refused in " + level.m_46472_().m_135782_() + " (a PvP world).";
        };
        return Result.ok(now);
    }

    /**
     * Link a side of this world's border to a side of another server's world.
     * Taking the link down is {@link #edgeUnlink}.
     */
    public static Result edgeLink(ServerLevel level, String side,
                                  String server, String world, String theirSide) {
        EdgeLinks.Side mine = EdgeLinks.Side.parse(side);
        EdgeLinks.Side theirs = EdgeLinks.Side.parse(theirSide);
        if (mine == null || theirs == null) return Result.fail("Sides: north, east, south, west.");
        // A world without a namespace gets "minecraft:", so "overworld" and "minecraft:overworld"
        // name the same dimension.
        String dim = world.contains(":") ? world : "minecraft:" + world;
        EdgeLinks.Outcome out = EdgeLinks.link(level, mine,
            new EdgeLinks.Place(server, dim, theirs));
        // EdgeLinks does the linking, and its ok flag and message are passed to the player
        // unchanged.
        return new Result(out.ok(), out.message());
    }

    /** Take a border link down, from this side. */
    public static Result edgeUnlink(ServerLevel level, String side) {
        EdgeLinks.Side mine = EdgeLinks.Side.parse(side);
        // Only this world's side is named; EdgeLinks.unlink finds the link from there.
        if (mine == null) return Result.fail("Sides: north, east, south, west.");
        EdgeLinks.Outcome out = EdgeLinks.unlink(level, mine);
        return new Result(out.ok(), out.message());
    }

    /** The message every edit uses when it needs a selection. */
    public static final String NO_SELECTION = "Select two corners first (wand, or /rg pos1 and /rg pos2).";

    /** The refusal when a region needs corners and has none, or null when it has them. */
    private static @Nullable Result needsCorners(Region r, String what) {
        // Returns null when corners exist, so callers can return its result only when it is not
        // null.
        return r.hasCorners() ? null : Result.fail(r.id() + " has no corners yet, so it can't " + what
            + ". Set its corners first (SET CORNERS on the INFO tab, or /rg redefine).");
    }
}
