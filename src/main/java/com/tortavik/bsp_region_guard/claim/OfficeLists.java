/*
 * Per-level saved data that records, for each office position, whether its picker is limited to
 * chosen plots and which plot ids and sale-groups it then offers. It also holds the names of
 * user-created groups. lists answers the picker's question, and renamed and copied keep plot ids
 * current. m_7176_ writes the same tags that load reads.
 */
package com.tortavik.bsp_region_guard.claim;

import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.region.Region;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * What each office lists - the plot IDs and sale-groups that bound what
 * its picker offers (everything else stays hidden).
 */
public final class OfficeLists extends SavedData {

  private static final String NAME = "bsp_region_guard_offices";

  /**
   * One office's lists. Chosen-only with EMPTY lists offers nothing -
   * not "allow everything" ({@link OfficeLists#lists}).
   */
  public static final class Office {
    /**
     * Only when this is true do plots and groups limit anything; false offers every plot whatever
     * the sets hold.
     */
    public boolean chosenOnly;
    public final Set<String> plots = new TreeSet<>();
    public final Set<String> groups = new TreeSet<>();

    /**
     * The save path uses this to skip offices that restrict and list nothing. A chosen-only office
     * with empty sets is still kept, because it hides every plot.
     */
    boolean isEmpty() {
      return !chosenOnly && this.plots.isEmpty() && this.groups.isEmpty();
    }
  }

  private final Map<Long, Office> offices = new TreeMap<>();
  /**
   * User-created sale groups.
   */
  private final Set<String> groupNames = new TreeSet<>();

  public static OfficeLists get(ServerLevel level) {
    return level.m_8895_().m_164861_(OfficeLists::load, OfficeLists::new, NAME);
  }

  /**
   * The office at {@code pos}, or {@code null} when none is set up.
   */
  @Nullable
  public Office at(BlockPos pos) {
    return this.offices.get(pos.m_121878_());
  }

  /**
   * The office at {@code pos}, creating an empty one to edit.
   */
  public Office edit(BlockPos pos) {
    // Called before the lookup because the caller edits the returned Office directly, and this
    // class sees none of those later changes.
    m_77762_();
    return this.offices.computeIfAbsent(pos.m_121878_(), k -> new Office());
  }

  /**
   * Drop an office.
   */
  public void forget(BlockPos pos) {
    if (this.offices.remove(pos.m_121878_()) != null) {
      m_77762_();
    }
  }

  /**
   * Whether the office at {@code pos} offers {@code plot}; an office that
   * is missing or not chosen-only offers everything.
   */
  public boolean lists(BlockPos pos, Region plot) {
    Office o = at(pos);
    if (o == null || !o.chosenOnly) {
      return true;
    }
    if (o.plots.contains(plot.id())) {
      return true;
    }
    String g = group(plot);
    // A plot without a group can be listed only by its id.
    return !g.isEmpty() && o.groups.contains(g);
  }

  /**
   * A plot's sale-group (normalized), or "" when it has none.
   */
  public static String group(Region plot) {
    String g = plot.flag(Flags.SALE_GROUP);
    return g == null ? "" : normal(g);
  }

  /**
   * Group names are stored normalized (trimmed, lowercased, spaces to
   * underscores) so {@code Coast Estates} and {@code coast_estates} key the
   * same.
   */
  public static String normal(String group) {
    // For example, "  Coast Estates " becomes coast_estates. Each inner space becomes its own
    // underscore, so two spaces give two underscores, while tabs are left as they are.
    return group.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
  }

  /**
   * Whether {@code search} (trimmed, lowercased) matches a plot's id, name,
   * or group. A blank search matches everything.
   */
  public static boolean matches(String id, String name, String group, String search) {
    // Only the search and the name are lowercased here. The id and group are compared as given, so
    // they match only if they are already lowercase.
    String q = search.trim().toLowerCase(Locale.ROOT);
    return q.isEmpty()
        || id.contains(q)
        || name.toLowerCase(Locale.ROOT).contains(q)
        || group.contains(q);
  }

  /**
   * User-created group names (normalized).
   */
  public Set<String> madeGroups() {
    return this.groupNames;
  }

  /**
   * Remember a created group (idempotent).
   */
  public void makeGroup(String name) {
    String g = normal(name);
    // A blank name normalizes to empty and is not stored. A repeat makes add return false, which
    // skips m_77762_.
    if (!g.isEmpty() && this.groupNames.add(g)) {
      m_77762_();
    }
  }

  /**
   * A plot changed id - keep offices listing it.
   */
  public void renamed(String oldId, String newId) {
    for (Office o : this.offices.values()) {
      // Only offices that listed the old id change. Groups need no update because they are not
      // keyed by plot id.
      if (o.plots.remove(oldId)) {
        o.plots.add(newId);
        m_77762_();
      }
    }
  }

  /**
   * A plot was copied - a picked original is now offered by the copy too.
   */
  public void copied(String sourceId, String copyId) {
    for (Office o : this.offices.values()) {
      // The copy is added only to offices that already pick the source, and nothing is marked when
      // the copy id was already listed.
      if (o.plots.contains(sourceId) && o.plots.add(copyId)) {
        m_77762_();
      }
    }
  }

  private static OfficeLists load(CompoundTag tag) {
    OfficeLists out = new OfficeLists();
    for (Tag t : tag.m_128437_("offices", Tag.TAG_COMPOUND)) {
      CompoundTag c = (CompoundTag) t;
      Office o = new Office();
      o.chosenOnly = c.m_128471_("chosen");
      c.m_128437_("plots", Tag.TAG_STRING).forEach(s -> o.plots.add(s.m_7916_()));
      c.m_128437_("groups", Tag.TAG_STRING).forEach(s -> o.groups.add(s.m_7916_()));
      out.offices.put(c.m_128454_("pos"), o);
    }
    tag.m_128437_("groupNames", Tag.TAG_STRING).forEach(s -> out.groupNames.add(s.m_7916_()));
    return out;
  }

  @Override
  public CompoundTag m_7176_(CompoundTag tag) {
    ListTag list = new ListTag();
    this.offices.forEach((pos, o) -> {
      // Offices that neither restrict nor list anything are left out of the saved tag, so an edit
      // that added nothing does not survive a reload.
      if (o.isEmpty()) {
        return;
      }
      CompoundTag c = new CompoundTag();
      c.m_128356_("pos", pos);
      c.m_128379_("chosen", o.chosenOnly);
      c.m_128365_("plots", strings(o.plots));
      c.m_128365_("groups", strings(o.groups));
      list.add(c);
    });
    tag.m_128365_("offices", list);
    tag.m_128365_("groupNames", strings(this.groupNames));
    return tag;
  }

  private static ListTag strings(Set<String> values) {
    ListTag l = new ListTag();
    values.forEach(v -> l.add(StringTag.m_129297_(v)));
    return l;
  }
}
