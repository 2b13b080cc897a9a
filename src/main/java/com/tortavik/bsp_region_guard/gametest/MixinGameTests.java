/*
 * Game tests check that a protected region's deny flags stop world events inside it while the same
 * setup outside still happens: fire, water flow, falling sand, dispensers, grass spread and leaf
 * decay, coral fading and hunger drain. Each test calls define with its own region id, sets one or
 * more flags to DENY and calls touch on the store. It then builds a matching scenario at an inside
 * and an outside spot, drives it by waiting ticks or by calling block tick methods directly, and
 * asserts on both. The region is removed in a finally block, so a failed assertion still takes it
 * out of the store. The closing m_177412_ call is reached only when no assertion threw.
 */
package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Each test builds the same scenario inside a region and outside it, then
 * asserts that the event is blocked inside while it still happens outside.
 */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class MixinGameTests {

    /**
     * Template name shared by every test; with prefixing turned off it is used as written rather
     * than joined to the class name.
     */
    private static final String EMPTY = "empty";

    // The region covers relative x,z 2..9; IN lies inside it, OUT outside.
    private static final BlockPos IN = new BlockPos(5, 2, 5);
    /**
     * OUT is at x=17, eight blocks past the region's east edge at x=9. Both points sit at y=2,
     * inside the region's height of 1..8.
     */
    private static final BlockPos OUT = new BlockPos(17, 2, 5);

    /**
     * Every lookup goes through the helper's level, so each call fetches the RegionStore for the
     * level the test runs in.
     */
    private static RegionStore store(GameTestHelper h) {
        return RegionStore.get(h.m_177100_());
    }

    /**
     * Builds a PROTECTED region from the corners (2,1,2) and (9,8,9), both passed through
     * m_177449_, giving an 8 by 8 by 8 block box, and adds it to the store. The caller must pass
     * the same id to cleanup, or the region stays in the store.
     */
    private static Region define(GameTestHelper h, String id) {
        Region r = new Region(id, h.m_177100_().m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(2, 1, 2)),
                        h.m_177449_(new BlockPos(9, 8, 9))),
                RegionType.PROTECTED);
        store(h).add(r);
        return r;
    }

    private static void cleanup(GameTestHelper h, String id) {
        store(h).remove(id);
    }

    /**
     * Reads the live block state at a position given in the same form as IN and OUT, after
     * converting it with m_177449_.
     */
    private static BlockState at(GameTestHelper h, BlockPos rel) {
        return h.m_177100_().m_8055_(h.m_177449_(rel));
    }

    @GameTest(m_177046_ = EMPTY)
    public void fire_does_not_spread_or_burn_inside(GameTestHelper h) {
        Region r = define(h, "x_fire");
        r.setFlag(Flags.FIRE_SPREAD, State.DENY);
        r.setFlag(Flags.FIRE_BURN, State.DENY);
        store(h).touch(r);
        ServerLevel level = h.m_177100_();

        // Identical scenarios at IN and OUT — stone floor one below the fire,
        // flammable neighbours.
        for (BlockPos base : new BlockPos[]{IN, OUT}) {
            // The same block goes under both fire spots, so the two sides differ only in the
            // region's flags.
            h.m_177245_(base.m_7495_(), Blocks.f_50069_);
            // Four planks: one on each of two sides of the fire and one under each of those, the
            // blocks the inside assertion later requires to be intact.
            h.m_177245_(base.m_122029_(), Blocks.f_50705_);
            h.m_177245_(base.m_122024_(), Blocks.f_50705_);
            h.m_177245_(base.m_122029_().m_7495_(), Blocks.f_50705_);
            h.m_177245_(base.m_122024_().m_7495_(), Blocks.f_50705_);
        }
        try {
            // Each of the 400 passes ticks the inside fire and then the outside fire once, so both
            // get the same number of ticks.
            for (int i = 0; i < 400; i++) {
                for (BlockPos base : new BlockPos[]{IN, OUT}) {
                    BlockPos fire = h.m_177449_(base);
                    // Re-light the fire if it went out, then tick it.
                    if (!level.m_8055_(fire).m_60713_(Blocks.f_50083_)) {
                        level.m_7731_(fire, Blocks.f_50083_.m_49966_(), 3);
                    }
                    Blocks.f_50083_.m_213897_(level.m_8055_(fire), level, fire, level.f_46441_);
                }
            }
            // Inside: nothing flammable lost. Outside: the same fire changed the world.
            boolean insidePlanksIntact = at(h, IN.m_122029_()).m_60713_(Blocks.f_50705_) && at(h, IN.m_122024_()).m_60713_(Blocks.f_50705_)
                    && at(h, IN.m_122029_().m_7495_()).m_60713_(Blocks.f_50705_) && at(h, IN.m_122024_().m_7495_()).m_60713_(Blocks.f_50705_);
            // Inside, all four planks must remain. Outside, any single plank that changed is
            // enough to pass.
            h.m_246336_(insidePlanksIntact, "planks inside the region never burn");
            boolean outsideChanged = !at(h, OUT.m_122029_()).m_60713_(Blocks.f_50705_)
                    || !at(h, OUT.m_122024_()).m_60713_(Blocks.f_50705_)
                    || !at(h, OUT.m_122029_().m_7495_()).m_60713_(Blocks.f_50705_)
                    || !at(h, OUT.m_122024_().m_7495_()).m_60713_(Blocks.f_50705_);
            h.m_246336_(outsideChanged, "the same fire outside burns or spreads within 400 ticks");
        } finally {
            cleanup(h, "x_fire");
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177042_ = 200)
    public void water_does_not_flow_into_a_denying_region(GameTestHelper h) {
        Region r = define(h, "x_water");
        r.setFlag(Flags.WATER_FLOW, State.DENY);
        store(h).touch(r);
        // One layer of stone all the way under the water's path.
        for (int x = 0; x < 24; x++) {
            for (int z = 0; z < 11; z++) {
                h.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
            }
        }
        // Source east of the region's border, so it can flow both ways.
        h.m_177245_(new BlockPos(11, 2, 5), Blocks.f_49990_);
        ServerLevel level = h.m_177100_();
        // The hand ticking starts only after a 10-tick wait.
        h.m_177306_(10, () -> {
            try {
                // Tick the fluid along the row by hand.
                for (int i = 0; i < 12; i++) {
                    for (int x = 7; x <= 14; x++) {
                        BlockPos p = h.m_177449_(new BlockPos(x, 2, 5));
                        FluidState fs = level.m_6425_(p);
                        if (!fs.m_76178_()) {
                            fs.m_76163_(level, p);
                        }
                    }
                }
                // Printed in the failure message to show where the water ended up.
                StringBuilder row = new StringBuilder();
                for (int x = 7; x <= 14; x++) {
                    FluidState fs = at(h, new BlockPos(x, 2, 5)).m_60819_();
                    row.append(x).append('=').append(fs.m_76178_() ? "air" : fs.m_76170_() ? "src" : "flow" + fs.m_76186_()).append(' ');
                }
                // x=13 is two blocks east of the source at x=11, so water there shows that flow
                // works outside the region.
                h.m_246336_(!at(h, new BlockPos(13, 2, 5)).m_60819_().m_76178_(),
                        "water flowed east, outside the region: " + row);
                // From the source at x=11, the water reaches x=10 but must not cross into x=9, the
                // region's east edge.
                h.m_246336_(!at(h, new BlockPos(10, 2, 5)).m_60819_().m_76178_(), "water flowed west up to the border (x=10 is outside)");
                h.m_246336_(at(h, new BlockPos(9, 2, 5)).m_60819_().m_76178_(), "no water on the first block inside the region (x=9)");
                h.m_246336_(at(h, new BlockPos(8, 2, 5)).m_60819_().m_76178_(), "and none further in");
            } finally {
                cleanup(h, "x_water");
            }
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = EMPTY, m_177042_ = 200)
    public void falling_sand_does_not_land_inside(GameTestHelper h) {
        Region r = define(h, "x_sand");
        r.setFlag(Flags.FALLING_BLOCKS, State.DENY);
        store(h).touch(r);
        ServerLevel level = h.m_177100_();
        // A solid floor for the sand to land on.
        h.m_177245_(IN.m_7495_(), Blocks.f_50069_);
        h.m_177245_(OUT.m_7495_(), Blocks.f_50069_);
        // Both falling blocks start three above their floor spots, so they fall the same distance
        // and land on the floor placed just before.
        FallingBlockEntity.m_201971_(level, h.m_177449_(IN.m_6630_(3)), Blocks.f_49992_.m_49966_());
        FallingBlockEntity.m_201971_(level, h.m_177449_(OUT.m_6630_(3)), Blocks.f_49992_.m_49966_());
        // The 60-tick wait gives both blocks time to fall and land before the checks.
        h.m_177306_(60, () -> {
            try {
                h.m_246336_(at(h, OUT).m_60713_(Blocks.f_49992_), "sand landed outside");
                h.m_277053_(at(h, IN).m_60713_(Blocks.f_49992_), "no sand block inside");
                // Searches a box around IN grown by 2.0 blocks in every direction, and the filter
                // accepts every entity of the given type.
                boolean item = !level.m_142425_(EntityType.f_20461_, new AABB(h.m_177449_(IN)).m_82400_(2.0), e -> true).isEmpty();
                h.m_246336_(item, "the sand inside dropped as an item instead");
            } finally {
                cleanup(h, "x_sand");
            }
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = EMPTY, m_177042_ = 200)
    public void dispenser_does_not_fire_into_a_denying_region(GameTestHelper h) {
        Region r = define(h, "x_disp");
        r.setFlag(Flags.DISPENSER_USE, State.DENY);
        store(h).touch(r);
        ServerLevel level = h.m_177100_();
        // x=1 is one block west of the region's edge at x=2, so the dispenser sits outside it but
        // fires into it.
        BlockPos in = new BlockPos(1, 2, 5); // just west of the region, facing east into it
        BlockPos out = new BlockPos(15, 2, 5); // outside, facing east away from the region
        for (BlockPos p : new BlockPos[]{in, out}) {
            h.m_177252_(p, Blocks.f_50061_.m_49966_().m_61124_(DispenserBlock.f_52659_, Direction.EAST));
            if (level.m_7702_(h.m_177449_(p)) instanceof DispenserBlockEntity be) {
                // Slot 0 gets a single item, so the checks can tell a fired dispenser (slot empty)
                // from one that held its shot (count still 1).
                be.m_6836_(0, new ItemStack(Items.f_42412_, 1));
            }
            // A scheduled tick makes the dispenser fire once.
            level.m_186460_(h.m_177449_(p), Blocks.f_50061_, 1);
        }
        h.m_177306_(20, () -> {
            try {
                // Outside: the shot happened for real (control assertion).
                DispenserBlockEntity outBe = (DispenserBlockEntity) level.m_7702_(h.m_177449_(out));
                // A null block entity fails the check instead of throwing.
                h.m_246336_(outBe != null && outBe.m_8020_(0).m_41619_(), "the dispenser outside fired its arrow");
                DispenserBlockEntity inBe = (DispenserBlockEntity) level.m_7702_(h.m_177449_(in));
                h.m_246336_(inBe != null && inBe.m_8020_(0).m_41613_() == 1,
                        "the dispenser facing into the region still holds its arrow");
            } finally {
                cleanup(h, "x_disp");
            }
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = EMPTY, m_177042_ = 200)
    public void grass_does_not_spread_and_leaves_do_not_decay_inside(GameTestHelper h) {
        Region r = define(h, "x_grow");
        r.setFlag(Flags.GRASS_GROWTH, State.DENY);
        r.setFlag(Flags.LEAF_DECAY, State.DENY);
        store(h).touch(r);
        ServerLevel level = h.m_177100_();
        for (BlockPos base : new BlockPos[]{IN, OUT}) {
            // Placed one above each base and offset by (1,0,1), so it is not directly over the
            // grass or the leaves that are checked later.
            h.m_177245_(base.m_7494_().m_7918_(1, 0, 1), Blocks.f_50141_);
        }
        h.m_177306_(30, () -> {
            try {
                for (BlockPos base : new BlockPos[]{IN, OUT}) {
                    // Grass sits at the base with dirt on all four sides. Only the grass block is
                    // ticked later, so any change to the dirt comes from the grass spreading.
                    h.m_177245_(base, Blocks.f_50440_);
                    h.m_177245_(base.m_122029_(), Blocks.f_50493_);
                    h.m_177245_(base.m_122024_(), Blocks.f_50493_);
                    h.m_177245_(base.m_122012_(), Blocks.f_50493_);
                    h.m_177245_(base.m_122019_(), Blocks.f_50493_);
                    // Leaves at maximum distance and not persistent, so a random tick decays them.
                    h.m_177252_(base.m_6630_(2), Blocks.f_50050_.m_49966_()
                            .m_61124_(LeavesBlock.f_54418_, 7).m_61124_(LeavesBlock.f_54419_, false));
                }
                // Each of the 800 passes ticks the grass and the leaves at both spots, but only
                // while each is still that block, because ticking a block that has already changed
                // would act on the wrong state.
                for (int i = 0; i < 800; i++) {
                    for (BlockPos base : new BlockPos[]{IN, OUT}) {
                        BlockPos p = h.m_177449_(base);
                        if (level.m_8055_(p).m_60713_(Blocks.f_50440_)) {
                            Blocks.f_50440_.m_213898_(level.m_8055_(p), level, p, level.f_46441_);
                        }
                        BlockPos leaves = h.m_177449_(base.m_6630_(2));
                        if (level.m_8055_(leaves).m_60713_(Blocks.f_50050_)) {
                            Blocks.f_50050_.m_213898_(level.m_8055_(leaves), level, leaves, level.f_46441_);
                        }
                    }
                }
                // Inside, all four dirt blocks must remain dirt. Outside, one neighbour turning
                // into grass is enough to pass.
                h.m_246336_(at(h, IN.m_122029_()).m_60713_(Blocks.f_50493_) && at(h, IN.m_122024_()).m_60713_(Blocks.f_50493_)
                                && at(h, IN.m_122012_()).m_60713_(Blocks.f_50493_) && at(h, IN.m_122019_()).m_60713_(Blocks.f_50493_),
                        "dirt inside stays dirt");
                // The light level is shown in the failure message.
                h.m_246336_(at(h, OUT.m_122029_()).m_60713_(Blocks.f_50440_)
                                || at(h, OUT.m_122024_()).m_60713_(Blocks.f_50440_)
                                || at(h, OUT.m_122012_()).m_60713_(Blocks.f_50440_)
                                || at(h, OUT.m_122019_()).m_60713_(Blocks.f_50440_),
                        "grass spreads outside within 800 ticks"
                                + " (light above the grass: " + level.m_46803_(h.m_177449_(OUT).m_7494_())
                                + ", grass still there: " + at(h, OUT).m_60713_(Blocks.f_50440_) + ")");
                h.m_246336_(at(h, IN.m_6630_(2)).m_60713_(Blocks.f_50050_), "leaves inside do not decay");
                h.m_277053_(at(h, OUT.m_6630_(2)).m_60713_(Blocks.f_50050_), "leaves outside decay");
            } finally {
                cleanup(h, "x_grow");
            }
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void coral_does_not_fade_inside(GameTestHelper h) {
        Region r = define(h, "x_coral");
        r.setFlag(Flags.CORAL_FADE, State.DENY);
        store(h).touch(r);
        ServerLevel level = h.m_177100_();
        try {
            // Out of water, a coral block dies when ticked.
            h.m_177245_(IN, Blocks.f_50585_);
            h.m_177245_(OUT, Blocks.f_50585_);
            for (BlockPos base : new BlockPos[]{IN, OUT}) {
                BlockPos p = h.m_177449_(base);
                // A single tick per side is all the test gives each coral.
                Blocks.f_50585_.m_213897_(level.m_8055_(p), level, p, level.f_46441_);
            }
            h.m_246336_(at(h, IN).m_60713_(Blocks.f_50585_), "coral inside stays alive out of water");
            // The outside block must have become f_50580_ after that one tick.
            h.m_246336_(at(h, OUT).m_60713_(Blocks.f_50580_), "coral outside dies");
        } finally {
            cleanup(h, "x_coral");
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void hunger_does_not_drain_inside(GameTestHelper h) {
        Region r = define(h, "x_hunger");
        r.setFlag(Flags.NATURAL_HUNGER_DRAIN, State.DENY);
        store(h).touch(r);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        try {
            p.m_143403_(GameType.SURVIVAL);
            BlockPos in = h.m_177449_(IN);
            // Adding 0.5 on x and z puts the player at the centre of the block column, away from
            // the region's edges.
            p.m_6034_(in.m_123341_() + 0.5, in.m_123342_(), in.m_123343_() + 0.5);
            // Exhaustion starts at 0, so the inside check needs an exact 0.0F afterwards.
            p.m_36324_().m_150378_(0.0F);
            p.m_36399_(2.5F);
            h.m_246336_(p.m_36324_().m_150380_() == 0.0F, "no exhaustion added inside");
            BlockPos out = h.m_177449_(OUT);
            p.m_6034_(out.m_123341_() + 0.5, out.m_123342_(), out.m_123343_() + 0.5);
            p.m_36399_(2.5F);
            // Exactly 2.5 after the second call also confirms that the first call, made inside the
            // region, added nothing.
            h.m_246336_(p.m_36324_().m_150380_() == 2.5F, "exhaustion added outside");
        } finally {
            cleanup(h, "x_hunger");
            // The player is removed in the same finally block as the region, so it is gone even
            // when an assertion fails.
            p.m_146870_();
        }
        h.m_177412_();
    }
}
