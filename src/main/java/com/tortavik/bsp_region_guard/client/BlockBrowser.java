/*
 * Shows a block-only picker: creative category tabs along the top, a search box beneath them, and
 * a grid of block icons that scrolls. place must set the layout before draw, at or scroll are
 * used. load builds the tab list, and refresh fills shown from either the search query or the
 * selected tab. draw then lays out each part and hands every clickable area to a HitSink. at and
 * scroll turn pointer positions into a grid stack or a scroll step. The tab and scroll state is
 * shared by all of these, and draw alone clamps the scroll offsets back into range.
 */
package com.tortavik.bsp_region_guard.client;

import com.tortavik.bsp_region_guard.protection.BannedBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.CreativeModeTabRegistry;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/** Creative-style block browser: a category strip (with prev/next arrows outside the tabs when they
 * overflow), a search box below it, and a grid of block icons underneath.
 * Blocks only — items never appear; marked blocks are outlined in warm amber.
 *
 * <p>Categories come from the creative tabs' display items, rebuilt through
 * {@link CreativeModeTabs#m_269226_} when a player and level are present. */
final class BlockBrowser {

    /** Tab and grid slot size. */
    static final int TAB = 16;
    /** Grid cell pitch (slot plus a one-pixel gap). */
    static final int CELL = 17;

    private final Font font;
    private final EditBox search;

    /**
     * Empty until load runs, so draw shows no tabs and refresh fills nothing from a tab.
     */
    private List<CreativeModeTab> tabs = List.of();
    private int tab;
    /**
     * Index of the first tab drawn in the strip; arrow clicks and wheel steps can push it out of
     * range until the next draw clamps it.
     */
    private int tabScroll;
    private List<ItemStack> shown = List.of();
    /**
     * Grid scroll offset in whole rows, not pixels.
     */
    private int scroll;

    /**
     * All zero until place runs, which leaves the grid with no cells.
     */
    private int x, y, cols, rows;

    BlockBrowser(Font font, EditBox search) {
        this.font = font;
        this.search = search;
        // Each change to the query calls refresh, which rebuilds the grid and returns it to the
        // top.
        search.m_94151_(query -> refresh());
    }

    /** Where the panel sits (top-left), its width in columns, and the rows shown at once. */
    void place(int x, int y, int cols, int rows) {
        this.x = x;
        this.y = y;
        this.cols = cols;
        this.rows = rows;
    }

    /** Build (or rebuild) the category list: the creative tabs' contents are rebuilt for the current
     * player's enabled features and permissions, then only category tabs holding blocks are kept. */
    void load() {
        Minecraft mc = Minecraft.m_91087_();
        // Without a player and a level the tab contents are not rebuilt, so they keep whatever
        // they last held.
        if (mc.f_91074_ != null && mc.f_91073_ != null) {
            boolean op = mc.f_91066_.m_257871_().m_231551_() && mc.f_91074_.m_36337_();
            FeatureFlagSet features = mc.f_91074_.f_108617_.m_247016_();
            CreativeModeTabs.m_269226_(features, op, mc.f_91073_.m_9598_());
        }
        tabs = CreativeModeTabRegistry.getSortedCreativeModeTabs().stream()
                .filter(creativeTab -> creativeTab.m_257962_() == CreativeModeTab.Type.CATEGORY)
                // Only tabs that are displayed and hold at least one block.
                .filter(CreativeModeTab::m_257497_)
                .filter(creativeTab -> creativeTab.m_260957_().stream().anyMatch(BlockBrowser::isBlock))
                .toList();
        // Keeps the selection valid after the list shrinks: with tab 7 and only 5 tabs it becomes
        // 4, and with no tabs it becomes 0.
        tab = Math.min(tab, Math.max(0, tabs.size() - 1));
        refresh();
    }

    static boolean isBlock(ItemStack stack) {
        // Excludes items that are not BlockItems and block items whose block is Blocks.f_50016_.
        return stack.m_41720_() instanceof BlockItem blockItem
                && blockItem.m_40614_() != Blocks.f_50016_;
    }

    /** The block behind an item stack, or null. */
    @Nullable
    static ResourceLocation blockOf(ItemStack stack) {
        if (stack.m_41720_() instanceof BlockItem blockItem) {
            return BuiltInRegistries.f_256975_.m_7981_(blockItem.m_40614_());
        }
        return null;
    }

    /** The block's item icon, or an empty stack for an unknown block. */
    static ItemStack iconOf(ResourceLocation blockId) {
        Block block = ForgeRegistries.BLOCKS.getValue(blockId);
        // An id with no registered block gives ItemStack.f_41583_ rather than null.
        return block == null ? ItemStack.f_41583_ : new ItemStack(block.m_5456_());
    }

    private void refresh() {
        String query = search.m_94155_();
        List<ItemStack> out = new ArrayList<>();
        // A whitespace-only query counts as blank and shows the selected tab instead of search
        // results.
        if (!query.isBlank()) {
            // A search covers every registered block item, matched by id or display name.
            for (Item item : ForgeRegistries.ITEMS) {
                ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
                ItemStack stack = new ItemStack(item);
                // Results come in item registry order; items without a registry key are skipped.
                if (id != null && isBlock(stack)
                        && BannedBlocks.searchMatches(query, id, stack.m_41786_().getString())) {
                    out.add(stack);
                }
            }
        } else if (!tabs.isEmpty()) {
            for (ItemStack stack : tabs.get(tab).m_260957_()) {
                if (isBlock(stack)) {
                    out.add(stack);
                }
            }
        }
        shown = out;
        // Returns to the top so a shorter result list is not left scrolled past its end.
        scroll = 0;
    }

    /** Draw the panel: the category strip on top (arrows at its far ends when the tabs overflow),
     * the search row below it, then the grid, which outlines marked blocks. */
    void draw(GuiGraphics graphics, int mouseX, int mouseY, Predicate<ResourceLocation> marked,
            HitSink hits) {
        // Usable strip width: arrows (if needed) sit at the far ends, outside the tabs.
        int visTabs = Math.max(1, (cols * CELL - 20) / CELL);
        // Clamps to 0 through size minus visTabs, e.g. 12 tabs with 7 visible allows 0 to 5.
        tabScroll = Math.max(0, Math.min(tabScroll, Math.max(0, tabs.size() - visTabs)));
        boolean overflow = tabs.size() > visTabs;
        // When arrows are drawn, the tabs start 10 pixels in, just past the left arrow.
        int stripX = x + (overflow ? 10 : 0);
        if (overflow) {
            hits.chip(graphics, x, y, 9, TAB, "<", () -> tabScroll--);
            hits.chip(graphics, x + cols * CELL - 9, y, 9, TAB, ">", () -> tabScroll++);
        }
        int visible = overflow ? (cols * CELL - 20) / CELL : visTabs;
        for (int i = 0; i < visible && tabScroll + i < tabs.size(); i++) {
            int tabIndex = tabScroll + i;
            int tx = stripX + i * CELL;
            CreativeModeTab curTab = tabs.get(tabIndex);
            // No tab is highlighted while a search is active, because the grid then shows results
            // and not a tab.
            boolean selected = tabIndex == tab && search.m_94155_().isBlank();
            graphics.m_280509_(tx, y, tx + TAB, y + TAB, selected ? 0xFF0C0E12 : SLOT);
            frame(graphics, tx, y, TAB, TAB, selected ? 0xFF19D3B0 : SLOT_LINE);
            // The transform is pushed and popped around the icon, so the 0.875 scale (16 to 14
            // pixels, inside the 1-pixel frame) does not reach later drawing.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(tx + 1, y + 1, 0.0F);
            graphics.m_280168_().m_85841_(0.875F, 0.875F, 1.0F);
            graphics.m_280480_(curTab.m_40787_(), 0, 0);
            graphics.m_280168_().m_85849_();
            // Selecting a tab also clears the query, so the grid switches from results back to
            // that tab's blocks.
            hits.add(tx, y, TAB, TAB, () -> { tab = tabIndex; search.m_94144_(""); refresh(); });
            if (mouseX >= tx && mouseX < tx + TAB && mouseY >= y && mouseY < y + TAB) {
                graphics.m_280557_(font, curTab.m_40786_(), mouseX, mouseY);
            }
        }

        // Search row: the box, then what the grid shows (results or the selected tab's name).
        int searchY = y + TAB + 4;
        // The 104-pixel backdrop is drawn behind the box, which is placed 3 pixels in and 98 wide.
        graphics.m_280509_(x, searchY - 1, x + 104, searchY + 11, 0xFF050608);
        frame(graphics, x, searchY - 1, 104, 12, 0xFF2F2F3A);
        search.m_252865_(x + 3);
        search.m_253211_(searchY + 1);
        search.m_93674_(98);
        String heading = !search.m_94155_().isBlank() ? Tr.t("search_results", shown.size())
                : tabs.isEmpty() ? "" : tabs.get(tab).m_40786_().getString();
        // The width is divided by 0.6, the factor passed to RegionScreen.text, so the trim applies
        // to unscaled text: 9 columns give (153 - 110) / 0.6, which is 71.
        RegionScreen.text(graphics, font, font.m_92834_(heading, (int) ((cols * CELL - 110) / 0.6F)),
                x + 108, searchY + 2, 0xFFE6EAF2, 0.6F);

        int gy = gridY();
        // Rounds up and never falls below rows: 40 blocks in 9 columns need 5 rows, and with rows
        // at 6 the scroll clamps to 0.
        int gridRows = Math.max(rows, (shown.size() + cols - 1) / cols);
        scroll = Math.max(0, Math.min(scroll, gridRows - rows));
        ItemStack hovered = null;
        // Every visible cell is drawn, including empty ones past the end of shown.
        for (int i = 0; i < cols * rows; i++) {
            int sx = x + (i % cols) * CELL;
            int sy = gy + (i / cols) * CELL;
            int index = i + scroll * cols;
            ItemStack stack = index < shown.size() ? shown.get(index) : ItemStack.f_41583_;
            ResourceLocation id = stack.m_41619_() ? null : blockOf(stack);
            graphics.m_280509_(sx, sy, sx + TAB, sy + TAB, SLOT);
            // The frame sits one pixel outside the slot and turns amber only for a block the
            // marked predicate accepts.
            frame(graphics, sx - 1, sy - 1, TAB + 2, TAB + 2,
                    id != null && marked.test(id) ? 0xFFFFD23A : SLOT_LINE);
            if (!stack.m_41619_()) {
                graphics.m_280480_(stack, sx, sy);
                if (mouseX >= sx && mouseX < sx + TAB && mouseY >= sy && mouseY < sy + TAB) {
                    hovered = stack;
                }
            }
        }
        // The tooltip is drawn after the whole grid, so no later slot covers it.
        if (hovered != null) {
            graphics.m_280153_(font, hovered, mouseX, mouseY);
        }
    }

    private static final int SLOT = 0xFF171B22;
    private static final int SLOT_LINE = 0xFF262B35;

    private int gridY() {
        // The grid starts below the 16-pixel strip, the 4-pixel gap and the 12-pixel search row,
        // plus a 4-pixel margin.
        return y + TAB + 20;
    }

    /** The stack under the pointer in the grid (following the scroll), or null. */
    @Nullable
    ItemStack at(double mx, double my) {
        int gy = gridY();
        // The bounds take in the gap pixel after each slot, so a click on a gap counts as the cell
        // to its left.
        if (mx < x || my < gy || mx >= x + cols * CELL || my >= gy + rows * CELL) {
            return null;
        }
        // With the pointer 40 pixels down, scroll 3 and 9 columns, the row is 40 / 17 + 3 = 5,
        // which gives index 45 plus the column.
        int index = (((int) (my - gy) / CELL) + scroll) * cols + ((int) (mx - x) / CELL);
        return index < shown.size() ? shown.get(index) : null;
    }

    /** Scroll the grid (blocks) or the category strip, by one row or tab.
     * Clamped against the current results at draw. True when the pointer was over either. */
    boolean scroll(double mx, double my, double delta) {
        if (mx >= x && mx < x + cols * CELL && my >= gridY() && my < gridY() + rows * CELL) {
            // signum turns any wheel delta into one row, and a positive delta scrolls up. draw
            // clamps the result.
            scroll -= (int) Math.signum(delta);
            return true;
        }
        // This strip check also covers the arrow areas at both ends.
        if (mx >= x && mx < x + cols * CELL && my >= y && my < y + TAB) {
            tabScroll -= (int) Math.signum(delta);
            return true;
        }
        return false;
    }

    /**
     * Draws four 1-pixel edges inside the w by h box and leaves the middle untouched.
     */
    static void frame(GuiGraphics graphics, int x, int y, int w, int h, int colour) {
        graphics.m_280509_(x, y, x + w, y + 1, colour);
        graphics.m_280509_(x, y + h - 1, x + w, y + h, colour);
        graphics.m_280509_(x, y, x + 1, y + h, colour);
        graphics.m_280509_(x + w - 1, y, x + w, y + h, colour);
    }

    /** The search box's hint text. */
    static Component hint() {
        // The hint is styled with the RGB colour 0x9AA3B5.
        return Component.m_237113_(Tr.t("search_blocks_hint"))
                .m_130938_(style -> style.m_178520_(0x9AA3B5));
    }

    /** Receives the clickable areas laid out while drawing. */
    interface HitSink {
        /**
         * Records an area and the action to run when it is clicked.
         */
        void add(int x, int y, int w, int h, Runnable action);

        /**
         * Unlike add, it also receives the graphics and a label for the arrow buttons.
         */
        void chip(GuiGraphics graphics, int x, int y, int w, int h, String label, Runnable action);
    }
}
