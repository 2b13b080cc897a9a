/*
 * Gate helpers shared by the protection handlers, plus per-player rate-limited messages. mayPlayer
 * and mayWorld answer silently, while checkPlayer runs the same tests in a fixed order and tells
 * the player the first reason it fails. Three maps keyed by player UUID hold the last action-bar
 * time, the last title time and the last title text, and forget clears all three for a player.
 * Messages only ever go to a ServerPlayer; any other Player is skipped.
 */
package com.tortavik.bsp_region_guard.protection;

import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.StateFlag;
import com.tortavik.bsp_region_guard.region.RegionQuery;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

import org.jetbrains.annotations.Nullable;

/**
 * Shared protection checks: the gate helpers the per-category classes call, side mapping,
 * and the rate-limited player messages. Each gate returns whether it held — callers cancel
 * the event when it did not.
 */
public final class Protection {

    /**
     * Action-bar gap shared by tell and tellOnce: after a message at 1000 ms, attempts up to 2499
     * ms are dropped and one at 2500 ms shows, since the test is strictly less than.
     */
    private static final long MESSAGE_GAP_MS = 1500L;
    /**
     * Entries stay until forget removes them, one per player that has been messaged.
     */
    private static final Map<UUID, Long> LAST_MESSAGE = new HashMap<>();

    private Protection() {
    }

    // ---- level / side plumbing ---------------------------------------------------

    /** The server level for {@code level}, or null on the logical client. */
    @Nullable
    public static ServerLevel server(LevelAccessor level) {
        // Client levels and any other LevelAccessor give null, which every handler treats as a
        // reason to do nothing.
        return level instanceof ServerLevel serverLevel ? serverLevel : null;
    }

    // ---- flag evaluation ----------------------------------------------------------

    /**
     * May {@code player} perform the {@code flag}-governed action at {@code pos}? Bypassing
     * players always may; build-class flags also fail where the player is kept out or past
     * a world border.
     */
    public static boolean mayPlayer(ServerLevel level, BlockPos pos, StateFlag flag, Player player) {
        // A bypassing player skips everything; a build-class flag is BUILD itself or any flag
        // whose fallback is BUILD, and for those the player must also not be kept out or past a
        // world border.
        if (RegionQuery.bypasses(player)) return true;
        boolean build = flag == Flags.BUILD || flag.fallback() == Flags.BUILD;
        return RegionQuery.allows(level, pos, flag, player)
                && (!build || (!MovementTracker.isKeptOut(level, pos, player)
                && !WorldBorders.keepsOut(level, pos, player)));
    }

    /** The kept-out message for a build-class flag, or null when none applies. */
    @Nullable
    private static String keptOut(ServerLevel level, BlockPos pos, StateFlag flag, Player player) {
        // Gives null for non-build flags, so the kept-out step at the end of checkPlayer only ever
        // refuses build-class actions.
        if (flag != Flags.BUILD && flag.fallback() != Flags.BUILD) return null;
        return MovementTracker.keptOut(level, pos, player);
    }

    /** Environmental check with no player. */
    public static boolean mayWorld(ServerLevel level, BlockPos pos, StateFlag flag) {
        // Evaluates the flag with a null player.
        return RegionQuery.allows(level, pos, flag, null);
    }

    /**
     * Full player check that also tells the player why the action was refused: the world
     * edge and deny messages on the action bar, the kept-out message as a title.
     */
    public static boolean checkPlayer(ServerLevel level, BlockPos pos, StateFlag flag, Player player) {
        // The order sets which message the player sees: world edge first, then the region deny
        // message, then the kept-out title, so a position that fails several tests reports only
        // the first.
        if (RegionQuery.bypasses(player)) return true;
        if ((flag == Flags.BUILD || flag.fallback() == Flags.BUILD)
                && WorldBorders.keepsOut(level, pos, player)) {
            tellOnce(player, "That is past the edge of the world.");
            return false;
        }
        if (!RegionQuery.allows(level, pos, flag, player)) {
            tell(player, level, pos);
            return false;
        }
        String kept = keptOut(level, pos, flag, player);
        if (kept != null) {
            tellTitle(player, kept);
            return false;
        }
        return true;
    }

    // ---- messages -------------------------------------------------------------------------

    /** The deny message for {@code pos} on the player's action bar, rate-limited. */
    public static void tell(Player player, ServerLevel level, BlockPos pos) {
        if (!(player instanceof ServerPlayer sp)) return;
        long now = System.currentTimeMillis();
        Long last = LAST_MESSAGE.get(sp.getUUID());
        if (last != null && now - last < MESSAGE_GAP_MS) return;
        // The timestamp is stored only when a message is shown, so suppressed attempts never push
        // the gap further out.
        LAST_MESSAGE.put(sp.getUUID(), now);
        sp.displayClientMessage(Component.literal(RegionQuery.denyMessage(level, pos)), true);
    }

    /** A literal deny message, rate-limited together with {@link #tell}. */
    public static void tellOnce(Player player, String message) {
        // Shares LAST_MESSAGE with tell, so a tell within 1500 ms of a tellOnce is suppressed too,
        // and the reverse.
        if (!(player instanceof ServerPlayer sp)) return;
        long now = System.currentTimeMillis();
        Long last = LAST_MESSAGE.get(sp.getUUID());
        if (last != null && now - last < MESSAGE_GAP_MS) return;
        LAST_MESSAGE.put(sp.getUUID(), now);
        sp.displayClientMessage(Component.literal(message), true);
    }

    /** A literal message to the action bar, not rate-limited. */
    public static void tell(Player player, ServerLevel level, BlockPos pos, String message) {
        // Does not read or update LAST_MESSAGE.
        if (!(player instanceof ServerPlayer sp)) return;
        sp.displayClientMessage(Component.literal(message), true);
    }

    /**
     * Clears every per-player entry in the three maps; until it is called they keep one entry per
     * player seen.
     */
    public static void forget(UUID player) {
        LAST_MESSAGE.remove(player);
        LAST_TITLE.remove(player);
        LAST_TITLE_TEXT.remove(player);
    }

    // ---- title messages -------------------------------------------------------------

    private static final long TITLE_GAP_MS = 2500L;
    private static final Map<UUID, Long> LAST_TITLE = new HashMap<>();
    private static final Map<UUID, String> LAST_TITLE_TEXT = new HashMap<>();

    /**
     * A screen-center title message — a newline separates the title line from the
     * subtitle. Same-text repeats are rate-limited; a changed text shows immediately.
     */
    public static void tellTitle(Player player, String message) {
        if (!(player instanceof ServerPlayer sp)) return;
        long now = System.currentTimeMillis();
        Long last = LAST_TITLE.get(sp.getUUID());
        // A repeat is dropped only when it is within 2500 ms and has the same text; a different
        // kept-out message at 500 ms still shows at once.
        if (last != null && now - last < TITLE_GAP_MS
                && message.equals(LAST_TITLE_TEXT.get(sp.getUUID()))) {
            return;
        }
        LAST_TITLE.put(sp.getUUID(), now);
        LAST_TITLE_TEXT.put(sp.getUUID(), message);
        // Splits at the first newline, e.g. "You need Gold to enter\nYou are Iron, 2 ranks to go."
        // gives that title and subtitle; without a newline the subtitle is empty.
        int nl = message.indexOf('\n');
        String title = nl < 0 ? message : message.substring(0, nl);
        String subtitle = nl < 0 ? "" : message.substring(nl + 1);
        // timings, then subtitle, then the title that shows them
        sp.connection.send(new ClientboundSetTitlesAnimationPacket(5, 50, 15));
        sp.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.literal(subtitle)));
        sp.connection.send(new ClientboundSetTitleTextPacket(
                Component.literal(title)));
    }

    // ---- misc ------------------------------------------------------------------------------

    /** The player behind an entity (itself, a projectile's owner or a pet's owner), or null. */
    @Nullable
    public static Player playerBehind(@Nullable Entity entity) {
        // Follows only one owner step; a projectile owned by a pet, or a pet owned by a
        // projectile, is not traced further.
        if (entity instanceof Player player) return player;
        if (entity instanceof Projectile projectile
                && projectile.getOwner() instanceof Player player) return player;
        if (entity instanceof TamableAnimal pet
                && pet.getOwner() instanceof Player player) return player;
        return null;
    }

    /** True when the level is on the logical server. */
    public static boolean isServer(Level level) {
        return !level.isClientSide;
    }
}
