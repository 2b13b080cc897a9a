/*
 * Game tests for the banned-block rules: each test builds protected regions in the test level,
 * sets deny flags on them, then checks the outcome through the Forge event bus, the movement
 * tracker, a chest menu, the region action packet, the popup packet and the BannedBlocks matcher.
 * The region store, MovementTracker and the admin name list are static state shared between tests.
 * Each test that creates regions or players runs its body through finish, which removes them
 * again. Tests that register an admin restore the previous admin list in an outer finally. Flags
 * are changed first, then touch is called on the store, and only then is anything queried.
 */
package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.network.BannedPopupPacket;
import com.tortavik.bsp_region_guard.network.RegionActionPacket;
import com.tortavik.bsp_region_guard.network.RegionSync;
import com.tortavik.bsp_region_guard.protection.BannedBlocks;
import com.tortavik.bsp_region_guard.protection.MovementTracker;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionQuery;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Banned blocks, items and items inside containers.
 */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class BannedBlockGameTests {

    /**
     * Every test uses this template name, and all positions below are relative to the test origin
     * until they are converted through m_177449_.
     */
    private static final String EMPTY = "empty";

    /**
     * Against the default region from (2,1,2) to (9,8,9), OUT at x 12 and NEAR at x 10 lie past
     * its x edge of 9, while IN at x 8 and DEEP at x 5 lie inside it. The walk goes OUT, NEAR, IN,
     * so NEAR is the last stop before entering.
     */
    private static final BlockPos OUT = new BlockPos(12, 2, 5);
    private static final BlockPos NEAR = new BlockPos(10, 2, 5);
    private static final BlockPos IN = new BlockPos(8, 2, 5);
    private static final BlockPos DEEP = new BlockPos(5, 2, 5);

    /**
     * Every helper and test reaches the store through this lookup on the test level, so adds,
     * touches and removes all act on the same store.
     */
    private static RegionStore store(GameTestHelper helper) {
        return RegionStore.get(helper.m_177100_());
    }

    /**
     * Both corners are converted to level positions and the region is put in the test's dimension.
     * The region stays in the store until it is removed by id, which finish does only for the ids
     * it is given.
     */
    private static Region define(GameTestHelper helper, String id, BlockPos from, BlockPos to) {
        Region region = new Region(id, helper.m_177100_().m_46472_(),
                Cuboid.of(helper.m_177449_(from), helper.m_177449_(to)), RegionType.PROTECTED);
        store(helper).add(region);
        return region;
    }

    /**
     * The default box covers IN and DEEP but not NEAR or OUT.
     */
    private static Region define(GameTestHelper helper, String id) {
        return define(helper, id, new BlockPos(2, 1, 2), new BlockPos(9, 8, 9));
    }

    /** Run the body, then remove the regions and players it made and mark the test passed. */
    private static void finish(GameTestHelper helper, Runnable body, List<? extends Player> players,
            String... regionIds) {
        // The body runs inside try so that cleanup happens even when a check throws. Success at
        // the end is reached only if the body returned normally; otherwise the failure propagates
        // after the regions are already gone.
        try {
            body.run();
        } finally {
            // MovementTracker is static, so it is cleared for everyone; without this, one test's
            // remembered positions would carry into the next.
            for (String id : regionIds) store(helper).remove(id);
            MovementTracker.clearAll();
            players.forEach(Entity::m_146870_);
        }
        helper.m_177412_();
    }

    /**
     * Adding 0.5 to x and z centres the player on the block at its floor height, so the player's
     * block position equals the converted position. standsAt relies on that.
     */
    private static void moveTo(GameTestHelper helper, ServerPlayer player, BlockPos rel) {
        BlockPos p = helper.m_177449_(rel);
        player.m_6034_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
    }

    /**
     * Only block positions are compared, so any point within the target block counts as standing
     * there.
     */
    private static boolean standsAt(GameTestHelper helper, ServerPlayer player, BlockPos rel) {
        return player.m_20183_().equals(helper.m_177449_(rel));
    }

    /**
     * Walk a player through OUT, NEAR and IN, one tracker tick per stop.
     */
    private static long walkIn(GameTestHelper helper, ServerPlayer player, long tick) {
        // Each stop gets its own tick number, so the tracker sees three successive ticks with a
        // move between each. Starting at 1, the ticks are 1, 2 and 3 and the method returns 4,
        // which lets the next walk carry on from there. A refused walk is expected to leave the
        // player at NEAR.
        for (BlockPos stop : new BlockPos[] {OUT, NEAR, IN}) {
            moveTo(helper, player, stop);
            MovementTracker.tick(player, tick++);
        }
        return tick;
    }

    /** A shulker box holding the given stack in its first slot. */
    private static ItemStack shulkerWith(ItemStack contents) {
        // The contents are written into a fresh compound tagged with Slot 0, wrapped as the single
        // entry of an Items list, and stored under BlockEntityTag in the box's own tag.
        ItemStack box = new ItemStack(Items.f_42265_);
        CompoundTag holds = contents.m_41739_(new CompoundTag());
        holds.m_128344_("Slot", (byte) 0);
        ListTag slots = new ListTag();
        slots.add(holds);
        CompoundTag blockEntity = new CompoundTag();
        blockEntity.m_128365_("Items", slots);
        box.m_41784_().m_128365_("BlockEntityTag", blockEntity);
        return box;
    }

    @GameTest(m_177046_ = EMPTY)
    public void entries_match_ids_whole_mods_and_tags(GameTestHelper helper) {
        // Only whether match returns null is checked, so the map value here plays no part in the
        // result.
        Map<String, String> exact = Map.of("minecraft:tnt", "r");
        helper.m_246336_(BannedBlocks.match(exact, new ItemStack(Items.f_41996_)) != null,
                "an exact id matches the item");
        helper.m_246336_(BannedBlocks.match(exact, Blocks.f_50077_.m_49966_()) != null, "and the block");
        helper.m_246336_(BannedBlocks.match(exact, new ItemStack(Items.f_41905_)) == null, "and nothing else");

        // Two spellings ban a whole mod, "@minecraft" and "minecraft:*". A different mod name must
        // not match a vanilla item.
        Map<String, String> mod = Map.of("@minecraft", "r");
        helper.m_246336_(BannedBlocks.match(mod, new ItemStack(Items.f_41905_)) != null, "@mod bans a whole mod");
        helper.m_246336_(BannedBlocks.match(Map.of("minecraft:*", "r"), new ItemStack(Items.f_41905_)) != null,
                "so does mod:*");
        helper.m_246336_(BannedBlocks.match(Map.of("@create", "r"), new ItemStack(Items.f_41905_)) == null,
                "another mod's name does not");

        Map<String, String> tag = Map.of("#minecraft:beds", "r");
        helper.m_246336_(BannedBlocks.match(tag, new ItemStack(Items.f_42570_)) != null, "a tag matches the item");
        helper.m_246336_(BannedBlocks.match(tag, Blocks.f_50025_.m_49966_()) != null, "and the block");

        // A ban on the torch item also covers the wall torch block it places.
        helper.m_246336_(BannedBlocks.match(Map.of("minecraft:torch", "r"), Blocks.f_50082_.m_49966_()) != null,
                "banning the torch item also bans the wall torch it places");

        // The same item, packed away rather than carried.
        helper.m_246336_(BannedBlocks.bannedIn(exact, shulkerWith(new ItemStack(Items.f_41996_, 3))) != null,
                "TNT packed in a shulker box is found");
        // No regions or players were made, so success is marked directly without finish.
        helper.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void bans_add_up_across_parents_and_carry_counts_for_every_rule(GameTestHelper helper) {
        // The regions are removed child first, in the order the ids are passed to finish.
        finish(helper, () -> {
            Region parent = define(helper, "bb_parent");
            parent.setFlag(Flags.DENY_CARRY, Set.of("minecraft:tnt"));
            store(helper).touch(parent);

            // The child box from (4,1,4) to (7,6,7) sits inside the parent's default box, so the
            // query point (5,2,5) lies in both regions.
            Region child = define(helper, "bb_child", new BlockPos(4, 1, 4), new BlockPos(7, 6, 7));
            child.setParentId("bb_parent");
            child.setPriority(5);
            child.setFlag(Flags.DENY_PLACE, Set.of("@create"));
            store(helper).touch(child);

            ServerLevel level = helper.m_177100_();
            BlockPos pos = helper.m_177449_(new BlockPos(5, 2, 5));

            // The PLACE map is expected to hold the child's own "@create" and also the parent's
            // carry ban on TNT, so a carry ban counts toward other rules. The values name the
            // region each entry came from.
            Map<String, String> place = BannedBlocks.entries(level, pos, BannedBlocks.Rule.PLACE);
            helper.m_246336_(place.containsKey("@create") && place.containsKey("minecraft:tnt"),
                    "the child's own ban and the parent's carry ban both apply: " + place);

            Map<String, String> carry = BannedBlocks.entries(level, pos, BannedBlocks.Rule.CARRY);
            helper.m_246336_(carry.keySet().equals(Set.of("minecraft:tnt")) && "bb_parent".equals(carry.get("minecraft:tnt")),
                    "only CARRY lists carry, named by their region: " + carry);

            // (12,2,12) lies outside both boxes, and the result must be an empty map rather than
            // null.
            helper.m_246336_(BannedBlocks.entries(level, helper.m_177449_(new BlockPos(12, 2, 12)),
                    BannedBlocks.Rule.PLACE).isEmpty(), "nothing outside");
        }, List.of(), "bb_child", "bb_parent");
    }

    @GameTest(m_177046_ = EMPTY)
    public void banned_blocks_are_refused_to_members_but_not_to_admins(GameTestHelper helper) {
        ServerPlayer member = TestPlayers.mockServerPlayer(helper);
        ServerPlayer admin = TestPlayers.mockServerPlayer(helper);
        // setAdminNames returns the list it replaced. That list is kept here and put back in the
        // outer finally, which runs after finish's cleanup even when a check fails.
        List<? extends String> previousAdmins = BspCore.setAdminNames(List.of(admin.m_36316_().getName()));
        try {
        finish(helper, () -> {
            Region region = define(helper, "bb_rules");
            region.addMember(member.m_20148_());
            region.setFlag(Flags.DENY_PLACE, Set.of("minecraft:tnt"));
            region.setFlag(Flags.DENY_BREAK, Set.of("minecraft:bookshelf"));
            region.setFlag(Flags.DENY_USE, Set.of("minecraft:flint_and_steel", "minecraft:lever"));
            store(helper).touch(region);

            ServerLevel level = helper.m_177100_();
            BlockPos pos = helper.m_177449_(DEEP);

            // The placed block is whatever stands in the level; the state passed is the one placed against.
            level.m_7731_(pos, Blocks.f_50077_.m_49966_(), 3);
            // The snapshot is taken after the banned block has been set. Both place events pass
            // the same harmless state as the second argument, so only the block in the level can
            // make this one differ.
            BlockEvent.EntityPlaceEvent badPlace = new BlockEvent.EntityPlaceEvent(
                    BlockSnapshot.create(level.m_46472_(), level, pos), Blocks.f_50069_.m_49966_(), member);
            MinecraftForge.EVENT_BUS.post(badPlace);
            helper.m_246336_(badPlace.isCanceled(), "a member may not place banned TNT");

            // The level block is swapped for an unbanned one and an otherwise identical event is
            // posted, so the level block is the only input that changes.
            level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
            BlockEvent.EntityPlaceEvent okPlace = new BlockEvent.EntityPlaceEvent(
                    BlockSnapshot.create(level.m_46472_(), level, pos), Blocks.f_50069_.m_49966_(), member);
            MinecraftForge.EVENT_BUS.post(okPlace);
            helper.m_277053_(okPlace.isCanceled(), "but may place stone");

            // The broken state is read back from the level, so the event carries exactly what was
            // just set.
            level.m_7731_(pos, Blocks.f_50078_.m_49966_(), 3);
            BlockEvent.BreakEvent badBreak = new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), member);
            MinecraftForge.EVENT_BUS.post(badBreak);
            helper.m_246336_(badBreak.isCanceled(), "a member may not break a banned bookshelf");

            // refuses takes either a block state or an item stack, with the other one null. The
            // item form and the block form are each checked once.
            helper.m_246336_(BannedBlocks.refuses(level, pos, BannedBlocks.Rule.USE, null,
                    new ItemStack(Items.f_42409_), member), "nor use banned flint and steel");
            helper.m_246336_(BannedBlocks.refuses(level, pos, BannedBlocks.Rule.USE,
                    Blocks.f_50164_.m_49966_(), null, member), "nor a banned lever");
            helper.m_277053_(BannedBlocks.refuses(level, pos, BannedBlocks.Rule.USE, null,
                    new ItemStack(Items.f_42398_), member), "a stick is fine");

            // An admin bypasses the bans.
            helper.m_277053_(BannedBlocks.refuses(level, pos, BannedBlocks.Rule.PLACE, Blocks.f_50077_.m_49966_(),
                    null, admin), "an admin with bypass may place TNT");

            // A final block is set at the test position so that the bookshelf from the break check
            // does not stay there.
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }, List.of(member, admin), "bb_rules");
        } finally {
            // Put the admin list back as it was.
            BspCore.setAdminNames(new ArrayList<>(previousAdmins));
        }
    }

    @GameTest(m_177046_ = EMPTY)
    public void carrying_a_banned_item_keeps_everyone_out_until_it_is_gone(GameTestHelper helper) {
        ServerPlayer member = TestPlayers.mockServerPlayer(helper);
        ServerPlayer admin = TestPlayers.mockServerPlayer(helper);
        List<? extends String> previousAdmins = BspCore.setAdminNames(List.of(admin.m_36316_().getName()));
        try {
        finish(helper, () -> {
            Region region = define(helper, "bb_carry");
            region.addMember(member.m_20148_());
            region.setFlag(Flags.DENY_CARRY, Set.of("minecraft:tnt"));
            store(helper).touch(region);
            ServerLevel level = helper.m_177100_();

            // One tick counter is shared by all walks in this test, so ticks keep increasing: the
            // walks use 1 to 3, 4 to 6 and 7 to 9, and the admin uses 10 to 12.
            long tick = 1;
            // Four TNT are carried in the main inventory, and the walk is expected to stop at
            // NEAR, the edge.
            member.m_150109_().m_36054_(new ItemStack(Items.f_41996_, 4));
            tick = walkIn(helper, member, tick);
            helper.m_246336_(standsAt(helper, member, NEAR), "a member carrying TNT is put back at the edge");

            // Nor may they teleport in while carrying it.
            helper.m_277053_(RegionQuery.allows(level, helper.m_177449_(DEEP), Flags.TELEPORT_IN, member),
                    "and may not teleport in");

            // So is one packed up rather than carried.
            member.m_150109_().m_6211_();
            // After the inventory is cleared, the only TNT left is inside a shulker box, so the
            // ban must also look into container contents.
            member.m_150109_().m_36054_(shulkerWith(new ItemStack(Items.f_41996_)));
            tick = walkIn(helper, member, tick);
            helper.m_246336_(standsAt(helper, member, NEAR), "TNT packed in a shulker box counts too");

            // With the inventory empty the same walk must end at IN, and teleporting in must be
            // allowed again.
            member.m_150109_().m_6211_();
            tick = walkIn(helper, member, tick);
            helper.m_246336_(standsAt(helper, member, IN), "with the TNT gone they walk in");
            helper.m_246336_(RegionQuery.allows(level, helper.m_177449_(DEEP), Flags.TELEPORT_IN, member),
                    "and may teleport in");

            // An admin is never stopped.
            admin.m_150109_().m_36054_(new ItemStack(Items.f_41996_));
            // The admin continues at the tick the member's walks reached. The return value is not
            // needed because nothing follows.
            walkIn(helper, admin, tick);
            helper.m_246336_(standsAt(helper, admin, IN), "an admin with bypass walks in carrying TNT");
        }, List.of(member, admin), "bb_carry");
        } finally {
            BspCore.setAdminNames(new ArrayList<>(previousAdmins));
        }
    }

    @GameTest(m_177046_ = EMPTY)
    public void inside_banned_items_cannot_be_picked_up_and_holders_are_moved_out(GameTestHelper helper) {
        // The whole body runs through finish, so the region and the player are removed even if a
        // check fails.
        ServerPlayer player = TestPlayers.mockServerPlayer(helper);
        finish(helper, () -> {
            Region region = define(helper, "bb_inside");
            region.setFlag(Flags.DENY_CARRY, Set.of("minecraft:tnt"));
            store(helper).touch(region);
            ServerLevel level = helper.m_177100_();
            // The player is placed at DEEP first, so both the pickup checks and the tracker see
            // them inside the region.
            moveTo(helper, player, DEEP);

            // Something already lying inside.
            BlockPos pos = helper.m_177449_(DEEP);
            // The item entity is only handed to the pickup event and is discarded at the end of
            // the body.
            ItemEntity lying = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                    new ItemStack(Items.f_41996_));
            EntityItemPickupEvent attempt = new EntityItemPickupEvent(player, lying);
            MinecraftForge.EVENT_BUS.post(attempt);
            helper.m_246336_(attempt.isCanceled(), "TNT lying inside cannot be picked up");

            // But not something that is not banned.
            ItemEntity dirt = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                    new ItemStack(Items.f_42329_));
            EntityItemPickupEvent dirtAttempt = new EntityItemPickupEvent(player, dirt);
            MinecraftForge.EVENT_BUS.post(dirtAttempt);
            helper.m_277053_(dirtAttempt.isCanceled(), "dirt can");

            // Carrying nothing, the player stays; carrying TNT, they are moved out.
            long tick = 20 - (player.m_19879_() % 20);
            // tick is chosen so that tick plus the value from m_19879_ is a multiple of 20. For a
            // value of 47, 47 % 20 is 7, so tick is 13 and 13 + 47 = 60; a value already divisible
            // by 20 gives tick 20. The call at tick - 1 falls one short of that, and the
            // empty-handed player must stay.
            MovementTracker.tick(player, tick - 1);
            helper.m_246336_(standsAt(helper, player, DEEP), "an empty-handed player stays inside");

            player.m_150109_().m_36054_(new ItemStack(Items.f_41996_));
            // At the aligned tick, with TNT now in the inventory, the player must end up somewhere
            // outside the region bounds. Any position outside passes.
            MovementTracker.tick(player, tick);
            helper.m_277053_(region.bounds().contains(player.m_20183_()),
                    "a player holding TNT inside is moved out: " + player.m_20183_());

            // Both item entities made for the pickup events are removed here.
            lying.m_146870_();
            dirt.m_146870_();
        }, List.of(player), "bb_inside");
    }

    @GameTest(m_177046_ = EMPTY)
    public void the_ender_chest_will_not_hand_out_banned_items_inside(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.mockServerPlayer(helper);
        finish(helper, () -> {
            Region region = define(helper, "bb_ender");
            region.setFlag(Flags.DENY_CARRY, Set.of("minecraft:tnt"));
            store(helper).touch(region);
            moveTo(helper, player, DEEP);

            // Slot 0 of the ender container holds eight TNT and slot 1 holds eight dirt, so a
            // banned slot and an allowed slot can be checked side by side.
            PlayerEnderChestContainer box = player.m_36327_();
            box.m_6836_(0, new ItemStack(Items.f_41996_, 8));
            box.m_6836_(1, new ItemStack(Items.f_42329_, 8));

            // The menu is built on the player's inventory and the ender container and set as the
            // player's open menu, so clicks on it are made as that player.
            ChestMenu menu = ChestMenu.m_39237_(7, player.m_150109_(), box);
            player.f_36096_ = menu;

            // Picking the TNT up leaves the cursor empty.
            menu.m_150399_(0, 0, ClickType.PICKUP, player);
            // After a pickup click on slot 0, the cursor must be empty and the TNT must still be
            // in the box.
            helper.m_246336_(menu.m_142621_().m_41619_() && box.m_8020_(0).m_150930_(Items.f_41996_),
                    "clicking the TNT takes nothing");

            // Shift-clicking it would move it without ever touching the cursor.
            menu.m_150399_(0, 0, ClickType.QUICK_MOVE, player);
            // After a shift-click, all eight must still be in slot 0 and none may have reached the
            // inventory.
            helper.m_246336_(box.m_8020_(0).m_41613_() == 8 && !player.m_150109_().m_36063_(new ItemStack(Items.f_41996_)),
                    "nor does shift-clicking it");

            // Anything else is allowed out.
            menu.m_150399_(1, 0, ClickType.PICKUP, player);
            helper.m_246336_(menu.m_142621_().m_150930_(Items.f_42329_), "dirt comes out as usual");
            // The cursor is emptied, the open menu is pointed back at f_36095_ and the box is
            // cleared, so the outside check starts from nothing.
            menu.m_142503_(ItemStack.f_41583_);
            player.f_36096_ = player.f_36095_;
            box.m_6211_();

            // Outside the region nothing is held back.
            moveTo(helper, player, OUT);
            // The same click from OUT, with one TNT, must put it on the cursor, so the hold-back
            // depends on where the player stands.
            box.m_6836_(0, new ItemStack(Items.f_41996_));
            ChestMenu outside = ChestMenu.m_39237_(8, player.m_150109_(), box);
            player.f_36096_ = outside;
            outside.m_150399_(0, 0, ClickType.PICKUP, player);
            helper.m_246336_(outside.m_142621_().m_150930_(Items.f_41996_), "outside the region the ender chest hands it out");
            // The same reset is done after the outside check.
            outside.m_142503_(ItemStack.f_41583_);
            player.f_36096_ = player.f_36095_;
            box.m_6211_();
        }, List.of(player), "bb_ender");
    }

    @GameTest(m_177046_ = EMPTY)
    public void the_editor_search_understands_at_mod(GameTestHelper helper) {
        // searchMatches is given the id and the display name directly, so the cases below only
        // depend on those two values.
        ResourceLocation tnt = new ResourceLocation("minecraft", "tnt");
        ResourceLocation drill = new ResourceLocation("create", "mechanical_drill");

        // The "@create" prefix keeps entries whose namespace is "create" and drops "minecraft"
        // ones.
        helper.m_246336_(BannedBlocks.searchMatches("@create", drill, "Mechanical Drill"),
                "@create lists Create's blocks");
        helper.m_277053_(BannedBlocks.searchMatches("@create", tnt, "TNT"), "and nothing else");

        // A prefix of the mod name is enough.
        helper.m_246336_(BannedBlocks.searchMatches("@cre", drill, "Mechanical Drill"),
                "a mod name can be typed in part");

        // @mod narrows to its own blocks, and the words after it must match too.
        helper.m_246336_(BannedBlocks.searchMatches("@create drill", drill, "Mechanical Drill"),
                "@mod then words narrows it");
        // After "@mod", each remaining word must still match. "saw" appears in neither the id nor
        // the name "Mechanical Drill", so this entry is dropped.
        helper.m_277053_(BannedBlocks.searchMatches("@create saw", drill, "Mechanical Drill"),
                "and the words must match");

        // "tn" is lower case while the name is "TNT", so this passes either through
        // case-insensitive name matching or through the id path "tnt".
        helper.m_246336_(BannedBlocks.searchMatches("tn", tnt, "TNT"), "plain words match the name");
        helper.m_246336_(BannedBlocks.searchMatches("minecraft:tnt", tnt, "TNT"), "or the id");
        // A search made only of spaces counts as empty and matches everything.
        helper.m_246336_(BannedBlocks.searchMatches("  ", tnt, "TNT"), "an empty search lists everything");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void the_editor_saves_lists_through_the_flag_action(GameTestHelper helper) {
        // The sender is registered as an admin before any action is applied, and the old list is
        // restored in the outer finally.
        ServerPlayer admin = TestPlayers.mockServerPlayer(helper);
        List<? extends String> previousAdmins = BspCore.setAdminNames(List.of(admin.m_36316_().getName()));
        try {
        finish(helper, () -> {
            Region region = define(helper, "bb_editor");

            // The value is a comma-separated list that becomes a set of two entries. The region
            // instance returned by define is read directly, so the action must change that same
            // object.
            RegionSync.apply(admin, new RegionActionPacket("flag", "bb_editor", "deny-carry", "minecraft:tnt,@create"));
            helper.m_246336_(Set.of("minecraft:tnt", "@create").equals(region.flag(Flags.DENY_CARRY)),
                    "a list is stored: " + region.flag(Flags.DENY_CARRY));

            // Tag entries are accepted too.
            RegionSync.apply(admin, new RegionActionPacket("flag", "bb_editor", "deny-place", "#minecraft:beds"));
            // A tag entry starting with "#" is stored as given.
            helper.m_246336_(Set.of("#minecraft:beds").equals(region.flag(Flags.DENY_PLACE)), "tags too");

            // An empty box means no rule, not one that bans nothing.
            RegionSync.apply(admin, new RegionActionPacket("flag", "bb_editor", "deny-carry", ""));
            // An empty value leaves the flag null rather than an empty set. Meanwhile the
            // deny-place tag set earlier must still show up in the PLACE entries at DEEP.
            helper.m_246336_(region.flag(Flags.DENY_CARRY) == null, "an empty list clears the rule");
            helper.m_246336_(BannedBlocks.entries(helper.m_177100_(), helper.m_177449_(DEEP), BannedBlocks.Rule.PLACE)
                    .containsKey("#minecraft:beds"), "and what is left still applies");
        }, List.of(admin), "bb_editor");
        } finally {
            BspCore.setAdminNames(new ArrayList<>(previousAdmins));
        }
    }

    @GameTest(m_177046_ = EMPTY)
    public void the_popup_shows_what_is_carried_and_where(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.mockServerPlayer(helper);
        finish(helper, () -> {
            Region region = define(helper, "bb_popup");
            region.setFlag(Flags.DENY_CARRY, Set.of("minecraft:tnt", "minecraft:lava_bucket"));
            store(helper).touch(region);

            // The player carries twelve TNT loose and a lava bucket inside a shulker box; both are
            // on the region's carry list.
            player.m_150109_().m_36054_(new ItemStack(Items.f_41996_, 12));
            player.m_150109_().m_36054_(shulkerWith(new ItemStack(Items.f_42448_)));

            // carried collects what the player holds that is banned at DEEP, and popup turns that
            // list into the packet sent to the client.
            List<BannedBlocks.Carried> carried = BannedBlocks.carried(helper.m_177100_(),
                    helper.m_177449_(DEEP), player);
            BannedPopupPacket popup = BannedBlocks.popup(carried);

            // The expected order is the loose TNT first, with "x 12" as its count, then the boxed
            // item, whose where text begins with "in ".
            helper.m_246336_("bb_popup".equals(popup.regionId()) && popup.items().size() == 2,
                    "two banned things, named by their region: " + popup);
            helper.m_246336_(popup.items().get(0).m_150930_(Items.f_41996_) && "x 12".equals(popup.where().get(0)),
                    "the TNT with its count: " + popup.where());
            // Something packed inside the box is said to be in it.
            helper.m_246336_(popup.items().get(1).m_150930_(Items.f_42448_) && popup.where().get(1).startsWith("in "),
                    "the lava bucket inside the box: " + popup.where());

            // And it survives the trip.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            // The packet is encoded into an unpooled buffer and decoded from it, and the region
            // id, the first stack with its count and the where list must all come back equal.
            BannedPopupPacket.encode(popup, buf);
            BannedPopupPacket back = BannedPopupPacket.decode(buf);
            helper.m_246336_(back.regionId().equals("bb_popup") && back.items().get(0).m_150930_(Items.f_41996_)
                            && back.items().get(0).m_41613_() == 12 && back.where().equals(popup.where()),
                    "the packet carries it intact");

            // Of eight, six are shown.
            List<ItemStack> many = new ArrayList<>();
            List<String> where = new ArrayList<>();
            // Eight single TNT stacks, each with "x 1", are more than the popup shows.
            for (int i = 0; i < 8; i++) {
                many.add(new ItemStack(Items.f_41996_));
                where.add("x 1");
            }
            FriendlyByteBuf buf2 = new FriendlyByteBuf(Unpooled.buffer());
            // The region id "x" is arbitrary, since only the item list is checked here.
            BannedPopupPacket.encode(new BannedPopupPacket("x", many, where), buf2);
            BannedPopupPacket big = BannedPopupPacket.decode(buf2);
            // After decoding, the list still has eight entries, but only six of them are
            // non-empty.
            helper.m_246336_(big.items().size() == 8 && big.items().stream().filter(s -> !s.m_41619_()).count() == 6,
                    "six are shown, the rest counted");
        }, List.of(player), "bb_popup");
    }
}
