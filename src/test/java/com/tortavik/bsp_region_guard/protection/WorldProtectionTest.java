/*
 * Posts Forge events straight to the bus inside a ProtectedGame and checks that a region's flags
 * stop explosions, mob griefing, spawns, lightning, growth and pistons at IN but not at OUT. The
 * asserts treat the boolean from post() as "cancelled"; for events that answer through a Result,
 * the test reads the result instead. Flags are changed with set(region, flag, value), and passing
 * null clears a flag, which lets the explosion test move from a creeper-only rule to the other
 * explosion kinds.
 */
package com.tortavik.bsp_region_guard.protection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.region.Region;

import java.util.ArrayList;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.level.SaplingGrowTreeEvent;
import net.minecraftforge.eventbus.api.Event;

import org.junit.jupiter.api.Test;

/**
 * level(), region(), set(), post() and the IN and OUT positions all come from ProtectedGame.
 */
class WorldProtectionTest extends ProtectedGame {

    /**
     * Builds a destroying explosion of size 4 without fire, centred on at, with the given source
     * (null is allowed), and adds both IN and OUT to the list m_46081_() returns; the Detonate
     * check below then sees that list trimmed to OUT alone.
     */
    Explosion boom(Entity source, BlockPos at) {
        Explosion e = new Explosion(level(), source, at.m_123341_(), at.m_123342_(), at.m_123343_(), 4, false, Explosion.BlockInteraction.DESTROY);
        e.m_46081_().add(IN);
        e.m_46081_().add(OUT);
        return e;
    }

    @Test
    void explosionsByKindAtStartAndPerBlock() {
        Region r = region("r");
        set(r, Flags.CREEPER_EXPLOSION, State.DENY);
        Entity creeper = new Creeper(null, level());
        // Whether an explosion may start depends on its centre: the creeper blast at IN is
        // cancelled, the one at OUT starts even though its list holds IN.
        assertTrue(post(new ExplosionEvent.Start(level(), boom(creeper, IN))));
        assertFalse(post(new ExplosionEvent.Start(level(), boom(creeper, OUT))));
        Explosion outside = boom(creeper, OUT);
        Mob near = new Mob(EntityType.f_20501_, level());
        near.m_6034_(5, 64, 5);
        ArrayList<Entity> hit = new ArrayList<>(java.util.List.of(near));
        // Detonate is where the per-block work happens: the OUT-centred blast keeps OUT, drops IN,
        // and also drops the mob at 5 64 5 from the hit list.
        ExplosionEvent.Detonate detonate = new ExplosionEvent.Detonate(level(), outside, hit);
        post(detonate);
        assertEquals(java.util.List.of(OUT), detonate.getAffectedBlocks());
        assertTrue(detonate.getAffectedEntities().isEmpty());
        // With only creeper explosions denied, TNT, wither, wither-skull and sourceless blasts at
        // IN all start.
        for (Entity source : new Entity[] {new PrimedTnt(null, level()), new WitherBoss(null, level()), new WitherSkull(null, level()), null}) {
            assertFalse(post(new ExplosionEvent.Start(level(), boom(source, IN))));
        }
        set(r, Flags.TNT, State.DENY);
        set(r, Flags.WITHER_DAMAGE, State.DENY);
        set(r, Flags.GHAST_FIREBALL, State.DENY);
        set(r, Flags.OTHER_EXPLOSION, State.DENY);
        set(r, Flags.CREEPER_EXPLOSION, null);
        assertFalse(post(new ExplosionEvent.Start(level(), boom(creeper, IN))));
        for (Entity source : new Entity[] {new PrimedTnt(null, level()), new WitherBoss(null, level()), new WitherSkull(null, level()), null}) {
            assertTrue(post(new ExplosionEvent.Start(level(), boom(source, IN))));
        }
    }

    @Test
    void griefingSpawningLightningGrowthAndPistons() {
        Region r = region("r");
        EnderMan enderman = new EnderMan(null, level());
        enderman.m_6034_(5, 64, 5);
        set(r, Flags.ENDERMAN_GRIEF, State.DENY);
        // Mob griefing is refused through the event's result rather than by cancelling it.
        EntityMobGriefingEvent grief = new EntityMobGriefingEvent(enderman);
        post(grief);
        assertEquals(Event.Result.DENY, grief.getResult());
        // Block breaking by the enderman is cancelled only when the block is at IN.
        assertTrue(post(new LivingDestroyBlockEvent(enderman, IN, Blocks.f_50069_.m_49966_())));
        assertFalse(post(new LivingDestroyBlockEvent(enderman, OUT, Blocks.f_50069_.m_49966_())));

        set(r, Flags.DENY_SPAWN, Set.of("minecraft:zombie"));
        // DENY_SPAWN takes a set of entity ids and blocks only those types, so the Animal still
        // spawns until MOB_SPAWNING is denied.
        assertTrue(spawnCancelled(new Mob(EntityType.f_20501_, level()), IN));
        assertFalse(spawnCancelled(new Animal(EntityType.f_20557_, level()), IN));
        set(r, Flags.MOB_SPAWNING, State.DENY);
        assertTrue(spawnCancelled(new Animal(EntityType.f_20557_, level()), IN));
        // OUT lies outside the region, so even a full spawn denial does not reach it.
        assertFalse(spawnCancelled(new Mob(EntityType.f_20501_, level()), OUT));

        set(r, Flags.LIGHTNING, State.DENY);
        LightningBolt bolt = new LightningBolt(null, level());
        bolt.m_6034_(5, 64, 5);
        // The same bolt is posted twice: at 5 64 5 its joining is cancelled, at 40 64 40 it is
        // not, so lightning is judged by where the bolt is.
        assertTrue(post(new EntityJoinLevelEvent(bolt, level())));
        bolt.m_6034_(40, 64, 40);
        assertFalse(post(new EntityJoinLevelEvent(bolt, level())));

        set(r, Flags.CROP_GROWTH, State.DENY);
        BlockEvent.CropGrowEvent.Pre crop = new BlockEvent.CropGrowEvent.Pre(level(), IN, Blocks.f_50069_.m_49966_());
        SaplingGrowTreeEvent sapling = new SaplingGrowTreeEvent(level(), IN);
        SaplingGrowTreeEvent free = new SaplingGrowTreeEvent(level(), OUT);
        post(crop);
        post(sapling);
        post(free);
        // Growth inside is refused with DENY; outside, the sapling's result stays DEFAULT, which
        // leaves the choice to the game.
        assertEquals(Event.Result.DENY, crop.getResult());
        assertEquals(Event.Result.DENY, sapling.getResult());
        assertEquals(Event.Result.DEFAULT, free.getResult());

        // A piston outside pushing a block across the edge is stopped; one pushing along outside is not.
        set(r, Flags.PISTONS, State.DENY);
        level().m_46597_(new BlockPos(12, 64, 5), Blocks.f_50069_.m_49966_());
        level().m_46597_(new BlockPos(11, 64, 5), Blocks.f_50069_.m_49966_());
        // The piston at 13 facing WEST pushes the blocks at 12 and 11 toward lower x and across
        // the edge, so it is cancelled; facing EAST it pushes nothing across.
        assertTrue(post(new PistonEvent.Pre(level(), new BlockPos(13, 64, 5), Direction.WEST, PistonEvent.PistonMoveType.EXTEND)));
        assertFalse(post(new PistonEvent.Pre(level(), new BlockPos(13, 64, 5), Direction.EAST, PistonEvent.PistonMoveType.EXTEND)));
        // A piston at IN extending up is cancelled with no block set in front of it.
        assertTrue(post(new PistonEvent.Pre(level(), IN, Direction.UP, PistonEvent.PistonMoveType.EXTEND)));
    }

    /**
     * Reads isSpawnCancelled because this event reports a refused spawn through that flag rather
     * than through the return value of post.
     */
    boolean spawnCancelled(Mob mob, BlockPos at) {
        MobSpawnEvent.FinalizeSpawn e = new MobSpawnEvent.FinalizeSpawn(mob, level(), at.m_123341_(), at.m_123342_(), at.m_123343_());
        post(e);
        return e.isSpawnCancelled();
    }
}
