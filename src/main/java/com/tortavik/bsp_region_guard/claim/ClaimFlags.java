/*
 * Decides which flags a claim's owner may set, and whether a claim's protection stops it from
 * being stolen. The allowlist is a `playerFlags` entry in type data, taken from the claim or a
 * near ancestor, else from the CLAIM_PLAYER_FLAGS config list; setAllowed writes that entry. The
 * steal checks read effective states through RegionQuery.
 */
package com.tortavik.bsp_region_guard.claim;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.flag.Flag;
import com.tortavik.bsp_region_guard.flag.FlagRegistry;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionQuery;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * The per-claim restriction: which flags the owner may set on a claim,
 * from the claim's own list or its parents', else the admin defaults.
 */
public final class ClaimFlags {

  /**
   * The flags whose DENY on a claim signals deliberate hinder (blocks the
   * steal).
   */
  static final Set<Flag<?>> HINDER_WHEN_DENIED = Set.of(
      Flags.ENTRY, Flags.EXIT, Flags.BUILD, Flags.BLOCK_BREAK, Flags.BLOCK_PLACE,
      Flags.INTERACT, Flags.USE, Flags.CHEST_ACCESS, Flags.PVP,
      Flags.ENDERPEARL, Flags.CHORUS_FRUIT_TELEPORT,
      Flags.TELEPORT_IN, Flags.TELEPORT_OUT);
  public static final String NONE = "-";

  private ClaimFlags() {
  }

  /**
   * The settable flags for a claim: its own list (walked up the parent
   * chain), else the admin defaults. Only registered flags from a stored
   * list survive.
   */
  public static List<String> allowedFor(RegionStore store, Region claim) {
    // Reads at most 8 regions, the claim plus seven parents, which also bounds a looping parent
    // chain. The first non-empty entry wins even when none of its names are registered; the result
    // is then empty rather than the config list.
    int steps = 0;
    for (Region p = claim; steps < 8 && p != null; p = store.parentOf(p), steps++) {
      String own = p.typeData().m_128461_("playerFlags");
      if (!own.isEmpty()) {
        return split(own);
      }
    }
    List<? extends String> cfg = RegionGuardConfig.getOr(RegionGuardConfig.CLAIM_PLAYER_FLAGS, List.of());
    // Copies the config into a new list for the caller, and a null config gives an empty immutable
    // list.
    return cfg == null ? List.of() : new ArrayList<>(cfg);
  }

  /**
   * True when the owner may set `flagName` on this claim.
   */
  public static boolean mayOwnerSet(RegionStore store, Region claim, String flagName) {
    return allowedFor(store, claim).contains(flagName);
  }

  static List<String> split(String csv) {
    List<String> out = new ArrayList<>();
    // Splits on runs of commas and whitespace, so "build, pvp" yields build and pvp. A leading
    // separator produces an empty first token, which is skipped. Names the registry doesn't know
    // are dropped without notice.
    for (String s : csv.split("[,\\s]+")) {
      if (!s.isEmpty() && FlagRegistry.get(s) != null) {
        out.add(s.toLowerCase(Locale.ROOT));
      }
    }
    return out;
  }

  /**
   * Replace a plot's per-flag allowlist from a settings line (flag names
   * separated by commas / whitespace, blank or `default` to clear it).
   * Unknown names are left out; returns them for the caller to report.
   */
  public static List<String> setAllowed(Region plot, String csv) {
    List<String> unknown = new ArrayList<>();
    // A blank line, or the word default in any case, removes the entry, so allowedFor falls back
    // to the parents or the config.
    if (csv.isBlank() || csv.trim().equalsIgnoreCase("default")) {
      plot.typeData().m_128473_("playerFlags");
      return unknown;
    }
    List<String> good = new ArrayList<>();
    for (String s : csv.split("[,\\s]+")) {
      if (s.isEmpty()) {
        continue;
      }
      if (FlagRegistry.get(s) == null) {
        unknown.add(s);
      } else {
        good.add(s.toLowerCase(Locale.ROOT));
      }
    }
    // If every token was unknown, this stores an empty string, which allowedFor treats the same as
    // having no entry.
    plot.typeData().m_128359_("playerFlags", String.join(",", good));
    return unknown;
  }

  /**
   * True when a claim's effective flags deny any of
   * {@link #HINDER_WHEN_DENIED}, or it is {@code INVINCIBLE: ALLOW}.
   * Such a claim can't be stolen.
   */
  public static boolean hindersSteal(RegionStore store, Region claim) {
    for (Flag<?> f : HINDER_WHEN_DENIED) {
      if (RegionQuery.effective(store, claim, f) == State.DENY) {
        return true;
      }
    }
    return RegionQuery.effective(store, claim, Flags.INVINCIBLE) == State.ALLOW;
  }

  /**
   * Whether setting {@code flag} to {@code value} would make a claim
   * hinder the steal.
   */
  public static boolean wouldHinder(Flag<?> flag, @Nullable Object value) {
    // Compares by identity against the State constants, so a null or non-State value never counts.
    return (HINDER_WHEN_DENIED.contains(flag) && value == State.DENY)
        || (flag == Flags.INVINCIBLE && value == State.ALLOW);
  }

  /**
   * A claim at {@code pos} that blocks the steal, or {@code null}.
   */
  @Nullable
  public static Region hinderingClaimAt(ServerLevel level, BlockPos pos) {
    RegionStore store = RegionStore.get(level);
    // Returns the first hindering claim in the order that store.at yields regions, and ignores
    // every other region type.
    for (Region r : store.at(pos)) {
      if (r.type() == RegionType.CLAIM && hindersSteal(store, r)) {
        return r;
      }
    }
    return null;
  }

  /**
   * Whether a placed totem lies inside the claim's bounds. A claim without
   * bounds never holds one.
   */
  public static boolean holdsTotem(ServerLevel level, Region claim) {
    Cuboid b = claim.bounds();
    if (b == null) {
      return false;
    }
    // Integer division gives the centre, so minX 0 and maxX 9 give 4. The largest side length
    // serves as the search radius, and the contains check discards nearby totems that lie outside
    // the box.
    BlockPos centre = new BlockPos(
        (b.minX() + b.maxX()) / 2, (b.minY() + b.maxY()) / 2, (b.minZ() + b.maxZ()) / 2);
    int radius = Math.max(b.sizeX(), Math.max(b.sizeY(), b.sizeZ()));
    for (BspCore.PlacedTotem t : BspCore.placedTotemsNear(level, centre, radius)) {
      if (b.contains(t.pos())) {
        return true;
      }
    }
    return false;
  }
}
