/*
 * Posts Forge entity events straight at the protection handlers and reads the result of post,
 * which is true when a handler cancelled the event. It covers pvp and its totem exemption, damage
 * to animals and mobs by source, invincibility, vehicles and item frames, pearl and chorus
 * teleports, item toss and pickup, and experience drops. Positions come from ProtectedGame's IN
 * and OUT against the default region over x, z 0..10. Admins and membership are checked as ways
 * past each deny.
 */
package com.tortavik.bsp_region_guard.protection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionType;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

class EntityProtectionTest extends ProtectedGame {

    /**
     * Builds a player-attack damage source with the given direct and causing entities, then
     * reports whether the attack event was cancelled.
     */
    boolean hurt(LivingEntity victim, Entity direct, Entity cause) {
        return post(new LivingAttackEvent(victim, new DamageSource(DamageTypes.PLAYER_ATTACK, direct, cause), 1.0F));
    }

    <T extends Entity> T spawn(T e, net.minecraft.core.BlockPos pos) {
        // The entity is set at the middle of the block column in x and z and returned for use in
        // events.
        e.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        return e;
    }

    @Test
    void aRaiderNextToAnotherPlayersTotemMayHitWherePvpIsDenied() {
        // town spans x, z 0..30 and both denies pvp and is invincible, so a pass here comes only
        // from the totem exemption.
        Region town = region("town", 0, 30, RegionType.PROTECTED);
        set(town, Flags.PVP, State.DENY);
        set(town, Flags.INVINCIBLE, State.ALLOW);
        ServerPlayer bob = other("Bob", new BlockPos(8, 64, 6));
        // Bob's totem sits at (8, 64, 5), and the attacker at (9, 64, 5) stands next to it.
        BspCore.recordPlacedTotem(level(), bob.m_20148_(), new BlockPos(8, 64, 5), 1);
        at(player, new BlockPos(9, 64, 5));
        // The attack is not cancelled while TOTEM_EXEMPT_PVP is on.
        assertFalse(hurt(bob, player, player), "exemptPvp is on");
        // Turning the switch off makes the same attack refused; it is set back on for the rest of
        // the test.
        RegionGuardConfig.TOTEM_EXEMPT_PVP.set(false);
        assertTrue(hurt(bob, player, player));
        RegionGuardConfig.TOTEM_EXEMPT_PVP.set(true);
        at(bob, new BlockPos(25, 64, 25));
        at(player, new BlockPos(25, 64, 24));
        // At 25, 24 and 25, 25 both players are still in town but far from the totem at 8, 5, so
        // pvp is refused again.
        assertTrue(hurt(bob, player, player), "far from any totem");
    }

    @Test
    void pvpAnimalsAndMobsWhereEitherStands() {
        Region r = region("r");
        set(r, Flags.PVP, State.DENY);
        ServerPlayer bob = other("Bob", OUT);
        at(player, IN);
        // A deny applies where either player stands: Bob outside hitting the player inside is
        // refused, and Bob is told so.
        assertTrue(hurt(player, bob, bob));
        assertTrue(bob.received.contains("actionbar: You can't do that here."));
        assertTrue(hurt(bob, player, player));
        at(player, OUT);
        // With both outside r, pvp passes.
        assertFalse(hurt(bob, player, player));

        Animal cow = spawn(new Animal(EntityType.f_20557_, level()), IN);
        // A non-member hitting an animal inside r is refused, while a member or an admin may hit
        // it.
        assertTrue(hurt(cow, player, player));
        r.addMember(player.m_20148_());
        assertFalse(hurt(cow, player, player));
        admin("Bob");
        assertFalse(hurt(cow, bob, bob));

        at(player, IN);
        Mob zombie = spawn(new Mob(EntityType.f_20501_, level()), IN);
        set(r, Flags.MOB_DAMAGE, State.DENY);
        set(r, Flags.FIREWORK_DAMAGE, State.DENY);
        set(r, Flags.FALL_DAMAGE, State.DENY);
        // Each denied damage flag refuses its own source: a mob attack, a firework with no owner,
        // and fall damage.
        assertTrue(hurt(player, zombie, zombie));
        assertTrue(hurt(player, new FireworkRocketEntity(null, level()), null));
        assertTrue(post(new LivingAttackEvent(player, new DamageSource(DamageTypes.FALL, null, null), 1.0F)));
        // This other damage source has no deny flag set and passes until INVINCIBLE is allowed,
        // which then refuses it too.
        assertFalse(post(new LivingAttackEvent(player, level().m_269111_().m_269264_(), 1.0F)));
        set(r, Flags.INVINCIBLE, State.ALLOW);
        assertTrue(post(new LivingAttackEvent(player, level().m_269111_().m_269264_(), 1.0F)));
        at(player, OUT);
        // Outside r the same mob attack passes.
        assertFalse(hurt(player, zombie, zombie));
    }

    @Test
    void vehiclesFramesTeleportsItemsAndExp() {
        Region r = region("r");
        Boat boat = spawn(new Boat(EntityType.f_20552_, level()), IN);
        ItemFrame frame = spawn(new ItemFrame(null, level()), IN);
        frame.setItem(new ItemStack(Items.f_42410_));
        set(r, Flags.BUILD, State.ALLOW);
        set(r, Flags.VEHICLE_DESTROY, State.DENY);
        set(r, Flags.RIDE, State.DENY);
        set(r, Flags.ITEM_FRAME_ROTATION, State.DENY);
        // BUILD is allowed, yet VEHICLE_DESTROY, RIDE and ITEM_FRAME_ROTATION each refuse their
        // own action on the boat and the frame.
        assertTrue(post(new AttackEntityEvent(player, boat)));
        assertTrue(post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, boat)));
        assertTrue(post(new EntityMountEvent(player, boat, level(), true)));
        assertTrue(post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, frame)));
        admin("Tester");
        // An admin may break the boat.
        assertFalse(post(new AttackEntityEvent(player, boat)));
        admin();

        // Pearls and chorus fruit: refused when either end denies.
        set(r, Flags.ENDERPEARL, State.DENY);
        set(r, Flags.CHORUS_FRUIT_TELEPORT, State.DENY);
        at(player, OUT);
        // The player stands outside: a pearl landing at 5, 5 inside r is refused, while one
        // landing at 50, 50 with both ends outside passes.
        assertTrue(post(new EntityTeleportEvent.EnderPearl(player, 5, 64, 5)));
        assertFalse(post(new EntityTeleportEvent.EnderPearl(player, 50, 64, 50)));
        // A mob inside r using chorus fruit to reach 50, 50 is refused because its starting point
        // is denied.
        assertTrue(post(new EntityTeleportEvent.ChorusFruit(spawn(new Mob(EntityType.f_20501_, level()), IN), 50, 64, 50)));
        assertFalse(post(new EntityTeleportEvent.ChorusFruit(player, 50, 64, 50)));

        set(r, Flags.ITEM_DROP, State.DENY);
        set(r, Flags.ITEM_PICKUP, State.DENY);
        set(r, Flags.EXP_DROPS, State.DENY);
        at(player, IN);
        ItemEntity apples = new ItemEntity(level(), 5, 64, 5, new ItemStack(Items.f_42410_, 3));
        // A refused toss puts the three apples back, so the inventory counts 3.
        assertTrue(post(new ItemTossEvent(apples, player)));
        assertEquals(3, player.m_150109_().m_18947_(Items.f_42410_));
        assertTrue(post(new EntityItemPickupEvent(player, apples)));
        // Pickup is judged where the item lies: the player stands inside, but an item at 40, 40
        // may be picked up.
        assertFalse(post(new EntityItemPickupEvent(player, new ItemEntity(level(), 40, 64, 40, new ItemStack(Items.f_42410_)))));
        // Experience drops are judged at the dying mob's position, inside or outside r.
        assertTrue(post(new LivingExperienceDropEvent(spawn(new Mob(EntityType.f_20501_, level()), IN))));
        assertFalse(post(new LivingExperienceDropEvent(spawn(new Mob(EntityType.f_20501_, level()), OUT))));
    }
}
