package com.tortavik.bsp_region_guard.protection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.player.BonemealEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;

import org.junit.jupiter.api.Test;

/**
 * Posts Forge block and player events against regions built by ProtectedGame and checks, flag by
 * flag, whether each one is refused: click returns its event to read its use results, while place,
 * breaks, emptyBucket and trample return what post returns, true where the tests expect a refusal.
 * The tests use IN as a spot inside region r and OUT as one outside it. Each helper first writes
 * the block into the level, so the checks see the block the event is about.
 */
class BlockProtectionTest extends ProtectedGame {

    Block at(int x, int y, int z) {
        return level().m_8055_(new BlockPos(x, y, z)).m_60734_();
    }

    @Test
    void breakAndPlaceAsStrangerMemberAndAdmin() {
        level().m_46597_(new BlockPos(2, 64, 2), Blocks.f_50069_.m_49966_());
        run("/rg pos1");
        run("move 8 70 8");
        run("/rg pos2");
        run("/rg define home");
        // A player who is neither member nor admin can't break in home, and the refusal is sent to
        // the action bar.
        assertTrue(run("break 2 64 2").contains("actionbar: You can't do that here."));
        run("place 3 64 3 minecraft:stone");
        // The block is still there and nothing was placed, so both refusals held.
        assertEquals(Blocks.f_50069_, at(2, 64, 2));
        assertEquals(Blocks.f_50016_, at(3, 64, 3));

        run("/rg addmember home Tester");
        run("break 2 64 2");
        run("place 3 64 3 minecraft:dirt");
        // As a member, the break and the place both go through.
        assertEquals(Blocks.f_50016_, at(2, 64, 2));
        assertEquals(Blocks.f_50493_, at(3, 64, 3));

        run("/rg removemember home Tester");
        // Even after losing membership, an admin can still break.
        admin("Tester");
        run("break 3 64 3");
        assertEquals(Blocks.f_50016_, at(3, 64, 3));
    }

    /**
     * The event is returned rather than a boolean, because a right click is refused through its
     * use results, not by cancelling.
     */
    PlayerInteractEvent.RightClickBlock click(BlockPos pos, Block block) {
        level().m_46597_(pos, block.m_49966_());
        PlayerInteractEvent.RightClickBlock e = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos);
        post(e);
        return e;
    }

    /** Region r, where building is allowed, so only the flag under test refuses. */
    Region buildable() {
        Region r = region("r");
        set(r, Flags.BUILD, State.ALLOW);
        return r;
    }

    @Test
    void eachBlockKindFollowsItsOwnUseFlag() {
        Region r = buildable();
        set(r, Flags.USE, State.DENY);
        set(r, Flags.USE_ANVIL, State.DENY);
        // USE refuses this block, and USE_ANVIL refuses an anvil even when it is a new,
        // unregistered block.
        assertEquals(Event.Result.DENY, click(IN, Blocks.f_50164_).getUseBlock());
        assertEquals(Event.Result.DENY, click(IN, new AnvilBlock(MapColor.STONE)).getUseBlock());
        assertTrue(player.received.contains("actionbar: You can't do that here."));
        // These two blocks stay DEFAULT while USE is denied; they are refused only after
        // CHEST_ACCESS and SLEEP are set below.
        assertEquals(Event.Result.DEFAULT, click(IN, Blocks.f_50087_).getUseBlock());
        assertEquals(Event.Result.DEFAULT, click(IN, Blocks.f_50025_).getUseBlock());
        set(r, Flags.CHEST_ACCESS, State.DENY);
        set(r, Flags.SLEEP, State.DENY);
        assertEquals(Event.Result.DENY, click(IN, Blocks.f_50087_).getUseBlock());
        assertEquals(Event.Result.DENY, click(IN, Blocks.f_50025_).getUseBlock());
        // A block covered by none of the denied flags is still left DEFAULT.
        assertEquals(Event.Result.DEFAULT, click(IN, Blocks.f_50069_).getUseBlock());
    }

    @Test
    void aLighterIsRefusedApartFromTheBlockItIsUsedOn() {
        set(buildable(), Flags.LIGHTER, State.DENY);
        // Puts the item under test in the player's first slot, so the click uses it.
        player.m_150109_().m_6836_(0, new ItemStack(Items.f_42409_));
        PlayerInteractEvent.RightClickBlock light = click(IN, Blocks.f_50069_);
        // Only the item use is refused, and the block's own use stays DEFAULT.
        assertEquals(Event.Result.DENY, light.getUseItem());
        assertEquals(Event.Result.DEFAULT, light.getUseBlock());
        // Outside the region the same item is allowed.
        assertEquals(Event.Result.DEFAULT, click(OUT, Blocks.f_50069_).getUseItem());
    }

    /**
     * The hit is on block (10,64,5), and the emptied liquid goes next to the clicked face.
     */
    boolean emptyBucket(Direction face) {
        return post(new FillBucketEvent(player, new ItemStack(Items.f_42448_), level(),
                new BlockHitResult(new Vec3(10.5, 64.5, 5.5), face, new BlockPos(10, 64, 5))));
    }

    @Test
    void anEmptiedBucketPlacesAgainstTheClickedFace() {
        set(buildable(), Flags.BLOCK_PLACE, State.DENY);
        // WEST puts the liquid at (9,64,5), where placing is denied, and EAST at (11,64,5), where
        // it is not.
        assertTrue(emptyBucket(Direction.WEST));
        assertFalse(emptyBucket(Direction.EAST));
    }

    @Test
    void changingABlockWithAToolIsAPlace() {
        set(buildable(), Flags.BLOCK_PLACE, State.DENY);
        // Changing a block with a tool counts as a place, so BLOCK_PLACE refuses it.
        assertTrue(post(new BlockEvent.BlockToolModificationEvent(level(), IN, Blocks.f_50493_.m_49966_(), player)));
    }

    @Test
    void boneMealIsAPlaceAndCropGrowth() {
        Region r = buildable();
        set(r, Flags.BLOCK_PLACE, State.DENY);
        assertTrue(post(new BonemealEvent(player, level(), IN)));
        set(r, Flags.BLOCK_PLACE, null);
        // With BLOCK_PLACE cleared to null, bone meal is allowed again.
        assertFalse(post(new BonemealEvent(player, level(), IN)));
        set(r, Flags.CROP_GROWTH, State.DENY);
        admin("Tester");
        // CROP_GROWTH refuses bone meal even for an admin.
        assertTrue(post(new BonemealEvent(player, level(), IN)));
    }

    boolean trample(Player by) {
        return post(new BlockEvent.FarmlandTrampleEvent(level(), IN, Blocks.f_50493_.m_49966_(), by));
    }

    @Test
    void tramplingIsRefusedToPlayersAndAnythingElse() {
        set(buildable(), Flags.BLOCK_TRAMPLING, State.DENY);
        assertTrue(trample(player));
        // A null trampler, meaning no entity, is refused too.
        assertTrue(trample(null));
        admin("Tester");
        // An admin may trample.
        assertFalse(trample(player));
    }

    boolean place(BlockPos pos, Block block) {
        level().m_46597_(pos, block.m_49966_());
        // The block just written at pos becomes the placed block in the snapshot, and the second
        // argument is the block placed against.
        return post(new BlockEvent.EntityPlaceEvent(BlockSnapshot.create(level().m_46472_(), level(), pos),
                Blocks.f_50069_.m_49966_(), player));
    }

    boolean breaks(BlockPos pos, Block block) {
        level().m_46597_(pos, block.m_49966_());
        return post(new BlockEvent.BreakEvent(level(), pos, block.m_49966_(), player));
    }

    @Test
    void bannedListsMineOnlyBreakTotemsAndExp() {
        Region r = region("r");
        // As a member the player passes the build check, so only the deny lists refuse.
        r.addMember(player.m_20148_());
        set(r, Flags.DENY_PLACE, Set.of("minecraft:tnt"));
        set(r, Flags.DENY_BREAK, Set.of("minecraft:bookshelf"));
        set(r, Flags.DENY_USE, Set.of("minecraft:lever"));
        assertTrue(place(IN, Blocks.f_50077_));
        // The message gives the block's name with its first letter in upper case, and the region's
        // id.
        assertTrue(player.received.contains("actionbar: Tnt can't be placed in r."), player.received.toString());
        assertFalse(place(IN, Blocks.f_50069_));
        assertTrue(breaks(IN, Blocks.f_50078_));
        assertFalse(breaks(IN, Blocks.f_50069_));
        assertEquals(Event.Result.DENY, click(IN, Blocks.f_50164_).getUseBlock());
        // The deny list works only inside its region, so the same place at OUT passes.
        assertFalse(place(OUT, Blocks.f_50077_));

        set(r, Flags.TOTEM_PLACE, State.DENY);
        assertTrue(place(IN, BspCore.totemBlockState().m_60734_()));
        set(r, Flags.EXP_DROPS, State.DENY);
        BlockEvent.BreakEvent dig = new BlockEvent.BreakEvent(level(), IN, Blocks.f_50069_.m_49966_(), player);
        dig.setExpToDrop(5);
        post(dig);
        // EXP_DROPS lowers the experience of the break to 0.
        assertEquals(0, dig.getExpToDrop());

        admin("Tester");
        // Admins pass the deny lists for both place and break.
        assertFalse(place(IN, Blocks.f_50077_));
        assertFalse(breaks(IN, Blocks.f_50078_));
        admin();
        // A mine's shell lets only the mine's own blocks be broken.
        Region mine = region("pit", 30, 34, RegionType.MINE);
        mine.setPriority(5);
        set(mine, Flags.BUILD, State.ALLOW);
        Region shell = region("pit_shell", 25, 39, RegionType.PROTECTED);
        set(shell, Flags.BUILD, State.ALLOW);
        set(shell, Flags.MINE_ONLY_BREAK, State.ALLOW);
        // 32 lies in both 30..34 and 25..39, so the break is inside the mine and allowed, while at
        // 37 only the shell's 25..39 holds it and the break is refused.
        assertFalse(breaks(new BlockPos(32, 64, 32), Blocks.f_50069_));
        assertTrue(breaks(new BlockPos(37, 64, 37), Blocks.f_50069_));
    }
}
