/*
 * Game tests that build one protected region in an empty template room, post Forge events by hand
 * and assert whether the mod's listeners cancel or filter them. Each test body runs through
 * finish, which removes the test's region ids from the level's store in a finally block and only
 * then reports success, so a failed assertion still leaves no region behind. Every region covers
 * the same relative cuboid, with inside() at its middle and outside() well past it. Flag or member
 * changes are always followed by the store's touch before any event is posted.
 */
package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.util.ArrayList;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Whether an action is refused depends on what stands where, so a test has to build the world it asks
 * about: one region inside an empty room, and the position that is meant to be outside it.
 */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class ProtectionGameTests {

    /**
     * Name of the structure template every test loads; because prefixing is turned off on the
     * class, the name is used as given.
     */
    private static final String EMPTY = "empty";

    /**
     * Fetched again on each call from the test's own level, so regions added in one step are found
     * by later steps and by the cleanup in finish.
     */
    private static RegionStore store(GameTestHelper h) {
        return RegionStore.get(h.m_177100_());
    }

    private static Region define(GameTestHelper h, String id) {
        // The corners are relative to the test structure and resolved through the helper, so the
        // region spans x and z 2..9 and y 1..8 inside whichever room runs the test; inside() at
        // (5,3,5) is within it, and the piston test's (1,3,5) is one block west of it.
        Region r = new Region(id, h.m_177100_().m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(2, 1, 2)), h.m_177449_(new BlockPos(9, 8, 9))),
                RegionType.PROTECTED);
        // The region is stored before the caller sets its flags, which is why each test calls
        // touch after changing them.
        store(h).add(r);
        return r;
    }

    /** Removes the given regions even when the body throws. */
    private static void finish(GameTestHelper h, Runnable body, String... ids) {
        try {
            body.run();
        } finally {
            for (String id : ids) store(h).remove(id);
        }
        // Reached only when the body returned normally; if an assertion threw, the exception
        // passes this line and fails the test, yet the regions are already removed.
        h.m_177412_();
    }

    /** A point in the middle of the region and one well outside it. */
    private static BlockPos inside(GameTestHelper h) {
        return h.m_177449_(new BlockPos(5, 3, 5));
    }

    private static BlockPos outside(GameTestHelper h) {
        // At (15,3,15) the point is six blocks past the region on both x and z, and its two-block
        // search box in present never overlaps the one around inside().
        return h.m_177449_(new BlockPos(15, 3, 15));
    }

    @GameTest(m_177046_ = EMPTY)
    public void stranger_cannot_break_but_member_can(GameTestHelper h) {
        Player member = h.m_177368_();
        Player stranger = h.m_177368_();
        finish(h, () -> {
            Region r = define(h, "p_break");
            // Only the member's id is added; the stranger is a second helper-made player with no
            // such entry.
            r.addMember(member.m_20148_());
            store(h).touch(r);
            // Stone is placed first so each event carries the block state actually read from the
            // level at that spot.
            h.m_177245_(new BlockPos(5, 3, 5), Blocks.f_50069_);
            ServerLevel level = h.m_177100_();

            // The event is built and posted directly, so its cancelled state reflects only the
            // listeners' decision, not any real breaking logic.
            BlockEvent.BreakEvent byStranger = new BlockEvent.BreakEvent(level, inside(h), level.m_8055_(inside(h)), stranger);
            MinecraftForge.EVENT_BUS.post(byStranger);
            h.m_246336_(byStranger.isCanceled(), "a stranger's break is refused");

            BlockEvent.BreakEvent byMember = new BlockEvent.BreakEvent(level, inside(h), level.m_8055_(inside(h)), member);
            MinecraftForge.EVENT_BUS.post(byMember);
            h.m_277053_(byMember.isCanceled(), "a member's break goes ahead");

            // The same stranger outside the cuboid must pass, which shows the refusal depends on
            // position and not on the player.
            BlockEvent.BreakEvent farAway = new BlockEvent.BreakEvent(level, outside(h), level.m_8055_(outside(h)), stranger);
            MinecraftForge.EVENT_BUS.post(farAway);
            h.m_277053_(farAway.isCanceled(), "outside every region anyone may break");
        }, "p_break");
    }

    @GameTest(m_177046_ = EMPTY)
    public void explosion_leaves_a_protected_region_alone(GameTestHelper h) {
        finish(h, () -> {
            Region r = define(h, "p_boom");
            r.setFlag(Flags.OTHER_EXPLOSION, State.DENY);
            store(h).touch(r);
            ServerLevel level = h.m_177100_();
            BlockPos in = inside(h);
            BlockPos out = outside(h);

            // The explosion has no source entity and is centred outside the region.
            Explosion explosion = new Explosion(level, null, out.m_123341_(), out.m_123342_(), out.m_123343_(),
                    4.0F, false, Explosion.BlockInteraction.DESTROY);
            // The affected list is filled by hand with one position inside and one outside, and
            // the event gets an empty entity list, so only block filtering is checked.
            explosion.m_46081_().add(in);
            explosion.m_46081_().add(out);
            ExplosionEvent.Detonate detonate = new ExplosionEvent.Detonate(level, explosion, new ArrayList<>());
            MinecraftForge.EVENT_BUS.post(detonate);
            // The listener has to remove the inner position while leaving the outer one in the
            // list.
            h.m_246336_(!detonate.getAffectedBlocks().contains(in) && detonate.getAffectedBlocks().contains(out),
                    "the block inside the region is spared, the one outside is not");

            // Starting inside the region.
            Explosion insideStart = new Explosion(level, null, in.m_123341_(), in.m_123342_(), in.m_123343_(),
                    4.0F, false, Explosion.BlockInteraction.DESTROY);
            ExplosionEvent.Start start = new ExplosionEvent.Start(level, insideStart);
            MinecraftForge.EVENT_BUS.post(start);
            // Here the explosion's centre lies inside a region with OTHER_EXPLOSION denied, so the
            // whole Start event must be cancelled.
            h.m_246336_(start.isCanceled(), "an explosion starting inside is cancelled outright");

            // A tnt deny alone does not apply to an explosion without a source.
            r.setFlag(Flags.OTHER_EXPLOSION, null);
            // Passing null clears the previous flag, leaving TNT as the only deny on the region.
            r.setFlag(Flags.TNT, State.DENY);
            store(h).touch(r);
            // A fresh Start event is needed because the earlier one is already cancelled; the same
            // sourceless explosion is reused.
            ExplosionEvent.Start other = new ExplosionEvent.Start(level, insideStart);
            MinecraftForge.EVENT_BUS.post(other);
            h.m_277053_(other.isCanceled(), "a tnt deny does not stop an explosion with no source");
        }, "p_boom");
    }

    private static boolean present(ServerLevel level, net.minecraft.world.entity.EntityType<?> type, BlockPos at) {
        // Any entity of the type within two blocks of the point in each direction counts; the
        // filter accepts all.
        return !level.m_142425_(type, new AABB(at).m_82400_(2), e -> true).isEmpty();
    }

    private static void clear(ServerLevel level, net.minecraft.world.entity.EntityType<?> type, BlockPos at) {
        // Matching entities are discarded so a later check in the same test does not find a
        // leftover.
        level.m_142425_(type, new AABB(at).m_82400_(2), e -> true).forEach(Entity::m_146870_);
    }

    @GameTest(m_177046_ = EMPTY)
    public void mob_spawning_is_refused_where_denied(GameTestHelper h) {
        finish(h, () -> {
            Region r = define(h, "p_spawn");
            r.setFlag(Flags.MOB_SPAWNING, State.DENY);
            store(h).touch(r);
            ServerLevel level = h.m_177100_();

            // Spawned as if from a spawn egg at the region's middle; the check below expects the
            // spawn to be refused.
            net.minecraft.world.entity.EntityType.f_20501_.m_262496_(level, inside(h), MobSpawnType.SPAWN_EGG);
            h.m_277053_(present(level, EntityType.f_20501_, inside(h)), "no zombie inside the region");

            net.minecraft.world.entity.EntityType.f_20501_.m_262496_(level, outside(h), MobSpawnType.SPAWN_EGG);
            h.m_246336_(present(level, EntityType.f_20501_, outside(h)), "a zombie spawns outside");
            // The outside zombie is removed before the deny-spawn rule is checked.
            clear(level, EntityType.f_20501_, outside(h));

            // With mob_spawning cleared, deny-spawn refuses zombies alone while cows still spawn.
            r.setFlag(Flags.MOB_SPAWNING, null);
            // DENY_SPAWN holds a set of entity ids; with only zombie in it, other types must still
            // spawn.
            r.setFlag(Flags.DENY_SPAWN, Set.of("minecraft:zombie"));
            store(h).touch(r);
            net.minecraft.world.entity.EntityType.f_20501_.m_262496_(level, inside(h), MobSpawnType.SPAWN_EGG);
            h.m_277053_(present(level, EntityType.f_20501_, inside(h)), "deny-spawn keeps zombies out");
            net.minecraft.world.entity.EntityType.f_20557_.m_262496_(level, inside(h), MobSpawnType.SPAWN_EGG);
            h.m_246336_(present(level, EntityType.f_20557_, inside(h)), "but lets cows in");
            // The cow is cleared once its presence is confirmed.
            clear(level, EntityType.f_20557_, inside(h));
        }, "p_spawn");
    }

    @GameTest(m_177046_ = EMPTY)
    public void pvp_is_refused_where_either_player_stands(GameTestHelper h) {
        Player attacker = h.m_177368_();
        Player victim = h.m_177368_();
        finish(h, () -> {
            Region r = define(h, "p_pvp");
            r.setFlag(Flags.PVP, State.DENY);
            store(h).touch(r);
            ServerLevel level = h.m_177100_();
            BlockPos in = inside(h);
            BlockPos out = outside(h);

            // Victim inside, attacker outside: the damage source is built from the attacker, so
            // the listener sees a player hitting a player.
            victim.m_6034_(in.m_123341_(), in.m_123342_(), in.m_123343_());
            attacker.m_6034_(out.m_123341_(), out.m_123342_(), out.m_123343_());
            LivingAttackEvent hit = new LivingAttackEvent(victim, level.m_269111_().m_269075_(attacker), 1.0F);
            MinecraftForge.EVENT_BUS.post(hit);
            h.m_246336_(hit.isCanceled(), "victim inside: refused");

            victim.m_6034_(out.m_123341_(), out.m_123342_(), out.m_123343_());
            attacker.m_6034_(in.m_123341_(), in.m_123342_(), in.m_123343_());
            // Positions are swapped, so now only the attacker stands in the region.
            LivingAttackEvent hit2 = new LivingAttackEvent(victim, level.m_269111_().m_269075_(attacker), 1.0F);
            MinecraftForge.EVENT_BUS.post(hit2);
            h.m_246336_(hit2.isCanceled(), "attacker inside: refused");

            // Moving the attacker one block east of the victim puts both outside, where the same
            // kind of hit must pass.
            attacker.m_6034_(out.m_123341_() + 1, out.m_123342_(), out.m_123343_());
            LivingAttackEvent hit3 = new LivingAttackEvent(victim, level.m_269111_().m_269075_(attacker), 1.0F);
            MinecraftForge.EVENT_BUS.post(hit3);
            h.m_277053_(hit3.isCanceled(), "both outside: allowed");

            // Damage that does not come from a player is not refused by a pvp deny.
            LivingAttackEvent mob = new LivingAttackEvent(victim, level.m_269111_().m_269264_(), 1.0F);
            MinecraftForge.EVENT_BUS.post(mob);
            h.m_277053_(mob.isCanceled(), "other damage is not pvp");
        }, "p_pvp");
    }

    @GameTest(m_177046_ = EMPTY)
    public void item_drop_and_pickup_follow_their_flags(GameTestHelper h) {
        Player player = h.m_177368_();
        finish(h, () -> {
            Region r = define(h, "p_items");
            r.setFlag(Flags.ITEM_DROP, State.DENY);
            r.setFlag(Flags.ITEM_PICKUP, State.DENY);
            store(h).touch(r);
            ServerLevel level = h.m_177100_();
            BlockPos in = inside(h);
            // The player stands in the region, since both item flags are judged where the player
            // is.
            player.m_6034_(in.m_123341_(), in.m_123342_(), in.m_123343_());

            // A stack of three is used so the inventory count below can tell whether the stack was
            // handed back.
            ItemEntity item = new ItemEntity(level, in.m_123341_(), in.m_123342_(), in.m_123343_(),
                    new ItemStack(Items.f_42410_, 3));
            ItemTossEvent toss = new ItemTossEvent(item, player);
            MinecraftForge.EVENT_BUS.post(toss);
            h.m_246336_(toss.isCanceled(), "dropping is refused");
            // Cancelling the toss alone is not enough; the listener must also put all three items
            // into the player's inventory.
            h.m_246336_(player.m_150109_().m_18947_(Items.f_42410_) == 3, "the stack went back into the inventory");

            // The same item entity serves for pickup; ITEM_PICKUP is denied too, so this must be
            // cancelled as well.
            EntityItemPickupEvent pickup = new EntityItemPickupEvent(player, item);
            MinecraftForge.EVENT_BUS.post(pickup);
            h.m_246336_(pickup.isCanceled(), "picking up is refused");
        }, "p_items");
    }

    @GameTest(m_177046_ = EMPTY)
    public void pistons_are_stopped_where_denied(GameTestHelper h) {
        finish(h, () -> {
            Region r = define(h, "p_piston");
            r.setFlag(Flags.PISTONS, State.DENY);
            store(h).touch(r);
            ServerLevel level = h.m_177100_();
            BlockPos in = inside(h);

            // A piston event at the region's middle facing up; the PISTONS deny must stop it
            // directly.
            PistonEvent.Pre insideEvent = new PistonEvent.Pre(level, in, Direction.UP,
                    PistonEvent.PistonMoveType.EXTEND);
            MinecraftForge.EVENT_BUS.post(insideEvent);
            h.m_246336_(insideEvent.isCanceled(), "a piston inside is stopped");

            // A piston just outside the region, facing into it.
            BlockPos edge = h.m_177449_(new BlockPos(1, 3, 5));
            h.m_177252_(new BlockPos(1, 3, 5),
                    Blocks.f_50039_.m_49966_().m_61124_(DirectionalBlock.f_52588_, Direction.EAST));
            // The block it pushes against sits inside the region.
            h.m_177245_(new BlockPos(2, 3, 5), Blocks.f_50069_);
            PistonEvent.Pre pushIn = new PistonEvent.Pre(level, edge, Direction.EAST,
                    PistonEvent.PistonMoveType.EXTEND);
            // This event can only be refused by checking the blocks the piston would move, because
            // its own position lies outside every region.
            MinecraftForge.EVENT_BUS.post(pushIn);
            h.m_246336_(pushIn.isCanceled(), "pushing a block that sits in the region is stopped");
            // The event's structure helper is read after posting and must not be null.
            PistonStructureResolver structureHelper = pushIn.getStructureHelper();
            h.m_246336_(structureHelper != null, "the event offered a structure helper");
        }, "p_piston");
    }
}
