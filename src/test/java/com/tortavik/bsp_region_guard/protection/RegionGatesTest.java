/*
 * Tests the two checks the other rules build on. RegionQuery.allows is covered with priority,
 * membership, build as fallback, same-priority deny, passthrough, parent inheritance and
 * exemptions. BannedBlocks is covered with matching of ids, namespaces, wildcards and tags, and
 * with the lists merged from a region and its parent.
 */
package com.tortavik.bsp_region_guard.protection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionQuery;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The gates every rule rests on: RegionQuery's verdict and the banned lists. */
class RegionGatesTest extends ProtectedGame {

    /**
     * Asks whether p may break a block at IN.
     */
    boolean may(ServerPlayer p) {
        return RegionQuery.allows(level(), IN, Flags.BLOCK_BREAK, p);
    }

    @Test
    void priorityParentsMembersFallbacksAndExemptions() {
        Region low = region("low");
        // high covers 3..7 inside low's 0..10 and ranks above it with priority 5; both contain IN.
        Region high = region("high", 3, 7, RegionType.PROTECTED);
        high.setPriority(5);
        ServerPlayer bob = other("Bob", IN);
        assertFalse(may(bob), "a protected region keeps strangers from building");
        low.addMember(bob.m_20148_());
        // Membership of low alone does not help, because only the regions at the top priority are
        // checked for it.
        assertFalse(may(bob), "membership counts only at the top priority");
        high.addMember(bob.m_20148_());
        assertTrue(may(bob));
        assertTrue(RegionQuery.allows(level(), IN, Flags.PVP, null), "a plain flag keeps its default");

        set(low, Flags.BUILD, State.ALLOW);
        // high sets nothing, so the build allow on low decides, even for a non-member.
        assertTrue(may(player), "the lower region decides through build");
        set(high, Flags.BLOCK_BREAK, State.DENY);
        assertFalse(may(player));
        // An explicit deny refuses members too.
        assertFalse(may(bob), "an explicit deny binds members too");
        set(high, Flags.BLOCK_BREAK, null);
        set(high, Flags.BUILD, State.DENY);
        // Build deny on high at priority 5 outranks build allow on low.
        assertFalse(may(player), "the higher priority wins");
        Region peer = region("peer", 4, 6, RegionType.PROTECTED);
        peer.setPriority(5);
        set(high, Flags.BUILD, State.ALLOW);
        set(peer, Flags.BUILD, State.DENY);
        // peer at the same priority 5 denies build, and that deny beats high's allow.
        assertFalse(may(player), "a deny at the same priority wins");
        set(peer, Flags.PASSTHROUGH, State.ALLOW);
        set(peer, Flags.BUILD, null);
        // A passthrough region with no build value is skipped, so high's allow stands.
        assertTrue(may(player));

        // parent (30..50) and child (38..42) both contain OUT at 40, 40.
        Region parent = region("parent", 30, 50, RegionType.PROTECTED);
        Region child = region("child", 38, 42, RegionType.PROTECTED);
        child.setParentId("parent");
        child.setPriority(1);
        set(parent, Flags.ITEM_DROP, State.DENY);
        // The child has no flag of its own and reads its parent's deny; its own allow then
        // overrides it.
        assertFalse(RegionQuery.allows(level(), OUT, Flags.ITEM_DROP, player), "the child reads its parent's flag");
        set(child, Flags.ITEM_DROP, State.ALLOW);
        assertTrue(RegionQuery.allows(level(), OUT, Flags.ITEM_DROP, player));

        // An exemption lifts a deny for the player and flag it names (this player only ever exists in this test).
        ServerPlayer ex = other("Exempt-" + UUID.randomUUID(), OUT);
        UUID id = ex.m_20148_();
        // Registers an exemption that matches only this player and only ITEM_DROP.
        RegionQuery.addExemption((l, pos, flag, p) -> p.m_20148_().equals(id) && flag == Flags.ITEM_DROP);
        set(child, Flags.ITEM_DROP, State.DENY);
        assertTrue(RegionQuery.allows(level(), OUT, Flags.ITEM_DROP, ex));
        assertFalse(RegionQuery.allows(level(), OUT, Flags.ITEM_DROP, player));
        // The exemption lifts the ITEM_DROP deny for this player alone, and no other flag.
        assertFalse(RegionQuery.allows(level(), OUT, Flags.BLOCK_BREAK, ex));
    }

    @Test
    void bannedEntryFormsAndParentListsMerged() {
        // An exact id, a namespace with @ and a namespace wildcard each match both the item and
        // the block, and the matching entry is returned.
        for (String entry : new String[] {"minecraft:tnt", "@minecraft", "minecraft:*"}) {
            assertEquals(entry, BannedBlocks.match(Map.of(entry, "r"), new ItemStack(Items.f_41996_)));
            assertEquals(entry, BannedBlocks.match(Map.of(entry, "r"), Blocks.f_50077_.m_49966_()));
        }
        assertNull(BannedBlocks.match(Map.of("minecraft:tnt", "r"), new ItemStack(Items.f_42329_)));
        // Entries for another namespace do not match.
        assertNull(BannedBlocks.match(Map.of("@create", "r", "create:*", "r"), new ItemStack(Items.f_41996_)));
        // A tag entry with # matches a bed item or block but not the block used above.
        assertEquals("#minecraft:beds", BannedBlocks.match(Map.of("#minecraft:beds", "r"), new ItemStack(Items.f_42570_)));
        assertEquals("#minecraft:beds", BannedBlocks.match(Map.of("#minecraft:beds", "r"), Blocks.f_50025_.m_49966_()));
        assertNull(BannedBlocks.match(Map.of("#minecraft:beds", "r"), Blocks.f_50077_.m_49966_()));
        // A bare word matches nothing here.
        assertNull(BannedBlocks.match(Map.of("x", "r"), new ItemStack(Items.f_41852_)));

        Region parent = region("parent");
        Region child = region("child", 3, 7, RegionType.PROTECTED);
        child.setParentId("parent");
        set(parent, Flags.DENY_PLACE, Set.of("minecraft:TNT"));
        set(parent, Flags.DENY_CARRY, Set.of("minecraft:dirt"));
        set(child, Flags.DENY_PLACE, Set.of("#minecraft:beds"));
        // The entry set as minecraft:TNT comes back as minecraft:tnt. The place list also takes in
        // the parent's carry entry, and each entry maps to the region that set it.
        assertEquals(Map.of("#minecraft:beds", "child", "minecraft:tnt", "parent", "minecraft:dirt", "parent"),
                BannedBlocks.entries(level(), IN, BannedBlocks.Rule.PLACE));
        // The carry rule holds only the carry entries.
        assertEquals(Map.of("minecraft:dirt", "parent"), BannedBlocks.entries(level(), IN, BannedBlocks.Rule.CARRY));
        // OUT lies outside both regions, so there are no entries there.
        assertTrue(BannedBlocks.entries(level(), OUT, BannedBlocks.Rule.PLACE).isEmpty());
    }
}
