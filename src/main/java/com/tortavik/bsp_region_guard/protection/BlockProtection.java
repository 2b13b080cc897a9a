package com.tortavik.bsp_region_guard.protection;

import com.tortavik.bsp_region_guard.claim.ClaimFlags;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.StateFlag;
import com.tortavik.bsp_region_guard.mine.Mines;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionQuery;
import com.tortavik.bsp_region_guard.region.RegionStore;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MinecartItem;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.player.BonemealEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Players breaking, placing and using blocks, and the items they hold, gated by region flags and
 * the banned-block lists.
 */
public final class BlockProtection {
    private BlockProtection() {}

    // --- break and place ----------------------------------------------------------------------

    public static void onBreak(BlockEvent.BreakEvent event) {
        ServerLevel level = Protection.server(event.getLevel());
        if (level == null) return;
        Player player = event.getPlayer();
        BlockPos pos = event.getPos();
        if (!Protection.checkPlayer(level, pos, Flags.BLOCK_BREAK, player)
                || BannedBlocks.refuses(level, pos, BannedBlocks.Rule.BREAK, event.getState(), null, player)) {
            event.setCanceled(true);
            return;
        }
        // Where mine-only-break is on (a mine's shell), only blocks inside a mine may be broken.
        if (!RegionQuery.bypasses(player) && Protection.mayWorld(level, pos, Flags.MINE_ONLY_BREAK)
                && Mines.mineAt(RegionStore.get(level), pos) == null) {
            event.setCanceled(true);
            Protection.tell(player, level, pos);
            return;
        }
        if (!Protection.mayWorld(level, pos, Flags.EXP_DROPS)) event.setExpToDrop(0);
    }

    /** Each block of a multi-block place (bed, door) is judged where it lands. */
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        ServerLevel level = Protection.server(event.getLevel());
        if (level == null || !(event.getEntity() instanceof Player player)) return;
        List<BlockSnapshot> placed = event instanceof BlockEvent.EntityMultiPlaceEvent multi
                ? multi.getReplacedBlockSnapshots() : List.of(event.getBlockSnapshot());
        for (BlockSnapshot snapshot : placed) {
            if (refusesPlace(level, snapshot.getPos(), player)) {
                event.setCanceled(true);
                return;
            }
        }
    }

    /** The placed block is the one standing in the level when the event fires. */
    private static boolean refusesPlace(ServerLevel level, BlockPos pos, Player player) {
        BlockState state = level.m_8055_(pos);
        if (!Protection.checkPlayer(level, pos, Flags.BLOCK_PLACE, player)
                || BannedBlocks.refuses(level, pos, BannedBlocks.Rule.PLACE, state, null, player)) return true;
        if (!BspCore.isTotemBlock(state)) return false;
        if (!Protection.checkPlayer(level, pos, Flags.TOTEM_PLACE, player)) return true;
        // A totem may not stand where a claim's own rules would hinder its steal.
        Region claim = ClaimFlags.hinderingClaimAt(level, pos);
        if (claim != null) {
            Protection.tellOnce(player, "A Shatter Totem can't be placed in " + claim.id() + ": its rules hinder a steal.");
        }
        return claim != null;
    }

    // --- using blocks and items -------------------------------------------------------------------

    /**
     * The held item and the block are refused apart: a refused block loses only its own use, so
     * the held item still acts (the region wand still sets its corner), and the reverse.
     */
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        ServerLevel level = Protection.server(event.getLevel());
        if (level == null) return;
        Player player = event.getEntity();
        BlockPos pos = event.getPos();
        ItemStack held = event.getItemStack();
        Item item = held.m_41720_();
        StateFlag itemFlag = item instanceof FlintAndSteelItem || item instanceof FireChargeItem ? Flags.LIGHTER
                : item instanceof BoatItem || item instanceof MinecartItem ? Flags.VEHICLE_PLACE : null;
        if (BannedBlocks.refuses(level, pos, BannedBlocks.Rule.USE, null, held, player)
                || itemFlag != null && !Protection.checkPlayer(level, pos, itemFlag, player)) {
            event.setUseItem(Event.Result.DENY);
        }
        BlockState state = level.m_8055_(pos);
        if (BannedBlocks.refuses(level, pos, BannedBlocks.Rule.USE, state, null, player)
                || !Protection.checkPlayer(level, pos, useFlag(level, pos, state), player)) {
            event.setUseBlock(Event.Result.DENY);
        }
    }

    /** The flag for using a block, by its kind; any other block is interact. */
    static StateFlag useFlag(ServerLevel level, BlockPos pos, BlockState state) {
        Block block = state.m_60734_();
        if (block instanceof RespawnAnchorBlock) return Flags.RESPAWN_ANCHORS;
        if (block instanceof AnvilBlock) return Flags.USE_ANVIL;
        if (block instanceof BedBlock) return Flags.SLEEP;
        if (level.m_7702_(pos) instanceof Container) return Flags.CHEST_ACCESS;
        if (block instanceof DoorBlock || block instanceof TrapDoorBlock || block instanceof FenceGateBlock
                || block instanceof ButtonBlock || block instanceof LeverBlock || block instanceof RepeaterBlock) {
            return Flags.USE;
        }
        return Flags.INTERACT;
    }

    /** Boats are placed from a use in the air, judged where the player stands. */
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        ServerLevel level = Protection.server(event.getLevel());
        if (level == null) return;
        Player player = event.getEntity();
        BlockPos at = player.m_20183_();
        ItemStack held = event.getItemStack();
        if (BannedBlocks.refuses(level, at, BannedBlocks.Rule.USE, null, held, player)
                || held.m_41720_() instanceof BoatItem && !Protection.checkPlayer(level, at, Flags.VEHICLE_PLACE, player)) {
            event.setCanceled(true);
        }
    }

    // --- changing blocks ----------------------------------------------------------------------------

    /** Stripping, tilling and pathing turn one block into another: a place. */
    public static void onToolModification(BlockEvent.BlockToolModificationEvent event) {
        ServerLevel level = Protection.server(event.getLevel());
        Player player = event.getPlayer();
        if (level == null || player == null) return;
        if (!Protection.checkPlayer(level, event.getPos(), Flags.BLOCK_PLACE, player)) event.setCanceled(true);
    }

    /** Filling a bucket breaks the fluid it takes; emptying one places against the clicked face. */
    public static void onFillBucket(FillBucketEvent event) {
        ServerLevel level = Protection.server(event.getLevel());
        if (level == null || !(event.getTarget() instanceof BlockHitResult hit)) return;
        Player player = event.getEntity();
        ItemStack bucket = event.getEmptyBucket();
        boolean fill = "minecraft:bucket".equals(String.valueOf(ForgeRegistries.ITEMS.getKey(bucket.m_41720_())));
        BlockPos pos = fill ? hit.getBlockPos() : hit.getBlockPos().m_121945_(hit.getDirection());
        boolean refused = fill
                ? !Protection.checkPlayer(level, pos, Flags.BLOCK_BREAK, player)
                        || BannedBlocks.refuses(level, pos, BannedBlocks.Rule.BREAK, level.m_8055_(pos), null, player)
                : !Protection.checkPlayer(level, pos, Flags.BLOCK_PLACE, player)
                        || BannedBlocks.refuses(level, pos, BannedBlocks.Rule.PLACE, null, bucket, player);
        if (refused) event.setCanceled(true);
    }

    /** Bone meal grows new blocks: a place by the player, and crop growth where it lands. */
    public static void onBonemeal(BonemealEvent event) {
        ServerLevel level = Protection.server(event.getLevel());
        if (level == null) return;
        Player player = event.getEntity();
        if (player != null && !Protection.checkPlayer(level, event.getPos(), Flags.BLOCK_PLACE, player)
                || !Protection.mayWorld(level, event.getPos(), Flags.CROP_GROWTH)) {
            event.setCanceled(true);
        }
    }

    /** A player (or their pet or arrow) is checked with a message, anything else as the world. */
    public static void onTrample(BlockEvent.FarmlandTrampleEvent event) {
        ServerLevel level = Protection.server(event.getLevel());
        if (level == null) return;
        Player player = Protection.playerBehind(event.getEntity());
        boolean ok = player != null
                ? Protection.checkPlayer(level, event.getPos(), Flags.BLOCK_TRAMPLING, player)
                : Protection.mayWorld(level, event.getPos(), Flags.BLOCK_TRAMPLING);
        if (!ok) event.setCanceled(true);
    }
}
