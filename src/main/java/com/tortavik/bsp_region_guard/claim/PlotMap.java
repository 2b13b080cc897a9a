/*
 * Carries out the admin edits that the plot map sends: locking, pasting, moving, resizing,
 * creating and deleting regions, plus block backup and restore, all in the world the admin stands
 * in. Each edit first runs the same checks in the same order: admin rights, whether the region's
 * blocks are still being worked on, whether the region exists and is a plot, its shape, its height
 * and room. Only then does it change the RegionStore and touch or add the region. A successful
 * edit pushes a Step onto that admin's undo stack and clears their redo stack. replay later walks
 * those Steps back or forward, again checking room and ownership before it changes anything.
 */
package com.tortavik.bsp_region_guard.claim;

import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.command.RegionEdits;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.flag.Flag;
import com.tortavik.bsp_region_guard.flag.FlagLocation;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.LocationFlag;
import com.tortavik.bsp_region_guard.mine.Mines;
import com.tortavik.bsp_region_guard.network.PlotMapStatePacket;
import com.tortavik.bsp_region_guard.protection.TotemRule;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The admin-only actions behind the per-world plot map: paste a copy of a plot, move it, set
 * corners, create and delete regions, back up and restore blocks, and undo or redo the edits.
 * Every action checks again on the server that the player is a BSP-Core admin.
 */
public final class PlotMap {

  // Type data key: set while a plot may be dragged; a move locks it again.
  public static final String UNLOCKED = "unlocked";

  /**
   * The types that count as plots for overlap checks, locking, moves and pastes; any other region
   * type never blocks a plot being placed.
   */
  private static final Set<RegionType> PLOTS = Set.of(
      RegionType.CLAIM, RegionType.PLOT_FOR_SALE, RegionType.OPEN_FOR_BUYING);
  // Type data that belongs to a sale and is not copied with a paste.
  private static final Set<String> SALE_ONLY = Set.of("boughtFor", "boughtAt", "origin", "originalPrice", "unlocked");

  /**
   * askOwner is true only for the move that needs the owner's consent, so the caller can ask for
   * it and then call move again with ownerConfirmed set.
   */
  public record Result(boolean ok, String message, boolean askOwner) {
    static Result ok(String m) {
      return new Result(true, m, false);
    }

    static Result fail(String m) {
      return new Result(false, m, false);
    }
  }

  /** What kind of edit a step undoes or redoes. */
  private enum Kind { PASTE, MOVE, CORNERS, CREATE, DELETE }

  /**
   * One applied edit: the region before and after it, the paste source, and the block job if
   * blocks went along. A paste has no before.
   */
  private record Step(String dimension, String id, @Nullable CompoundTag before,
      CompoundTag after, @Nullable String source, int rotation, @Nullable PlotBlocks.Job blocks,
      Kind kind) {
    /**
     * A Step built without a kind is a paste when there is no before tag, and a move otherwise;
     * corners, create and delete always pass their kind explicitly.
     */
    Step(String dimension, String id, @Nullable CompoundTag before, CompoundTag after,
        @Nullable String source, int rotation, @Nullable PlotBlocks.Job blocks) {
      this(dimension, id, before, after, source, rotation, blocks,
          before == null ? Kind.PASTE : Kind.MOVE);
    }

    Step renamed(String from, String to) {
      // Steps that touch the renamed id neither as the edited region nor as a paste source are
      // returned unchanged, so no new object is made.
      if (!id.equals(from) && !from.equals(source)) {
        return this;
      }
      // The id, the saved tags and the source are each renamed on their own, because one Step can
      // name the old id in one role and not in the other.
      return new Step(dimension, id.equals(from) ? to : id,
          retag(before, from, to), retag(after, from, to),
          from.equals(source) ? to : source, rotation, blocks, kind);
    }

    @Nullable
    private static CompoundTag retag(@Nullable CompoundTag tag, String from, String to) {
      // Only a tag whose id entry equals from is renamed; a null tag (a paste's before) passes
      // through as null.
      if (tag == null || !from.equals(tag.m_128461_("id"))) {
        return tag;
      }
      // The tag is copied before its id is rewritten, so the tag held by the old Step is left as
      // it was.
      CompoundTag c = tag.m_6426_();
      c.m_128359_("id", to);
      return c;
    }

    @Nullable
    public CompoundTag before() {
      return before;
    }

    @Nullable
    public String source() {
      return source;
    }

    @Nullable
    public PlotBlocks.Job blocks() {
      return blocks;
    }
  }

  /**
   * Renames a region in every admin's undo and redo history for that dimension, both as the
   * edited region and as a paste source.
   */
  public static void renameInHistory(String dimension, String from, String to) {
    // Renames run across every admin's stacks, since any admin may hold steps for the region being
    // renamed.
    for (Map<UUID, Deque<Step>> history : List.of(UNDO, REDO)) {
      for (Deque<Step> steps : history.values()) {
        // The deque is rebuilt from a snapshot rather than changed while being iterated. Adding in
        // iteration order keeps the newest step at the head.
        List<Step> copy = new ArrayList<>(steps);
        steps.clear();
        for (Step s : copy) {
          steps.add(s.dimension().equals(dimension) ? s.renamed(from, to) : s);
        }
      }
    }
  }

  // Undo and redo are kept per admin, up to HISTORY steps.
  public static final int HISTORY = 15;
  /**
   * Shared by all admins and all worlds and kept only in memory; the Step's dimension field is
   * what ties each step to a world.
   */
  private static final Map<UUID, Deque<Step>> UNDO = new HashMap<>();
  private static final Map<UUID, Deque<Step>> REDO = new HashMap<>();

  private PlotMap() {
  }

  /** The regions the map treats as plots: claims, plots for sale and open areas. */
  public static boolean isPlot(Region r) {
    return PLOTS.contains(r.type());
  }

  /**
   * Locked is the default: only an UNLOCKED entry marks a plot as draggable, and setLocked and
   * move remove it again.
   */
  public static boolean locked(Region r) {
    return !r.typeData().m_128471_(UNLOCKED);
  }

  /**
   * What stands in the way of a plot laid here: a plot it would cover or partly overlap, or one
   * it sits inside without a higher priority. Null means room.
   */
  @Nullable
  public static String overlapProblem(RegionStore store, Cuboid box, int priority,
      @Nullable String ignore) {
    // Returns the message for the first conflicting plot that intersecting yields, so with several
    // conflicts only one is reported.
    for (Region r : store.intersecting(box)) {
      // ignore lets move and setCorners leave out the plot's own current box. Global and
      // cornerless regions have no box to clash with.
      if (r.isGlobal() || r.bounds() == null || !isPlot(r) || r.id().equals(ignore)) {
        continue;
      }
      Cuboid b = r.bounds();
      // The new box lies fully inside r, borders included.
      boolean inside = box.minX() >= b.minX() && box.minY() >= b.minY() && box.minZ() >= b.minZ()
          && box.maxX() <= b.maxX() && box.maxY() <= b.maxY() && box.maxZ() <= b.maxZ();
      if (inside) {
        // Nesting needs a strictly higher priority. For example, inside a plot of priority 5 the
        // new plot needs 6 or more, and 5 is refused.
        if (priority <= r.priority()) {
          return "it sits inside " + r.id() + ", so its priority must be above "
              + r.priority() + ".";
        }
        continue;
      }
      boolean covers = b.minX() >= box.minX() && b.minY() >= box.minY() && b.minZ() >= box.minZ()
          && b.maxX() <= box.maxX() && b.maxY() <= box.maxY() && b.maxZ() <= box.maxZ();
      // Any other intersection is a clash. If r lies wholly within the new box it is covered;
      // otherwise the two boxes cross.
      return covers ? "it would cover " + r.id() + "." : "it partly overlaps " + r.id() + ".";
    }
    return null;
  }

  /** Same footprint size (either way round), same height: the plot keeps its shape. */
  static boolean sameShape(Cuboid from, Cuboid box) {
    // Worked example: a source 10 by 6 in X by Z is matched by a box of 10 by 6 (straight) or 6 by
    // 10 (turned), as long as both have the same Y size.
    boolean straight = box.sizeX() == from.sizeX() && box.sizeZ() == from.sizeZ();
    boolean turned = box.sizeX() == from.sizeZ() && box.sizeZ() == from.sizeX();
    return box.sizeY() == from.sizeY() && (straight || turned);
  }

  /**
   * Returns null when the edit may go ahead, otherwise the message to show. The admin check comes
   * first so that non-admins learn nothing about which regions exist.
   */
  @Nullable
  private static String refuse(ServerPlayer admin, @Nullable Region r, String what) {
    if (!BspCore.isAdmin(admin)) {
      return "Only BSP-Core admins can use the plot map.";
    }
    if (r == null) {
      return "No region called '" + what + "' in this world. The plot map edits only the world"
          + " you are in.";
    }
    // A plot without corners is refused here too, since every caller goes on to use its bounds.
    if (!isPlot(r) || r.bounds() == null) {
      return r.id() + " is not a plot, claim or open area.";
    }
    return null;
  }

  /** Locks or unlocks a plot for dragging on the map. */
  public static Result setLocked(ServerPlayer admin, String id, boolean locked) {
    RegionStore store = RegionStore.get(admin.m_284548_());
    Region r = store.get(id);
    String no = refuse(admin, r, id);
    if (no != null) {
      return Result.fail(no);
    }
    // Locking removes the UNLOCKED entry rather than storing false, so locked() reads the same for
    // a plot that was never unlocked.
    if (locked) {
      r.typeData().m_128473_(UNLOCKED);
    } else {
      r.typeData().m_128379_(UNLOCKED, true);
    }
    // touch is called after the type data changes so the store picks up the edit.
    store.touch(r);
    return Result.ok(r.id() + (locked ? " is locked." : " is unlocked: drag it, then confirm."));
  }

  /**
   * Paste a copy of {@code sourceId} at {@code box} named {@code newId}. The copy keeps the
   * source's size, flags and asking price, is for sale, and has no members or sale history.
   */
  public static Result paste(ServerPlayer admin, String sourceId, String newId, String displayName,
      Cuboid box, int priority) {
    // Pastes only the region, with no block copy and no rotation.
    return paste(admin, sourceId, newId, displayName, box, priority, false, 0);
  }

  public static Result paste(ServerPlayer admin, String sourceId, String newId, String displayName,
      Cuboid box, int priority, boolean blocks, int rotation) {
    ServerLevel level = admin.m_284548_();
    // Only the source is checked for busy blocks. The new id cannot be busy, since the store must
    // not hold it yet.
    if (PlotBlocks.busy(sourceId)) {
      return Result.fail("The blocks of " + sourceId + " are still being worked on.");
    }
    RegionStore store = RegionStore.get(level);
    Region src = store.get(sourceId);
    String no = refuse(admin, src, sourceId);
    if (no != null) {
      return Result.fail(no);
    }
    String id;
    try {
      // The name is trimmed before validation, and the checks that follow use the validated id
      // rather than the raw input.
      id = Region.validateId(newId.trim());
    } catch (IllegalArgumentException e) {
      return Result.fail("Name: " + e.getMessage() + ".");
    }
    if (store.has(id)) {
      return Result.fail("A region called " + id + " already exists here.");
    }
    if (!sameShape(src.bounds(), box)) {
      return Result.fail("The copy must keep " + src.id() + "'s size: "
          + src.bounds().sizeX() + " x " + src.bounds().sizeZ() + ", "
          + src.bounds().sizeY() + " high.");
    }
    // A paste ignores no region, so even the source counts as a clash if the box touches it.
    String overlap = overlapProblem(store, box, priority, null);
    if (overlap != null) {
      return Result.fail("Can't place it here: " + overlap);
    }

    // The copy always starts as PLOT_FOR_SALE, whatever type the source has.
    Region copy = new Region(id, level.m_46472_(), box, RegionType.PLOT_FOR_SALE);
    copy.setName(displayName == null || displayName.isBlank() ? id : displayName.trim());
    copy.setPriority(priority);
    // Under the source's parent, unless that parent does not cover the new box.
    Region parent = store.parentOf(src);
    // The parent is taken only when its bounds fully contain the new box; otherwise the copy stays
    // without a parent.
    if (parent != null && parent.bounds() != null && contains(parent.bounds(), box)) {
      copy.setParentId(parent.id());
    }
    // Every source flag is copied, including teleport and spawn points still in the source's
    // coordinates; moveLocations then shifts them into the new box.
    src.flags().forEach((flag, value) -> setAny(copy, flag, value));
    moveLocations(copy, src.bounds(), box);

    // The asking price comes along (price, else originalPrice, else what the source was bought
    // for), while the history of a sale stays behind and the member list is emptied.
    CompoundTag data = src.typeData().m_6426_();
    // The price is read before SALE_ONLY entries are stripped, because originalPrice is one of
    // them. Example: a source with no price but originalPrice 500 gives the copy a price of 500.
    long price = data.m_128441_("price") ? data.m_128454_("price")
        : data.m_128441_("originalPrice") ? data.m_128454_("originalPrice") : ClaimData.boughtFor(src);
    SALE_ONLY.forEach(data::m_128473_);
    // The stripped copy of the source's type data is merged into the copy's, and the members are
    // then reset.
    copy.typeData().m_128391_(data);
    OwnerFlags.resetMembers(copy);
    // A price of 0 or below is not written; in that case the message also leaves the price out.
    if (price > 0) {
      copy.typeData().m_128356_("price", price);
    }
    store.add(copy);
    OfficeLists.get(level).copied(src.id(), id);

    // The block job exists only when blocks were requested. A null job in the Step means undo and
    // redo move no blocks.
    PlotBlocks.Job job = blocks
        ? PlotBlocks.transfer(admin, id, src.bounds(), box, rotation, false, null) : null;
    // before is null here, so the Step becomes a PASTE; the saved copy is taken after add so that
    // redo can rebuild it.
    record(admin, new Step(level.m_46472_().m_135782_().toString(), id, null, copy.save(),
        src.id(), rotation, job));
    return Result.ok(id + " is pasted: a copy of " + src.id() + ", for sale"
        + (price > 0 ? " at " + price + " pieces" : "")
        + (blocks ? "; its blocks are being copied." : "."));
  }

  // Binds the flag's type parameter so a value of unknown type can be passed on.
  private static <T> void setAny(Region r, Flag<T> flag, Object value) {
    // The unchecked value is passed straight to setFlag; the flag and value both come from the
    // source's own flag map.
    r.setFlag(flag, (T) value);
  }

  /**
   * Same test as the inside check in overlapProblem: box lies within outer, edges included.
   */
  private static boolean contains(Cuboid outer, Cuboid box) {
    return box.minX() >= outer.minX() && box.minY() >= outer.minY() && box.minZ() >= outer.minZ()
        && box.maxX() <= outer.maxX() && box.maxY() <= outer.maxY() && box.maxZ() <= outer.maxZ();
  }

  /**
   * Teleport and spawn points in the region's own dimension keep their offset within the box;
   * when the box is turned, they go to the middle of its footprint. Height keeps its offset.
   */
  private static void moveLocations(Region r, Cuboid from, Cuboid to) {
    // A turn is detected only by a change in X size, so a square footprint counts as straight even
    // when it is rotated.
    boolean turned = from.sizeX() != to.sizeX();
    for (LocationFlag f : new LocationFlag[] { Flags.TELEPORT, Flags.SPAWN }) {
      FlagLocation p = r.flag(f);
      // Points that are missing or lie in another dimension are left alone.
      if (p == null || !p.dimension().equals(r.dimension())) {
        continue;
      }
      double y = p.y() - from.minY() + to.minY();
      // Example with a straight box: from minX 0 to minX 100 turns x 5.5 into 105.5. With a turned
      // box at minX 100 and sizeX 10, x becomes 105.0. Yaw and pitch are kept either way.
      FlagLocation moved = turned
          ? new FlagLocation(p.dimension(), to.minX() + to.sizeX() / 2.0, y,
              to.minZ() + to.sizeZ() / 2.0, p.yaw(), p.pitch())
          : new FlagLocation(p.dimension(), p.x() - from.minX() + to.minX(), y,
              p.z() - from.minZ() + to.minZ(), p.yaw(), p.pitch());
      r.setFlag(f, moved);
    }
  }

  /**
   * Move {@code id} to {@code box}. The plot must be unlocked and keep its size; a plot someone
   * owns moves only when {@code ownerConfirmed} is true, otherwise the result asks for it.
   */
  public static Result move(ServerPlayer admin, String id, Cuboid box, int priority,
      boolean ownerConfirmed) {
    // Moves only the region, with no blocks and no rotation.
    return move(admin, id, box, priority, ownerConfirmed, false, 0);
  }

  public static Result move(ServerPlayer admin, String id, Cuboid box, int priority,
      boolean ownerConfirmed, boolean blocks, int rotation) {
    RegionStore store = RegionStore.get(admin.m_284548_());
    // A move is refused while a block job on this plot is still running, so two jobs never overlap
    // on the same plot.
    if (PlotBlocks.busy(id)) {
      return Result.fail("The blocks of " + id + " are still being worked on.");
    }
    Region r = store.get(id);
    String no = refuse(admin, r, id);
    if (no != null) {
      return Result.fail(no);
    }
    if (locked(r)) {
      return Result.fail(r.id() + " is locked. Unlock it first.");
    }
    if (!sameShape(r.bounds(), box)) {
      return Result.fail(r.id() + " keeps its size when moved: " + r.bounds().sizeX() + " x "
          + r.bounds().sizeZ() + ", " + r.bounds().sizeY() + " high.");
    }
    // The plot's own id is ignored, so a move may overlap the plot's old position.
    String overlap = overlapProblem(store, box, priority, r.id());
    if (overlap != null) {
      return Result.fail("Can't move it here: " + overlap);
    }
    // Consent is asked last, so the owner is only asked about a move that would otherwise succeed.
    if (!r.owners().isEmpty() && !ownerConfirmed) {
      return new Result(false,
          "Move " + r.id() + ", which someone owns? Their builds stay where they are.", true);
    }

    // The region is saved before any change, so undo can restore its bounds, priority, parent and
    // points.
    CompoundTag before = r.save();
    // The old bounds are kept for the block transfer, since setBounds replaces them next.
    Cuboid was = r.bounds();
    // Points are shifted before setBounds, while r.bounds() still gives the old box.
    moveLocations(r, r.bounds(), box);
    r.setBounds(box);
    r.setPriority(priority);
    // A parent that no longer covers the plot is dropped.
    Region parent = store.parentOf(r);
    // The parent is checked against the new box; a parent that still covers the plot is kept.
    if (parent != null && parent.bounds() != null && !contains(parent.bounds(), box)) {
      r.setParentId(null);
    }
    // It lands locked: no accidental second drag.
    r.typeData().m_128473_(UNLOCKED);
    store.touch(r);
    // The final true argument is passed here and not by paste, and is what marks a move rather
    // than a copy for the transfer.
    PlotBlocks.Job job = blocks
        ? PlotBlocks.transfer(admin, r.id(), was, box, rotation, true, null) : null;
    record(admin, new Step(admin.m_284548_().m_46472_().m_135782_().toString(), r.id(), before, r.save(),
        null, rotation, job));
    return Result.ok(r.id() + (blocks
        ? " is moved and locked; its blocks are on their way." : " is moved and locked."));
  }

  /**
   * Set {@code id}'s corners to {@code box}. Any region but the world default may be resized;
   * the height is checked for all, overlap only for plots.
   */
  public static Result setCorners(ServerPlayer admin, String id, Cuboid box) {
    // Admin check is done inline because refuse would reject non-plot regions, while corners may
    // be set on any region.
    if (!BspCore.isAdmin(admin)) {
      return Result.fail("Only BSP-Core admins can use the plot map.");
    }
    ServerLevel level = admin.m_284548_();
    RegionStore store = RegionStore.get(level);
    Region r = store.get(id);
    // The global region is refused because it has no box to resize.
    if (r == null || r.isGlobal()) {
      return Result.fail(r == null
          ? "No region called '" + id + "' in this world. The plot map edits only the world"
              + " you are in."
          : "The world default has no corners.");
    }
    if (PlotBlocks.busy(r.id())) {
      return Result.fail("The blocks of " + r.id() + " are still being worked on.");
    }
    // Unlike move, there is no shape or lock check; only the height is checked for every region
    // type.
    String height = RegionEdits.heightProblem(level, box);
    if (height != null) {
      return Result.fail(height);
    }
    if (isPlot(r)) {
      // Overlap uses the region's current priority, because setCorners never changes it.
      String overlap = overlapProblem(store, box, r.priority(), r.id());
      if (overlap != null) {
        return Result.fail("Can't put it here: " + overlap);
      }
    }
    CompoundTag before = r.save();
    r.setBounds(box);
    store.touch(r);
    // The Step is given the CORNERS kind explicitly; undo and redo then handle it like a move,
    // without blocks.
    record(admin, new Step(admin.m_284548_().m_46472_().m_135782_().toString(), r.id(), before, r.save(),
        null, 0, null, Kind.CORNERS));
    return Result.ok(r.id() + " now covers " + box + ": " + box.sizeX() + " x " + box.sizeZ()
        + ", " + box.minY() + " to " + box.maxY() + ".");
  }

  /**
   * Snaps a dragged corner to one block outside the nearest edge of another plot within reach,
   * so two plots meet without overlapping. Each axis snaps on its own; {@code skip} is the plot
   * being dragged.
   */
  public static int[] snapCorner(int x, int z, Collection<PlotMapStatePacket.Plot> boxes,
      @Nullable String skip) {
    // An axis with no edge within reach keeps its input coordinate.
    int sx = x;
    int sz = z;
    // The reach is the distance at which an edge wins. Only edges strictly under 3 blocks away
    // snap, and each win narrows the reach for later plots.
    int bestX = 3;
    int bestZ = 3;
    for (PlotMapStatePacket.Plot p : boxes) {
      if (p.id().equals(skip)) {
        continue;
      }
      // Candidates lie one block outside the plot, so a snapped corner touches it without
      // overlapping. Example: a plot with X 100 to 120 gives edges 99 and 121, and x 122 snaps to
      // 121.
      for (int edge : new int[] { p.minX() - 1, p.maxX() + 1 }) {
        if (Math.abs(x - edge) < bestX) {
          bestX = Math.abs(x - edge);
          sx = edge;
        }
      }
      // Z is handled separately from X, so a corner can snap on one axis and not the other.
      for (int edge : new int[] { p.minZ() - 1, p.maxZ() + 1 }) {
        if (Math.abs(z - edge) < bestZ) {
          bestZ = Math.abs(z - edge);
          sz = edge;
        }
      }
    }
    return new int[] { sx, sz };
  }

  /**
   * Create {@code newId} at {@code box} as {@code typeKey}: a protected region, a mine, or a
   * plot for sale, which needs a world that allows claims, a price above 0 and room.
   */
  public static Result create(ServerPlayer admin, String newId, String typeKey, Cuboid box,
      int priority, long price) {
    // No refuse call here, because the region does not exist yet.
    if (!BspCore.isAdmin(admin)) {
      return Result.fail("Only BSP-Core admins can use the plot map.");
    }
    ServerLevel level = admin.m_284548_();
    RegionStore store = RegionStore.get(level);
    String id;
    try {
      id = Region.validateId(newId.trim());
    } catch (IllegalArgumentException e) {
      return Result.fail("Id: " + e.getMessage() + ".");
    }
    // The global id is refused on its own as well, even when the store does not hold it under that
    // id.
    if (store.has(id) || id.equals("__global__")) {
      return Result.fail("A region called " + id + " already exists here.");
    }
    String height = RegionEdits.heightProblem(level, box);
    if (height != null) {
      return Result.fail(height);
    }

    // The type is checked after the id and height, so a bad type key is reported only once those
    // pass.
    RegionType type = RegionType.byKey(typeKey);
    if (type != RegionType.PROTECTED && type != RegionType.PLOT_FOR_SALE
        && type != RegionType.MINE) {
      return Result.fail("The map makes protected regions, plots for sale and mines.");
    }
    // Only plots for sale need a world that allows claims, a price and room; protected regions and
    // mines are placed without an overlap check.
    if (type == RegionType.PLOT_FOR_SALE) {
      if (!TotemRule.claimsAllowedIn(level)) {
        return Result.fail(TotemRule.plotsRefused(level));
      }
      if (price <= 0) {
        return Result.fail("A plot for sale needs a price above 0.");
      }
      String overlap = overlapProblem(store, box, priority, null);
      if (overlap != null) {
        return Result.fail("Can't put it here: " + overlap);
      }
    }

    // Made as a protected region first, then turned into its type.
    Region r = new Region(id, level.m_46472_(), box, RegionType.PROTECTED);
    // The priority is set before add, so the region goes into the store with it.
    r.setPriority(priority);
    store.add(r);
    // The price is set before the type changes to PLOT_FOR_SALE, then touch records both.
    if (type == RegionType.PLOT_FOR_SALE) {
      ClaimData.set(r, "price", price);
      r.setType(RegionType.PLOT_FOR_SALE);
      store.touch(r);
    } else if (type == RegionType.MINE) {
      Mines.makeMine(store, r);
    }
    // The Step is saved after the type is set, so redo brings back the finished region and not the
    // protected one it began as.
    record(admin, new Step(level.m_46472_().m_135782_().toString(), id, null, r.save(), null, 0, null,
        Kind.CREATE));
    return Result.ok(id + " made: " + type.key().replace('_', ' ') + ", "
        + box.sizeX() + " x " + box.sizeZ() + ", y " + box.minY() + " to " + box.maxY()
        + (type == RegionType.PLOT_FOR_SALE
            ? ", for sale at " + Prices.text(Prices.tier(r), price) : "") + ".");
  }

  /**
   * Delete {@code id}, with its shell if the removal takes that along. The shell and the region
   * each get an undo step, the region's on top.
   */
  public static Result delete(ServerPlayer admin, String id) {
    if (!BspCore.isAdmin(admin)) {
      return Result.fail("Only BSP-Core admins can use the plot map.");
    }
    ServerLevel level = admin.m_284548_();
    RegionStore store = RegionStore.get(level);
    Region r = store.get(id);
    // Same refusal as setCorners, with a shorter message for a missing region.
    if (r == null || r.isGlobal()) {
      return Result.fail(r == null
          ? "No region called '" + id + "' in this world."
          : "The world default can't be deleted.");
    }
    if (PlotBlocks.busy(r.id())) {
      return Result.fail("The blocks of " + r.id() + " are still being worked on.");
    }
    // Both tags are saved before remove, since remove may also take the shell away.
    CompoundTag before = r.save();
    Region shell = RegionEdits.shellOf(store, r);
    CompoundTag shellBefore = shell == null ? null : shell.save();
    // If the removal fails, nothing is recorded and both regions stay as they were.
    RegionEdits.Result gone = RegionEdits.remove(store, r);
    if (!gone.ok()) {
      return Result.fail(gone.message());
    }
    String dim = level.m_46472_().m_135782_().toString();
    // A shell that went too gets its own step, below the region's.
    if (shellBefore != null && !store.has(shell.id())) {
      record(admin, new Step(dim, shell.id(), shellBefore, shellBefore, null, 0, null, Kind.DELETE));
    }
    // For a delete, before and after are the same tag; replay reads before to bring the region
    // back.
    record(admin, new Step(dim, r.id(), before, before, null, 0, null, Kind.DELETE));
    return Result.ok(shellBefore != null
        ? r.id() + " deleted with its shell. UNDO brings the mine back, a second UNDO its shell."
        : r.id() + " deleted. UNDO brings it back.");
  }

  /** Copy the blocks inside {@code id}'s edges to a backup file, without touching its bounds. */
  public static Result backup(ServerPlayer admin, String id) {
    // Refuse comes before the busy check, so a non-admin is told nothing about block jobs.
    Region r = RegionStore.get(admin.m_284548_()).get(id);
    String no = refuse(admin, r, id);
    if (no != null) {
      return Result.fail(no);
    }
    if (PlotBlocks.busy(id)) {
      return Result.fail("The blocks of " + id + " are still being worked on.");
    }
    PlotBlocks.backup(admin, r.id(), r.bounds());
    return Result.ok("Backing up the blocks of " + r.id() + "...");
  }

  /** Restore a backup file; the name must be a plain .nbt file name. */
  public static Result restore(ServerPlayer admin, String file) {
    if (!BspCore.isAdmin(admin)) {
      return Result.fail("Only BSP-Core admins can use the plot map.");
    }
    // Only a bare file name ending in .nbt passes: letters, digits, underscore, dot and dash. No
    // path separator can get through.
    if (!file.matches("[A-Za-z0-9_.-]+\\.nbt")) {
      return Result.fail("No backup called " + file + ".");
    }
    // The one-element array lets the callback pass a message back; it is shown when no job is
    // returned.
    String[] error = { null };
    // Restores from the plot map are not recorded as Steps, so they cannot be undone from here.
    PlotBlocks.Job job = PlotBlocks.restore(admin, file, null, m -> error[0] = m);
    return job == null ? Result.fail(error[0]) : Result.ok("Restoring " + file + "...");
  }

  private static void record(ServerPlayer admin, Step step) {
    // The admin's UUID is the key, so history follows the admin across worlds.
    Deque<Step> undo = UNDO.computeIfAbsent(admin.m_20148_(), k -> new ArrayDeque<>());
    // push adds at the head, which is the end that peek and pop use in replay.
    undo.push(step);
    // The oldest steps drop off the tail. With HISTORY at 15, a 16th edit loses the first one.
    while (undo.size() > HISTORY) {
      undo.removeLast();
    }
    // Any new edit clears the redo history, since those steps came after a state that no longer
    // exists.
    REDO.remove(admin.m_20148_());
  }

  /**
   * An admin with no history counts as 0.
   */
  public static int undoCount(ServerPlayer admin) {
    Deque<Step> d = UNDO.get(admin.m_20148_());
    return d == null ? 0 : d.size();
  }

  public static int redoCount(ServerPlayer admin) {
    Deque<Step> d = REDO.get(admin.m_20148_());
    return d == null ? 0 : d.size();
  }

  public static Result undo(ServerPlayer admin) {
    // Undo takes from UNDO and pushes onto REDO; redo does the reverse.
    return replay(admin, UNDO, REDO, true);
  }

  public static Result redo(ServerPlayer admin) {
    return replay(admin, REDO, UNDO, false);
  }

  /**
   * Walk one step of {@code from} back (undo) or forward (redo) and shelve it in {@code to}.
   * Plots bought since are not removed, and regions coming back or moving must still have room.
   */
  private static Result replay(ServerPlayer admin, Map<UUID, Deque<Step>> from,
      Map<UUID, Deque<Step>> to, boolean undo) {
    if (!BspCore.isAdmin(admin)) {
      return Result.fail("Only BSP-Core admins can use the plot map.");
    }
    // Each admin replays only their own history.
    Deque<Step> steps = from.get(admin.m_20148_());
    if (steps == null || steps.isEmpty()) {
      return Result.fail(undo ? "Nothing to undo." : "Nothing to redo.");
    }
    // The step is only peeked; it is popped at the end, only on success, so a refused undo can be
    // tried again.
    Step s = steps.peek();

    ServerLevel level = admin.m_284548_();
    if (PlotBlocks.busy(s.id())) {
      return Result.fail(
          "The blocks of " + s.id() + " are still being worked on; try again when they are done.");
    }
    // The step must be replayed in the world where it was done, because the store used is the
    // current world's.
    if (!level.m_46472_().m_135782_().toString().equals(s.dimension())) {
      return Result.fail("That was done in " + s.dimension() + ". Go there to "
          + (undo ? "undo" : "redo") + " it.");
    }
    RegionStore store = RegionStore.get(level);
    Region now = store.get(s.id());
    String done;

    // Deciding table: undoing a create or redoing a delete adds the region, while redoing a create
    // or undoing a delete removes it.
    if (s.kind() == Kind.CREATE || s.kind() == Kind.DELETE) {
      // Whole regions come and go: a create undoes by removing the region, a delete by bringing
      // it back; a plot bought since stays.
      boolean add = s.kind() == Kind.CREATE ? !undo : undo;
      if (add) {
        // The id has been taken again since, so the saved region cannot return without clashing.
        if (now != null) {
          return Result.fail("A region called " + s.id() + " exists again, so it can't come back.");
        }
        // A create keeps its region in after, and a delete keeps it in before.
        Region back = Region.load(s.kind() == Kind.CREATE ? s.after() : s.before());
        // A plot coming back must still have room.
        if (isPlot(back) && back.hasCorners()) {
          String overlap = overlapProblem(store, back.bounds(), back.priority(), null);
          if (overlap != null) {
            return Result.fail("Can't bring it back: " + overlap);
          }
        }
        store.add(back);
      } else if (now != null) {
        // Plots with owners are never removed by replay, so a sale made since is not undone.
        if (isPlot(now) && !now.owners().isEmpty()) {
          return Result.fail(s.id() + " has been bought since, so it stays."
              + " Give it up from the claim first.");
        }
        store.remove(s.id());
      }
      done = (undo ? "Undone" : "Redone")
          + (s.kind() == Kind.CREATE ? ": making " : ": deleting ") + s.id() + ".";
    } else if (s.before() == null) {
      // The paste: the copy comes off the map (its spot restored), or goes back to its spot.
      if (undo) {
        if (now == null) {
          done = s.id() + " is already gone.";
        } else {
          // The pasted copy may go only while it is still an unowned PLOT_FOR_SALE; if its type or
          // owners changed, it stays.
          if (now.type() != RegionType.PLOT_FOR_SALE || !now.owners().isEmpty()) {
            return Result.fail(s.id() + " has been bought since, so it stays."
                + " Give it up from the claim first.");
          }
          store.remove(s.id());
          done = "Undone: the paste of " + s.id() + ".";
          // An empty toFile means no backup of the spot was made, so there is nothing to put back.
          if (s.blocks() != null && !s.blocks().toFile.isEmpty()) {
            PlotBlocks.restore(admin, s.blocks().toFile, null, m -> {});
            done += " Its spot is being put back as it was.";
          }
        }
      } else {
        // Redoing a paste needs its id to be free and its saved box to have room again.
        if (now != null) {
          return Result.fail("A region called " + s.id() + " exists again; it can't be pasted back.");
        }
        Region back = Region.load(s.after());
        String overlap = overlapProblem(store, back.bounds(), back.priority(), null);
        if (overlap != null) {
          return Result.fail("Can't paste it back: " + overlap);
        }
        store.add(back);
        // The office link to the source is set up again, as in paste.
        if (s.source() != null) {
          OfficeLists.get(level).copied(s.source(), s.id());
        }
        done = "Redone: the paste of " + s.id() + ".";
        Region source = s.source() == null ? null : store.get(s.source());
        // Blocks are copied again only if the source still exists with corners; otherwise the step
        // keeps its old job.
        if (s.blocks() != null && source != null && source.bounds() != null) {
          // The blocks are copied again; the step keeps the new job.
          PlotBlocks.Job job = PlotBlocks.transfer(admin, s.id(),
              source.bounds(), back.bounds(), s.rotation(), false, null);
          // The Step is rebuilt with the new job, so a later undo restores the backup of this copy
          // and not the first one.
          s = new Step(s.dimension(), s.id(), s.before(), s.after(), s.source(), s.rotation(), job,
              s.kind());
          done += " Its blocks are being copied again.";
        }
      }
    } else {
      // The move or corners: back or forth between the two recorded boxes.
      if (now == null) {
        // The region is gone; the step goes too.
        steps.pop();
        return Result.fail(s.id() + " no longer exists.");
      }

      // The saved region is loaded only for its box, priority, parent and points; any other change
      // since the step stays on the live region.
      Region target = Region.load(undo ? s.before() : s.after());
      // A saved state without corners is refused unless the region is PROTECTED now, since other
      // types need a box.
      if (!target.hasCorners() && now.type() != RegionType.PROTECTED) {
        // Only a protected region may be left without corners.
        return Result.fail(s.id() + " is a " + now.type().key().replace('_', ' ') + " region now,"
            + " which needs corners. Make it protected first to undo this.");
      }
      // The region's own current box is ignored, as in move.
      String overlap = isPlot(now) && target.hasCorners()
          ? overlapProblem(store, target.bounds(), target.priority(), now.id()) : null;
      if (overlap != null) {
        return Result.fail("Can't " + (undo ? "undo" : "redo") + " the move: " + overlap);
      }

      // Only bounds, priority, parent, teleport and spawn are put back; the type, flags and owners
      // stay as they are now.
      now.setBounds(target.bounds());
      now.setPriority(target.priority());
      now.setParentId(target.parentId());
      now.setFlag(Flags.TELEPORT, target.flag(Flags.TELEPORT));
      now.setFlag(Flags.SPAWN, target.flag(Flags.SPAWN));
      store.touch(now);
      done = (undo ? "Undone" : "Redone")
          + (s.kind() == Kind.CORNERS ? ": the corners of " : ": the move of ") + s.id() + ".";

      // Only moves carry blocks; a CORNERS step always has a null job.
      if (s.blocks() != null) {
        if (undo) {
          // Restore the destination's backup first, then the source's.
          PlotBlocks.Job moved = s.blocks();
          // The source backup is restored in the callback of the destination restore, so the two
          // jobs run one after the other.
          if (!moved.toFile.isEmpty()) {
            PlotBlocks.restore(admin, moved.toFile, () -> {
              if (!moved.fromFile.isEmpty()) {
                PlotBlocks.restore(admin, moved.fromFile, null, m -> {});
              }
            }, m -> {});
          }
          done += " Its blocks are being put back.";
        } else {
          // Redo moves the blocks from the before box to the after box afresh, and the step keeps
          // the new job for the next undo.
          PlotBlocks.Job job = PlotBlocks.transfer(admin,
              s.id(), Region.load(s.before()).bounds(), target.bounds(), s.rotation(), true, null);
          s = new Step(s.dimension(), s.id(), s.before(), s.after(), s.source(), s.rotation(), job,
              s.kind());
          done += " Its blocks are moving again.";
        }
      }
    }

    // The step leaves the stack only now, once every check has passed.
    steps.pop();
    // The pushed step may be a rebuilt one carrying the new block job.
    to.computeIfAbsent(admin.m_20148_(), k -> new ArrayDeque<>()).push(s);
    return Result.ok(done);
  }

  /** Drops an admin's undo and redo history. */
  public static void forget(UUID admin) {
    // Both stacks are dropped, so that admin can no longer undo or redo anything done before.
    UNDO.remove(admin);
    REDO.remove(admin);
  }
}
