/*
 * Declares the claim operations that other mods call. These read a player's selection and the
 * claims near it, list plots for sale and open areas, quote and buy, and enlarge or abandon
 * claims. Quotes and abandon return a ClaimResult directly. purchasePlot, purchaseOpen and enlarge
 * hand theirs to the Consumer, so a caller must act on the outcome inside the callback, not after
 * the call returns. A typical flow reads the selection, checks it against claimsNear and the
 * listings, quotes it, and then buys.
 */
package com.tortavik.bsp_region_guard.api;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The territory claim system. A player selects a cuboid; {@link #purchasePlot} buys a plot,
 * {@link #purchaseOpen} buys space in an open area, {@link #enlarge} buys more space for a
 * claim, and {@link #abandon} gives up a claim.
 * The purchase methods report through the callback.
 */
public interface ClaimService {
  /**
   * Holds plot terms and open-area terms in one shape, and open tells which kind the listing is.
   */
  record Listing(String id, String name, Cuboid bounds, long price, long costPerBlock,
      int minSize, int maxSize, boolean open) {}
  record Nearby(String id, String name, String type, String ownerName, @Nullable UUID owner, Cuboid bounds) {}

  /**
   * Null when the player has no selection, so check it before passing it to claimsNear or
   * quoteOpen.
   */
  @Nullable Cuboid selection(ServerPlayer player);
  List<Nearby> claimsNear(ServerLevel level, Cuboid selection);

  List<Listing> plotsForSale(ServerLevel level);
  List<Listing> openAreas(ServerLevel level);
  List<Listing> plotsForSale(ServerLevel level, BlockPos pos);
  List<Listing> openAreas(ServerLevel level, BlockPos pos);
  /** Is exactly this plot or open area listed at this block? */
  boolean listedAt(ServerLevel level, BlockPos pos, String plotId);

  /** A player's current claims. */
  List<String> claimsOf(ServerLevel level, UUID playerId);
  /** A player's claim allowance. */
  int claimLimit(ServerPlayer player);

  ClaimResult quotePlot(ServerPlayer player, String plotId);
  ClaimResult quoteOpen(ServerPlayer player, String openId, Cuboid selection);
  void purchasePlot(ServerPlayer player, String plotId, Consumer<ClaimResult> back);
  void purchaseOpen(ServerPlayer player, String openId, Cuboid selection, Consumer<ClaimResult> back);
  void enlarge(ServerPlayer player, String regionId, Cuboid selection, Consumer<ClaimResult> back);
  ClaimResult abandon(ServerPlayer player, String regionId);

  /** Worlds the claim system is live in. */
  boolean claimsAllowedIn(ServerLevel level);
  /** True when plots trade with coins. */
  boolean paysInCoins();
  /** The formatted price text for a listing. */
  String priceText(ServerLevel level, String tier, long amount);
}
