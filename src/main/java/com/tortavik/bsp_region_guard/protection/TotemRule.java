package com.tortavik.bsp_region_guard.protection;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.flag.StateFlag;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionQuery;
import com.tortavik.bsp_region_guard.region.RegionStore;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * How BSP Core's totems interact with regions in PvP worlds.
 *
 * Near a totem owned by someone else, region checks stand aside for raid
 * flags (entry, exit, interaction, containers, teleports), and, while the
 * config allows it, for build and pvp flags. A player's own totems exempt
 * nothing.
 *
 * Also decides whether plots may be claimed in a PvP world.
 */
public final class TotemRule {

    private TotemRule() {}

    /** Global-region type data key: whether plots are allowed in this PvP world ("allow" or "deny"). */
    public static final String PLOTS_IN_PVP = "plotsInPvp";

    /** Flags an enemy totem always overrides. */
    private static final Set<StateFlag> RAID_FLAGS = java.util.Set.of(
            Flags.ENTRY, Flags.EXIT, Flags.INTERACT, Flags.USE, Flags.CHEST_ACCESS,
            Flags.ENDERPEARL, Flags.CHORUS_FRUIT_TELEPORT, Flags.TELEPORT_IN, Flags.TELEPORT_OUT);

    /** Flags an enemy totem overrides only while the build exemption is configured on. */
    private static final Set<StateFlag> BUILD_FLAGS = java.util.Set.of(
            Flags.BUILD, Flags.BLOCK_BREAK, Flags.BLOCK_PLACE, Flags.LIGHTER, Flags.TNT,
            Flags.OTHER_EXPLOSION, Flags.CREEPER_EXPLOSION,
            Flags.VEHICLE_PLACE, Flags.VEHICLE_DESTROY);

    /** Registers the totem exemption with region queries. */
    public static void init() {
        RegionQuery.addExemption(TotemRule::exempts);
    }

    /**
     * True if, in a PvP world, a totem owned by someone other than
     * {@code player} is near {@code pos} and {@code flag} is one a totem
     * may override.
     */
    public static boolean exempts(ServerLevel level, BlockPos pos, StateFlag flag, Player player) {
        if (!isPvpWorld(level)) return false;
        boolean raid = RAID_FLAGS.contains(flag);
        boolean build = BUILD_FLAGS.contains(flag)
                && RegionGuardConfig.getOr(RegionGuardConfig.TOTEM_EXEMPT_BUILD, true);
        boolean pvp = (flag == Flags.PVP || flag == Flags.INVINCIBLE)
                && RegionGuardConfig.getOr(RegionGuardConfig.TOTEM_EXEMPT_PVP, true);
        if (!raid && !build && !pvp) return false;
        // A negative radius falls back to BSP Core's steal radius.
        int radius = RegionGuardConfig.getOr(RegionGuardConfig.TOTEM_EXEMPT_RADIUS, -1);
        if (radius < 0) radius = BspCore.stealRadius();
        for (BspCore.PlacedTotem totem
                : BspCore.placedTotemsNear(level, pos, radius)) {
            if (!totem.owner().equals(player.m_20148_())) return true;
        }
        return false;
    }

    /** A world listed in the PvP worlds config, or, with that list empty, one BSP Core places totems in. */
    public static boolean isPvpWorld(ServerLevel level) {
        List<? extends String> configured = RegionGuardConfig.getOr(RegionGuardConfig.PVP_WORLDS, List.of());
        if (configured == null || configured.isEmpty()) {
            return BspCore.isTotemWorld(level.m_46472_());
        }
        ResourceLocation id = level.m_46472_().m_135782_();
        return configured.contains(id.toString()) || configured.contains(id.getPath());
    }

    /** Whether plots may be claimed in a world, and the reason. */
    public enum PlotRule {
        /** Not a PvP world. */
        NOT_PVP(true),
        /** pvp is denied on the world default. */
        PVP_DENIED(true),
        /** The world's own setting allows plots; it outranks the config. */
        WORLD_ALLOWS(true),
        /** The config allows plots. */
        CONFIG_ALLOWS(true),
        /** The world's own setting refuses plots. */
        WORLD_REFUSES(false),
        /** The config refuses plots. The default. */
        CONFIG_REFUSES(false);

        public final boolean allowed;

        PlotRule(boolean allowed) {
            this.allowed = allowed;
        }
    }

    public static PlotRule plotRule(ServerLevel level) {
        if (!isPvpWorld(level)) return PlotRule.NOT_PVP;
        // A world default that denies pvp allows plots; otherwise the world's
        // own setting decides, and without one the config does.
        Region global = RegionStore.get(level).global();
        if (global.flag(Flags.PVP) == State.DENY) return PlotRule.PVP_DENIED;
        String own = global.typeData().m_128461_(PLOTS_IN_PVP);
        if ("allow".equals(own) || "deny".equals(own)) {
            return "allow".equals(own) ? PlotRule.WORLD_ALLOWS : PlotRule.WORLD_REFUSES;
        }
        return RegionGuardConfig.getOr(RegionGuardConfig.CLAIMS_IN_PVP_WORLDS, false)
               ? PlotRule.CONFIG_ALLOWS : PlotRule.CONFIG_REFUSES;
    }

    public static boolean claimsAllowedIn(ServerLevel level) {
        return plotRule(level).allowed;
    }

    /** Why plots can't be bought here, for the message the buyer sees. */
    public static String plotsRefused(ServerLevel level) {
        return "Plots are not allowed in " + level.m_46472_().m_135782_()
                + ": Shatter Totems can be placed here, so it counts as a PvP world. "
                + "Deny pvp on the world default, or allow plots on its BORDER tab "
                + "(/rg claims pvp allow).";
    }
}
