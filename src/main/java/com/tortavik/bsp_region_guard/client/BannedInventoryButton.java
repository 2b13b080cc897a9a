/*
 * Adds a Banned button to survival and creative inventory screens after they initialise, unless
 * the client config turns it off. Init asks BannedHereClient for the current region's list, and
 * the button stays hidden until that list holds something. Every render re-checks visibility,
 * rebuilds the tooltip when a different packet arrives, and moves the button to where place says.
 * place collects the rectangles of the other visible widgets, singles out two known corner buttons
 * of other mods by class name, and passes them with the inventory panel to BannedButtonRow.
 * Clicking opens BannedHereScreen with the inventory as its parent.
 */
package com.tortavik.bsp_region_guard.client;

import com.tortavik.bsp_region_guard.RegionGuardClientConfig;
import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.network.BannedListPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * "Banned" in the corner of the inventory - one click to see what's off-limits here.
 * Same button in survival and creative.
 */
@Mod.EventBusSubscriber(modid = "bsp_region_guard", value = Dist.CLIENT)
public final class BannedInventoryButton {
    private BannedInventoryButton() {}

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // true is passed as the fallback for the button setting.
        if (!RegionGuardConfig.getOr(RegionGuardClientConfig.BANNED_BUTTON, true)) return;
        if (!(event.getScreen() instanceof InventoryScreen) && !(event.getScreen() instanceof CreativeModeInventoryScreen))
            return;
        // Both accepted screens are AbstractContainerScreen, whose panel bounds place needs.
        var inv = (AbstractContainerScreen<?>) event.getScreen();
        // Ask up front so the button can appear before the first click.
        BannedHereClient.askHere();
        event.addListener(new Corner(inv));
    }

    // Corner buttons of other mods, recognised by class name.
    static final String BSP_CORNER = "com.tortavik.bsp_core.client.TeamInventoryButton$Corner";
    static final String SUPPORT_CORNER = "com.tortavik.bsp_server_utilities.client.SupportButton$Corner";
    /**
     * Button size and margin; MARGIN is only the starting position before the first render moves
     * it.
     */
    static final int W = 40, H = 14, MARGIN = 2;

    /** Returns {x,y}. Layout lives in {@link BannedButtonRow}. */
    static int[] place(AbstractContainerScreen<?> screen,
                       AbstractWidget self) {
        List<int[]> blocked = new ArrayList<>();
        List<int[]> core = new ArrayList<>();
        List<int[]> support = new ArrayList<>();
        // Every visible widget except this button is recorded as {x, y, width, height}; hidden
        // ones are skipped so they don't take up space.
        for (var child : screen.m_6702_()) {
            if (!(child instanceof AbstractWidget w) || w == self || !w.f_93624_) continue;
            int[] r = {w.m_252754_(), w.m_252907_(), w.m_5711_(), w.m_93694_()};
            blocked.add(r);
            // Matched by name, so the other mods' classes are never referenced.
            String name = w.getClass().getName();
            if (name.equals(BSP_CORNER)) core.add(r);
            else if (name.equals(SUPPORT_CORNER)) support.add(r);
        }
        // The inventory panel's own rectangle, with the screen width passed alongside it.
        int[] panel = {screen.getGuiLeft(), screen.getGuiTop(),
            screen.getXSize(), screen.getYSize()};
        return BannedButtonRow.place(blocked, core, support, panel, screen.f_96543_);
    }

    static final class Corner extends Button {
        private static final int BG = 0xF010151C;
        private static final int TQ = 0xFF19D3B0;
        private static final int DIM = 0xFF2A2F3A;
        private static final int MUTED = 0x9AA3B5;

        private final AbstractContainerScreen<?> screen;
        /**
         * The packet the current tooltip was built from, compared by identity.
         */
        private BannedListPacket tipFor;

        Corner(AbstractContainerScreen<?> screen) {
            super(MARGIN, MARGIN, W, H, Component.m_237113_(Tr.t("banned_button")),
                b -> open(screen), f_252438_);
            this.screen = screen;
            this.f_93624_ = false;   // hidden until there's something to show
        }

        private static void open(AbstractContainerScreen<?> screen) {
            BannedListPacket here = BannedHereClient.here();
            // Clicks do nothing while there is no list or it holds nothing.
            if (here == null || !here.any()) return;
            Minecraft.m_91087_().m_91152_(new BannedHereScreen(screen, here));
        }

        @Override
        public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            BannedListPacket here = BannedHereClient.here();
            // Recomputed every frame, so the button appears as soon as a non-empty list arrives.
            this.f_93624_ = here != null && here.any();

            // Rebuild the tooltip only when the list changes.
            if (this.f_93624_ && here != tipFor) {
                tipFor = here;
                String where = here.regionName().isEmpty() ? Tr.t("banned_here_world") : here.regionName();
                m_257544_(Tooltip.m_257550_(
                    Component.m_237113_(Tr.t("banned_button_tip", where))));
            }
            super.m_88315_(g, mouseX, mouseY, partialTick);
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Position is recomputed every frame, so the button follows other widgets as they
            // appear or move.
            int[] at = place(screen, this);
            this.m_252865_(at[0]);
            this.m_253211_(at[1]);

            int x = this.m_252754_(), y = this.m_252907_();
            boolean hot = this.m_198029_();
            // The outer fill shows as a one-pixel border, teal while hovered.
            g.m_280509_(x, y, x + W, y + H, hot ? TQ : DIM);
            g.m_280509_(x + 1, y + 1, x + W - 1, y + H - 1, BG);

            var font = Minecraft.m_91087_().f_91062_;
            String label = m_6035_().getString();
            // Centred, at three-quarter scale.
            g.m_280168_().m_85836_();
            // Label width × 3/8 is half its width at 0.75 scale, so the text is centred;
            // vertically, 8 × 3 / 4 = 6, and (14 − 6) / 2 = 4.
            g.m_280168_().m_252880_(x + W / 2f - font.m_92895_(label) * 3 / 8f,
                y + (H - 8 * 3 / 4) / 2f, 0);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
            g.m_280056_(font, label, 0, 0, hot ? 0x19D3B0 : MUTED, false);
            g.m_280168_().m_85849_();
        }
    }
}
