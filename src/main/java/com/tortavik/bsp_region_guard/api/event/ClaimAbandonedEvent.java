/*
 * Forge player event that carries a given-up claim's id, dimension, refund amount, optional bounds
 * and whether the removal was automatic. Every value is fixed at construction and read back
 * through plain accessors.
 */
package com.tortavik.bsp_region_guard.api.event;

import com.tortavik.bsp_region_guard.api.Cuboid;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

/**
 * A player has given up a claim. The refund is reported so an economy
 * bridge can credit it; {@link #system()} marks an automatic removal.
 */
public class ClaimAbandonedEvent extends PlayerEvent {

  private final String claimId;
  private final ResourceKey<Level> dimension;
  /**
   * Passed through unchanged, with no check or rounding, so a listener that credits it sees
   * exactly what the caller computed.
   */
  private final long refund;
  private final boolean system;
  /**
   * Null when the claim had no bounds to report, so listeners must check it before use.
   */
  @Nullable
  private final Cuboid bounds;

  /**
   * Shorter form for a player-initiated abandon, which delegates with system set to false.
   */
  public ClaimAbandonedEvent(ServerPlayer player, String claimId,
                             ResourceKey<Level> dimension, long refund,
                             @Nullable Cuboid bounds) {
    this(player, claimId, dimension, refund, bounds, false);
  }

  public ClaimAbandonedEvent(ServerPlayer player, String claimId,
                             ResourceKey<Level> dimension, long refund,
                             @Nullable Cuboid bounds, boolean system) {
    super(player);
    this.system = system;
    this.claimId = claimId;
    this.dimension = dimension;
    this.refund = refund;
    this.bounds = bounds;
  }

  /**
   * The id of the claim being given up.
   */
  public String claimId() {
    return claimId;
  }

  /**
   * The dimension the claim is in.
   */
  public ResourceKey<Level> dimension() {
    return dimension;
  }

  /**
   * The refund for the claim.
   */
  public long refund() {
    return refund;
  }

  /**
   * {@code true} when the system gave up the claim rather than the player.
   */
  public boolean system() {
    return system;
  }

  /**
   * The claim's bounds, or {@code null}.
   */
  @Nullable
  public Cuboid bounds() {
    return bounds;
  }
}
