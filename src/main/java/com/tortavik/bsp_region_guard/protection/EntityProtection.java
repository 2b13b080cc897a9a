/*
 * Forge event handlers that let or refuse entity-related actions by testing a region flag at a
 * block position, cancelling the event (or changing its result, for sleep and projectile impacts)
 * when the flag refuses. Each handler first resolves a ServerLevel through Protection.server and
 * returns at once on the client. It then picks the flag from the entity's type and the position to
 * test, and asks Protection: checkPlayer when a player is behind the action and should be told
 * why, mayPlayer for a silent player check, mayWorld for an environmental check with no player.
 * The only shared state is FOOD_TICK, set by beginFoodTick and cleared by endFoodTick around a
 * player's food tick, so onLivingHeal can tell natural regeneration from other healing.
 */
package com.tortavik.bsp_region_guard.protection;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.flag.StateFlag;
import com.tortavik.bsp_region_guard.region.RegionQuery;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.animal.AbstractGolem;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Entity and player actions gated by region flags.
 */
public final class EntityProtection {

    /**
     * Holds only static handlers and is never instantiated.
     */
    private EntityProtection() {
    }

    /**
     * Damage to a player runs through a fixed chain of checks where the first refusal wins; damage
     * to any other entity is only tested against DAMAGE_ANIMALS, and only when a player is behind
     * it.
     */
    public static void onLivingAttack(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        ServerLevel level = Protection.server(victim.level());
        if (level == null) return;
        DamageSource source = event.getSource();
        BlockPos at = victim.blockPosition();
        // Resolves the player through projectiles and tamed pets, so a player's arrow or wolf
        // counts as that player for the PvP and animal checks; it is null for mobs and
        // environmental damage.
        Player attacker = Protection.playerBehind(source.getEntity());
        // protect a player — PvP, fall damage, firework/ghast-fireball grief, INVINCIBLE
        if (victim instanceof Player target) {
            // an explicit invincible:allow cancels every kind of damage, but an attacking player
            // whom an exemption (a totem nearby) exempts for the flag
            if (RegionQuery.explicit(level, at, Flags.INVINCIBLE).orElse(State.DENY)
                    == State.ALLOW && !RegionQuery.isExempt(level, at, Flags.INVINCIBLE, attacker)) {
                // The explicit query falls back to DENY when no region sets the flag, so only an
                // explicit allow reaches this line; an unset flag leaves the damage to the checks
                // below.
                event.setCanceled(true);
                return;
            }
            // Fall damage is tested before PvP with a world check, since no player is needed for
            // it.
            if (source.is(DamageTypeTags.IS_FALL) && !Protection.mayWorld(level, at, Flags.FALL_DAMAGE)) {
                event.setCanceled(true);
                return;
            }
            // pvp must be allowed both where the target stands and where the attacker stands,
            // unless an exemption exempts the attacker for pvp at that place
            if (attacker != null && attacker != target
                    && (!Protection.mayWorld(level, at, Flags.PVP) && !RegionQuery.isExempt(level, at, Flags.PVP, attacker)
                    || !Protection.mayWorld(level, attacker.blockPosition(), Flags.PVP)
                    && !RegionQuery.isExempt(level, attacker.blockPosition(), Flags.PVP, attacker))) {
                // The attacker != target test lets a player's own projectiles and pet-free
                // self-damage through to the checks below.
                event.setCanceled(true);
                // Only the attacker is told, and the rate-limited deny message describes the
                // target's position, not the attacker's.
                Protection.tell(attacker, level, at);
                return;
            }
            // These two checks use the direct entity, so a rocket or fireball is refused here even
            // after the PvP check has passed for a player who fired it; any
            // AbstractHurtingProjectile subclass counts, not only a ghast's.
            if (source.getDirectEntity() instanceof FireworkRocketEntity
                    && !Protection.mayWorld(level, at, Flags.FIREWORK_DAMAGE)) {
                event.setCanceled(true);
                return;
            }
            if (source.getDirectEntity() instanceof AbstractHurtingProjectile
                    && !Protection.mayWorld(level, at, Flags.GHAST_FIREBALL)) {
                event.setCanceled(true);
                return;
            }
            // Requiring attacker == null keeps a player's pet under the PvP rule rather than
            // MOB_DAMAGE, and using getEntity rather than the direct entity makes a mob's arrow
            // count as mob damage.
            if (attacker == null && source.getEntity() instanceof Mob
                    && !Protection.mayWorld(level, at, Flags.MOB_DAMAGE)) {
                event.setCanceled(true);
            }
            // Player victims always stop here and never reach the animal check below.
            return;
        }
        // damage_animals
        if (attacker != null && isAnimal(victim)
                && !Protection.checkPlayer(level, at, Flags.DAMAGE_ANIMALS, attacker)) {
            // Animals are guarded only against players; damage to them from mobs or the
            // environment passes this handler untouched.
            event.setCanceled(true);
        }
    }

    /**
     * Decides which victims DAMAGE_ANIMALS covers: passive animals, water animals, villagers,
     * allays, ambient creatures and golems.
     */
    static boolean isAnimal(Entity entity) {
        return entity instanceof Animal
                || entity instanceof WaterAnimal
                || entity instanceof AbstractVillager
                || entity instanceof Allay
                || entity instanceof AmbientCreature
                || entity instanceof AbstractGolem;
    }

    /**
     * Handles left-clicks on entities; living targets get a null flag here and are left to
     * onLivingAttack, which sees the actual damage.
     */
    public static void onAttackEntity(AttackEntityEvent event) {
        Entity target = event.getTarget();
        ServerLevel level = Protection.server(target.level());
        if (level == null) return;
        Player player = event.getEntity();
        StateFlag flag = nonLivingFlag(target);
        if (flag != null && !Protection.checkPlayer(level, target.blockPosition(), flag, player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Vehicles map to VEHICLE_DESTROY, while hanging decorations and armor stands map to BUILD,
     * which makes checkPlayer also apply the world-border and kept-out tests to them; any other
     * entity gets null, meaning no check.
     */
    @Nullable
    private static StateFlag nonLivingFlag(Entity target) {
        if (target instanceof Boat
                || target instanceof AbstractMinecart) {
            return Flags.VEHICLE_DESTROY;
        }
        if (target instanceof HangingEntity
                || target instanceof ArmorStand) {
            return Flags.BUILD;
        }
        return null;
    }

    // ---- interact / mount ----------------------------------------------------------------

    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Right-click branches are tried in order and the first match wins: an empty item frame
        // falls through to INTERACT, and boats or minecarts that are also a Container hit
        // CHEST_ACCESS before RIDE.
        ServerLevel level = Protection.server(event.getLevel());
        if (level == null) return;
        Entity target = event.getTarget();
        Player player = event.getEntity();
        StateFlag flag;
        if (target instanceof ItemFrame frame && !frame.getItem().isEmpty()) {
            flag = Flags.ITEM_FRAME_ROTATION;
        } else if (target instanceof Container) {
            flag = Flags.CHEST_ACCESS;
        } else if (target instanceof Boat
                || target instanceof AbstractMinecart) {
            flag = Flags.RIDE;
        } else {
            flag = Flags.INTERACT;
        }
        // The position tested is the target's, not the player's, so reaching across a region edge
        // is judged where the entity stands.
        if (!Protection.checkPlayer(level, target.blockPosition(), flag, player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Only a player starting to mount is checked; dismounting and non-player riders always pass,
     * and the position is the mounted entity's.
     */
    public static void onMount(EntityMountEvent event) {
        ServerLevel level = Protection.server(event.getLevel());
        if (level == null || !event.isMounting()
                || !(event.getEntityMounting() instanceof Player player)) return;
        if (!Protection.checkPlayer(level, event.getEntityBeingMounted().blockPosition(), Flags.RIDE, player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Sets the sleep problem instead of cancelling, so the bed refuses with the game's
     * not-possible-here result; a null bed position skips the check.
     */
    public static void onSleep(PlayerSleepInBedEvent event) {
        ServerLevel level = Protection.server(event.getEntity().level());
        if (level == null || event.getPos() == null) return;
        if (!Protection.checkPlayer(level, event.getPos(), Flags.SLEEP, event.getEntity())) {
            event.setResult(Player.BedSleepingProblem.NOT_POSSIBLE_HERE);
        }
    }

    // ---- projectiles -----------------------------------------------------------------------

    public static void onProjectileImpact(ProjectileImpactEvent event) {
        // Every refused impact stops without damage and discards the projectile, removing it from
        // the world instead of letting it continue.
        Projectile projectile = event.getProjectile();
        ServerLevel level = Protection.server(projectile.level());
        if (level == null) return;
        // The hit location is floored to a block, e.g. (10.7, 64.2, -3.5) becomes (10, 64, -4).
        BlockPos at = BlockPos.containing(event.getRayTraceResult().getLocation());
        // Splash is a world check at the impact point, so even the potion's thrower is refused
        // where POTION_SPLASH denies.
        if (projectile instanceof ThrownPotion && !Protection.mayWorld(level, at, Flags.POTION_SPLASH)) {
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE);
            projectile.discard();
            return;
        }
        if (projectile instanceof AbstractHurtingProjectile
                && !Protection.mayWorld(level, at, Flags.GHAST_FIREBALL)) {
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE);
            projectile.discard();
            return;
        }
        // shooting a painting/item frame off the wall
        if (event.getRayTraceResult() instanceof EntityHitResult hit
                && hit.getEntity() instanceof HangingEntity hanging) {
            // A player-owned projectile is judged as building by that player, with messages; one
            // with no player owner uses the painting or item-frame destroy flag instead.
            Player owner = Protection.playerBehind(projectile);
            boolean ok = (owner != null)
                    ? Protection.checkPlayer(level, hanging.blockPosition(), Flags.BUILD, owner)
                    : Protection.mayWorld(level, hanging.blockPosition(),
                            hanging instanceof Painting
                                    ? Flags.ENTITY_PAINTING_DESTROY : Flags.ENTITY_ITEM_FRAME_DESTROY);
            if (!ok) {
                event.setImpactResult(ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE);
                projectile.discard();
            }
        }
    }

    // ---- teleport gates ---------------------------------------------------------------------

    public static void onEnderPearl(EntityTeleportEvent.EnderPearl event) {
        // An ender pearl always has a player, so both ends are checked against that player.
        teleport(event, event.getPlayer(), Flags.ENDERPEARL);
    }

    /**
     * A chorus fruit eaten by a non-player passes null, which sends the check down the world-flag
     * branch.
     */
    public static void onChorusFruit(EntityTeleportEvent.ChorusFruit event) {
        teleport(event, event.getEntity() instanceof Player player ? player : null,
                Flags.CHORUS_FRUIT_TELEPORT);
    }

    /**
     * Both the departure and the destination must allow the flag, tested silently with mayPlayer;
     * on refusal the player gets one deny message describing the destination.
     */
    private static void teleport(EntityTeleportEvent event, @Nullable Player player, StateFlag flag) {
        ServerLevel level = Protection.server(event.getEntity().level());
        if (level == null) return;
        BlockPos from = event.getEntity().blockPosition();
        // The target coordinates are floored to a block the same way as impact points.
        BlockPos to = BlockPos.containing(event.getTargetX(), event.getTargetY(), event.getTargetZ());
        boolean ok = (player != null)
                ? Protection.mayPlayer(level, from, flag, player) && Protection.mayPlayer(level, to, flag, player)
                : Protection.mayWorld(level, from, flag) && Protection.mayWorld(level, to, flag);
        if (!ok) {
            event.setCanceled(true);
            if (player != null) Protection.tell(player, level, to);
        }
    }

    // ---- item moves --------------------------------------------------------------------------

    public static void onItemToss(ItemTossEvent event) {
        // The drop is judged at the player's own position.
        Player player = event.getPlayer();
        ServerLevel level = Protection.server(player.level());
        if (level == null) return;
        if (!Protection.checkPlayer(level, player.blockPosition(), Flags.ITEM_DROP, player)) {
            // By the time the event fires the stack has left the inventory, so on cancel it is put
            // back, and dropped at the player again when add reports that it would not fit.
            event.setCanceled(true);
            if (!player.getInventory().add(event.getEntity().getItem())) {
                player.drop(event.getEntity().getItem(), false, false);
            }
        }
    }

    /**
     * Pickup passes two gates in turn: ITEM_PICKUP at the item's position, refused silently, then
     * the carry ban at the player's position.
     */
    public static void onItemPickup(EntityItemPickupEvent event) {
        Player player = event.getEntity();
        ServerLevel level = Protection.server(player.level());
        if (level == null) return;
        if (!Protection.mayPlayer(level, event.getItem().blockPosition(), Flags.ITEM_PICKUP, player)) {
            event.setCanceled(true);
            return;
        }
        BlockPos at = player.blockPosition();
        // Players the carry rule does not apply to, and positions with no carry entries, end the
        // check with the pickup allowed.
        if (!BannedBlocks.carryApplies(level, at, player)) return;
        Map<String, String> entries = BannedBlocks.entries(level, at, BannedBlocks.Rule.CARRY);
        if (entries.isEmpty()) return;
        // A non-null match names the stack and the region that bans it, and the message goes
        // through tellOnce so it shares the action-bar rate limit.
        BannedBlocks.Carried hit = BannedBlocks.bannedIn(entries, event.getItem().getItem());
        if (hit != null) {
            event.setCanceled(true);
            Protection.tellOnce(player, hit.stack().getHoverName().getString()
                    + " is not allowed in " + hit.regionId() + ".");
        }
    }

    // ---- experience drops -------------------------------------------------------------------

    public static void onExperienceDrop(LivingExperienceDropEvent event) {
        // Experience drops are a world check at the dying entity's position.
        ServerLevel level = Protection.server(event.getEntity().level());
        if (level == null) return;
        if (!Protection.mayWorld(level, event.getEntity().blockPosition(), Flags.EXP_DROPS)) {
            event.setCanceled(true);
        }
    }

    // ---- natural health regen --------------------------------------------------------------

    /** The player whose food tick is running on this thread, between begin and end. */
    private static final ThreadLocal<Player> FOOD_TICK = new ThreadLocal<>();

    /**
     * Must be paired with endFoodTick on the same thread; remove rather than a null set clears the
     * slot so no player stays attached to later heals.
     */
    public static void beginFoodTick(Player player) {
        FOOD_TICK.set(player);
    }

    public static void endFoodTick() {
        FOOD_TICK.remove();
    }

    /**
     * Only a heal that arrives while the same player's food tick is running counts as natural
     * regeneration, compared by identity; heals from any other source pass unchecked.
     */
    public static void onLivingHeal(LivingHealEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || FOOD_TICK.get() != player) {
            return;
        }
        if (!WorldFlags.allows(player.serverLevel(), player.blockPosition(),
                Flags.NATURAL_HEALTH_REGEN, RegionGuardConfig.MIXIN_HUNGER)) {
            event.setCanceled(true);
        }
    }

    // ---- explosion damage --------------------------------------------------------------------

    /** True for both explosion damage types. */
    static boolean isExplosion(DamageSource source) {
        // Covers both plain and player-caused explosion damage.
        return source.is(DamageTypes.EXPLOSION) || source.is(DamageTypes.PLAYER_EXPLOSION);
    }

}
