package com.tortavik.bsp_region_guard.client;

import static org.junit.jupiter.api.Assertions.*;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.mojang.blaze3d.platform.InputConstants;
import java.util.List;
import com.tortavik.bsp_core.api.BspBank;
import com.tortavik.bsp_region_guard.api.client.BannedListView;
import com.tortavik.bsp_region_guard.api.client.OfficePlotsView;
import com.tortavik.bsp_region_guard.network.EdgePromptPacket;
import com.tortavik.bsp_region_guard.network.RegionNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ScreensTest extends ScreenGame {
    Region region(String id) {
        return RegionStore.get(player.m_284548_()).get(id);
    }

    @AfterEach
    void noAdmins() {
        BSPConfig.ADMINS.set(List.of());
    }

    @Test
    void explore() {
        for (String l : "/rg claims pvp allow;/rg pos1;move 10 70 10;/rg pos2;/rg define pit;/rg mine create pit;move 20 64 20;/rg pos1;move 30 70 30;/rg pos2;/rg define lot;/rg sale lot 100;/rg gui".split(";")) run(l);
        click("pit");
        click("tab.mine");
        click("fill.edit");
        pickFirst("minecraft:stone", 5, 23);
        System.out.println("FILL " + screen() + frame());
        click("fill.save");
        System.out.println("FILL2 " + screen() + RegionClient.detail());
        click("lot");
        click("tab.sale");
        click("look.button");
        click("look_marker.beacon");
        click("look.save");
        System.out.println("LOOK " + screen() + RegionClient.detail());
        click("tab.banned");
        click("rule.place");
        InputConstants.HELD.add(340); // shift-click bans with the chosen rule
        pickFirst("minecraft:dirt", -104, 22);
        InputConstants.HELD.clear();
        System.out.println("BANNED " + screen() + frame());
        System.out.println("BANNED " + screen() + frame()+ RegionClient.detail());
        screen().m_7933_(256, 0, 0);
        BSPConfig.ADMINS.set(List.of("Tester"));
        player.m_284548_().m_46597_(new net.minecraft.core.BlockPos(1, 64, 1), net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());
        run("/rg plotmap");
        game.tick(3);
        System.out.println("MAP " + screen() + frame() + " TILE " + MapTileCache.chunk("minecraft:overworld", 0L));
        click("lot", 1);
        System.out.println("MAP2 " + screen() + frame());
    }

    @Test
    void explore2() {
        for (String l : "/rg claims pvp allow;/rg pos1;move 10 70 10;/rg pos2;/rg define lot;/rg sale lot 100;/rg flag lot deny-place minecraft:dirt;move 20 64 0;/rg pos1;move 30 70 10;/rg pos2;/rg define keep;/rg flag keep deny-carry minecraft:tnt;place 40 64 40 bsp_core:land_office;move 5 64 5".split(";")) run(l);
        Minecraft mc = Minecraft.m_91087_();
        player.m_150109_().m_36054_(new ItemStack(Items.f_41996_));
        run("move 19 64 5"); game.tick(); run("move 21 64 5"); game.tick(); run("move 5 64 5");
        System.out.println("POP " + screen() + player.received.subList(player.received.size() - 3, player.received.size()) + player.m_20185_());
        click("ok");
        System.out.println("POP2 " + screen());
        mc.m_91152_(new InventoryScreen(mc.f_91074_));
        game.tick();
        System.out.println("INV " + frame());
        click("banned_button");
        System.out.println("HERE " + screen() + frame());
        int[] n = {-1};
        BannedListView.count("lot", c -> n[0] = c);
        BannedListView.open("lot");
        System.out.println("API " + n[0] + screen() + frame());
        OfficePlotsView.open(new BlockPos(40, 64, 40));
        System.out.println("OFFICE " + screen() + frame());
        BspBank.credit(game.server, player.m_20148_(), 1000, "test", "start", ok -> {});
        mc.m_91152_(null);
        BSPConfig.ADMINS.set(List.of("Tester"));
        System.out.println(run("/claim buy lot"));
        System.out.println("BOUGHT " + screen() + frame());
        click("bought.teleport");
        System.out.println("BOUGHT2 " + screen() + player.received);
        RegionNetwork.sendTo(player, new EdgePromptPacket(7, "there", "minecraft:overworld", 1, 2));
        System.out.println("EDGE " + screen() + frame());
        click("stay");
        System.out.println("EDGE2 " + screen());
    }
}
