/*
 * Vetoes world-driven changes through Forge events by asking Protection.mayWorld whether a
 * StateFlag allows them at a position. Every handler first gets a ServerLevel from
 * Protection.server and leaves the event untouched when that is null. Explosions and mob griefing
 * pick their flag from the acting entity via explosionFlag and griefFlag, while spawns, lightning,
 * growth and pistons use fixed flags. A denial cancels the event, sets its result to DENY or
 * cancels the spawn, depending on what the event type offers. The class holds no fields, so
 * handlers share no state and need no call order.
 */
package com.tortavik.bsp_region_guard.protection;

import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.StateFlag;
import com.tortavik.bsp_region_guard.region.RegionQuery;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.entity.vehicle.MinecartTNT;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.level.SaplingGrowTreeEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Interception for everything that happens without a player acting on a block:
 * explosions (creeper, TNT, wither, ghast fireballs), mob griefing
 * (endermen, snow, ravager, dragon, wither), spawning (plus the per-region deny-spawn flag),
 * lightning, crop growth and pistons.
 */
public final class WorldProtection {
    /**
     * Holds only static handlers, so it is never instantiated.
     */
    private WorldProtection() {}

    // --- explosions ------------------------------------------------------------------------------

    static StateFlag explosionFlag(@Nullable Entity source) {
        // Checks run top to bottom and the first match wins. A null source fails every instanceof
        // test and falls through to OTHER_EXPLOSION. A WitherSkull maps to GHAST_FIREBALL, not
        // WITHER_DAMAGE, because the WitherBoss check matches only the boss itself.
        if (source instanceof Creeper) return Flags.CREEPER_EXPLOSION;
        if (source instanceof PrimedTnt || source instanceof MinecartTNT) return Flags.TNT;
        if (source instanceof WitherBoss) return Flags.WITHER_DAMAGE;
        if (source instanceof WitherSkull || source instanceof AbstractHurtingProjectile) return Flags.GHAST_FIREBALL;
        return Flags.OTHER_EXPLOSION;
    }

    /**
     * Cancels the whole explosion when the flag is denied at the blast's centre. An explosion
     * allowed there is still trimmed afterwards by onExplosionDetonate.
     */
    public static void onExplosionStart(ExplosionEvent.Start event) {
        ServerLevel level = Protection.server(event.getLevel());
        if (level == null) return;
        Explosion explosion = event.getExplosion();
        BlockPos at = BlockPos.m_274446_(explosion.getPosition());
        if (!Protection.mayWorld(level, at, explosionFlag(explosion.getExploder()))) event.setCanceled(true);
    }

    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        ServerLevel level = Protection.server(event.getLevel());
        if (level == null) return;
        StateFlag flag = explosionFlag(event.getExplosion().getExploder());
        // The flag is computed once, outside both filters. Blocks are dropped by their own
        // position, so a blast centred outside a protected region still leaves that region's
        // blocks intact. Entities are tested at a position taken from each entity, not from the
        // blast.
        event.getAffectedBlocks().removeIf(pos -> !Protection.mayWorld(level, pos, flag));
        event.getAffectedEntities().removeIf(entity -> !Protection.mayWorld(level, entity.m_20183_(), flag));
    }

    // --- mob griefing -------------------------------------------------------------------------------

    @Nullable
    static StateFlag griefFlag(Entity entity) {
        if (entity instanceof EnderMan) return Flags.ENDERMAN_GRIEF;
        if (entity instanceof SnowGolem) return Flags.SNOWMAN_TRAILS;
        if (entity instanceof Ravager) return Flags.RAVAGER_GRIEF;
        if (entity instanceof EnderDragon) return Flags.ENDERDRAGON_BLOCK_DAMAGE;
        if (entity instanceof WitherBoss) return Flags.WITHER_DAMAGE;
        return null;
    }

    /**
     * Only the five mob types griefFlag knows are judged, at the mob's own position. A null flag
     * leaves the event's result as it was.
     */
    public static void onMobGriefing(EntityMobGriefingEvent event) {
        Entity entity = event.getEntity();
        ServerLevel level = Protection.server(entity.m_9236_());
        if (level == null) return;
        StateFlag flag = griefFlag(entity);
        if (flag != null && !Protection.mayWorld(level, entity.m_20183_(), flag)) event.setResult(Event.Result.DENY);
    }

    /**
     * Unlike onMobGriefing, this tests the targeted block's position, so a mob standing outside a
     * region still cannot break blocks inside it.
     */
    public static void onDestroyBlock(LivingDestroyBlockEvent event) {
        ServerLevel level = Protection.server(event.getEntity().m_9236_());
        if (level == null) return;
        StateFlag flag = griefFlag(event.getEntity());
        if (flag != null && !Protection.mayWorld(level, event.getPos(), flag)) event.setCanceled(true);
    }

    // --- spawn deny list ----------------------------------------------------------------------------

    public static void onFinalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        ServerLevel level = Protection.server(event.getLevel());
        if (level == null) return;
        BlockPos at = BlockPos.m_274561_(event.getX(), event.getY(), event.getZ());
        // MOB_SPAWNING is checked first and returns early, so the deny list is read only where
        // spawning in general is allowed.
        if (!Protection.mayWorld(level, at, Flags.MOB_SPAWNING)) { event.setSpawnCancelled(true); return; }
        Set<String> denied = RegionQuery.value(level, at, Flags.DENY_SPAWN);
        // A missing or empty DENY_SPAWN set allows every spawn type.
        if (denied == null || denied.isEmpty()) return;
        ResourceLocation id = idOf(event.getEntity().m_6095_());
        // An entry matches if it equals either id.toString() or id.m_135815_(), so a set may hold
        // either form. A null id from idOf never matches, and the spawn goes ahead.
        if (id != null && (denied.contains(id.toString()) || denied.contains(id.m_135815_()))) {
            event.setSpawnCancelled(true);
        }
    }

    // --- lightning ------------------------------------------------------------------------------------

    public static void onEntityJoin(EntityJoinLevelEvent event) {
        ServerLevel level = Protection.server(event.getLevel());
        if (level == null) return;
        // Only lightning bolts are judged, at the bolt's position; any other entity joins
        // unchecked.
        if (event.getEntity() instanceof LightningBolt bolt && !Protection.mayWorld(level, bolt.m_20183_(), Flags.LIGHTNING)) {
            event.setCanceled(true);
        }
    }

    // --- crop growth ----------------------------------------------------------------------------------

    public static void onCropGrow(BlockEvent.CropGrowEvent.Pre event) {
        ServerLevel level = Protection.server(event.getLevel());
        if (level == null) return;
        // Growth is refused by setting DENY rather than by cancelling.
        if (!Protection.mayWorld(level, event.getPos(), Flags.CROP_GROWTH)) event.setResult(Event.Result.DENY);
    }

    public static void onSaplingGrow(SaplingGrowTreeEvent event) {
        ServerLevel level = Protection.server(event.getLevel());
        if (level == null) return;
        // Saplings share CROP_GROWTH with crops, so one flag stops both.
        if (!Protection.mayWorld(level, event.getPos(), Flags.CROP_GROWTH)) event.setResult(Event.Result.DENY);
    }

    // --- pistons ----------------------------------------------------------------------------------------

    public static void onPiston(PistonEvent.Pre event) {
        ServerLevel level = Protection.server(event.getLevel());
        if (level == null) return;
        // The piston's own position is checked before any moved block.
        if (!Protection.mayWorld(level, event.getPos(), Flags.PISTONS)) { event.setCanceled(true); return; }
        PistonStructureResolver helper = event.getStructureHelper();
        // Without a structure helper, only the piston's own position has been checked.
        if (helper == null) return;
        // Both position lists below are read only after this call.
        helper.m_60422_();
        // Every block that gets pushed must be allowed to both leave and enter.
        Direction move = event.getPistonMoveType().isExtend ? event.getDirection() : event.getDirection().m_122424_();
        for (BlockPos pos : helper.m_60436_()) {
            // Each position in this first list is checked at its own cell and at the cell one step
            // along move. The first failure cancels the whole move.
            if (!Protection.mayWorld(level, pos, Flags.PISTONS) || !Protection.mayWorld(level, pos.m_121945_(move), Flags.PISTONS)) {
                event.setCanceled(true);
                return;
            }
        }
        for (BlockPos pos : helper.m_60437_()) {
            // Positions in the second list are checked only where they are now.
            if (!Protection.mayWorld(level, pos, Flags.PISTONS)) { event.setCanceled(true); return; }
        }
    }

    // --- shared -----------------------------------------------------------------------------------

    @Nullable
    static ResourceLocation idOf(EntityType<?> type) {
        // Marked nullable; onFinalizeSpawn treats a null key as no match.
        return ForgeRegistries.ENTITY_TYPES.getKey(type);
    }
}
