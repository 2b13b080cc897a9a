package com.tortavik.bsp_region_guard.api;

import org.jetbrains.annotations.Nullable;

/**
 * Result of a claim-related action: whether it succeeded, a message for the
 * player, the claim id involved (if any) and a price.
 *
 * <p>Use the static factories {@link #ok} / {@link #fail}; a failure carries
 * no claim id and a price of zero.
 */
public record ClaimResult(boolean ok, String message, @Nullable String claimId, long price) {

    public static ClaimResult fail(String message) {
        return new ClaimResult(false, message, null, 0L);
    }

    public static ClaimResult ok(String message, @Nullable String claimId, long price) {
        return new ClaimResult(true, message, claimId, price);
    }

    /** The claim id involved, or {@code null} when there is none. */
    public @Nullable String claimId() {
        return claimId;
    }
}
