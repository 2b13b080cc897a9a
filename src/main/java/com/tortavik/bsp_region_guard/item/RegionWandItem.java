/*
 * Routes the wand's two interactions into the region system. An m_7203_ use with m_6144_ true, and
 * an m_6225_ block use passing the same check, lead to openScreen, which picks the region editor
 * when RegionSync.mayEdit allows it and the claim screen otherwise; editors clicking an office
 * reach OfficeSync instead. A block use without that check stores the clicked block as the second
 * corner of the player's Selection, reports it through tell, then pushes the selection with
 * Selections.sync. Only ServerPlayer instances trigger any of this.
 */
package com.tortavik.bsp_region_guard.item;

import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.claim.Claims;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.network.ClaimSync;
import com.tortavik.bsp_region_guard.network.OfficeSync;
import com.tortavik.bsp_region_guard.network.RegionSync;
import com.tortavik.bsp_region_guard.selection.Selection;
import com.tortavik.bsp_region_guard.selection.Selections;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * The Region Claiming Wand. Sneak-right-click opens the region editor for
 * players who may edit regions, else the claim screen. Plain right-click on a
 * block sets the second corner.
 */
public final class RegionWandItem extends Item {

    public RegionWandItem() {
        // The wand keeps no per-stack state; every effect goes through the player's Selection and
        // the sync classes.
        super(new Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (player.m_6144_()) {
            // For any Player that is not a ServerPlayer nothing opens, yet the same m_19092_
            // result is still returned below.
            if (player instanceof ServerPlayer sp) openScreen(sp);
            return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.m_5776_());
        }
        // Without the m_6144_ check the use falls through to Item's default, so clicks that don't
        // target a block never set a corner; corners come only from m_6225_.
        return super.m_7203_(level, player, hand);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Sneaking on an office opens the office screen for editors.
        if (context.m_43723_() != null && context.m_43723_().m_6144_()) {
            if (context.m_43723_() instanceof ServerPlayer sp) {
                // Both the office test and the edit permission must hold; a non-editor clicking an
                // office, or anyone clicking elsewhere, gets openScreen, which still chooses
                // between the region and claim screens.
                if (OfficeSync.isOffice(context.m_43725_(), context.m_8083_())
                        && RegionSync.mayEdit(sp)) {
                    OfficeSync.open(sp, context.m_8083_());
                } else {
                    openScreen(sp);
                }
            }
            return InteractionResult.m_19078_(context.m_43725_().m_5776_());
        }
        // Plain right-click: set the second corner on the server, which owns the selection.
        if (context.m_43723_() instanceof ServerPlayer player) {
            Selection sel = Selections.of(player);
            // The corner is stored with the player's current dimension, which tell later compares
            // with sel.dimension() before opening the Land Office.
            sel.setPos2(player.m_284548_().m_46472_(), context.m_8083_());
            tell(player, sel, "Second corner", context.m_8083_());
            // Runs after the corner is set and reported, so what is pushed to the player already
            // holds the new corner.
            Selections.sync(player);
        }
        return InteractionResult.m_19078_(context.m_43725_().m_5776_());
    }

    private static void openScreen(ServerPlayer sp) {
        if (RegionSync.mayEdit(sp)) {
            RegionSync.open(sp);
        } else {
            ClaimSync.open(sp);
        }
    }

    /** Tells the player which corner was set and the selection's size. */
    public static void tell(ServerPlayer player, Selection sel, String which, BlockPos pos) {
        String text = which + " set to " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_();
        // When sel.cuboid() is null, both the size suffix and the Land Office step are skipped,
        // leaving just the coordinates in the message.
        Cuboid box = sel.cuboid();
        if (box != null) {
            text += " (" + box.sizeX() + " x " + box.sizeY() + " x " + box.sizeZ()
                    + ", " + box.volume() + " blocks)";
        }
        player.m_5661_(Component.m_237113_(text), true);
        // Opens BSP Core's Land Office for the box when the player wants it on outline.
        if (box != null && player.m_284548_().m_46472_().equals(sel.dimension())
                && Claims.landOfficeOnOutline(player)) {
            BspCore.openLandOffice(player, box);
        }
    }
}
