/*
 * Keeps a working copy of one region's banned entries, each mapped to a set of rules, loaded from
 * the client's cached region detail and sent back to the server one flag at a time after every
 * edit. Each draw pass rebuilds the clickable areas through chip and the tab strip, and onClick
 * tests those before the list and browser grids. Derived caches hang off the banned map and are
 * dropped by entriesChanged whenever it changes. A drag starts in onClick and ends in onRelease:
 * dropping a browser item on the list bans it with the current brush, and dropping a list entry on
 * the browser frees it. A tag or mod entry can be opened to show its members, read-only, in place
 * of the flat list.
 */
package com.tortavik.bsp_region_guard.client;

import com.tortavik.bsp_region_guard.network.RegionActionPacket;
import com.tortavik.bsp_region_guard.network.RegionDetailPacket;
import com.tortavik.bsp_region_guard.network.RegionNetwork;
import com.tortavik.bsp_region_guard.protection.BannedBlocks;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.CreativeModeTabRegistry;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Edits a region's banned entries: drag items from the creative browser into
 * the list under the selected rule, and open tag or mod entries to inspect
 * their members.
 */
public class BannedBlocksScreen extends HoloScreen {

    /**
     * Fixed panel size; left() and top() centre it, so every coordinate below is an offset from
     * those two.
     */
    private static final int W = 420, H = 236;
    private static final int BG = 0xF010151C, INSET = 0xFF0C0E12, LINE = 0xFF2A2F3A, TQ = 0xFF19D3B0, VIO = 0xFFB58CFF,
            GOLD = 0xFFFFD23A, BAD = 0xFFFF6B5C, TEXT = 0xFFE6EAF2, MUTED = 0xFF9AA3B5, HINT = 0xFF6F7788,
            SLOT = 0xFF171B22, SLOT_LINE = 0xFF262B35;

    /**
     * A 16-pixel slot plus one pixel; slot() draws its frame one pixel outside, so frames of
     * neighbouring cells overlap. Column c of the list sits at LIST_X + c * 17.
     */
    private static final int CELL = 17;
    /**
     * Nine by eight gives 72 visible list cells; LIST_COLS also caps how many loose entries rows()
     * puts on one line.
     */
    private static final int LIST_X = 12, LIST_Y = 42, LIST_COLS = 9, LIST_ROWS = 8;
    /**
     * Thirteen by eight gives 104 browser cells per page, and browseScroll moves by whole rows of
     * 13.
     */
    private static final int BROWSE_X = 188, BROWSE_Y = 55, BROWSE_COLS = 13, BROWSE_ROWS = 8;
    /**
     * At most TABS_SHOWN tabs fit, but when the arrows appear one slot goes to them and only ten
     * tabs are drawn.
     */
    private static final int TAB_X = 184, TAB_Y = 21, TAB_SIZE = 18, TABS_SHOWN = 11;

    /** Rules an entry can carry; {@code flag} is the region flag each is saved under. */
    enum Rule {
        /**
         * Order matters: a right click moves an entry to the rule whose ordinal is one higher,
         * wrapping from CARRY back to PLACE.
         */
        PLACE("deny-place", GOLD),
        USE("deny-use", TQ),
        BREAK("deny-break", VIO),
        CARRY("deny-carry", BAD);

        /**
         * The same flag name is read in load() and written in save(), so it must match the
         * region's flag key.
         */
        final String flag;
        final int colour;

        Rule(String flag, int colour) {
            this.flag = flag;
            this.colour = colour;
        }

        /**
         * Used to build translation keys such as "rule.place".
         */
        String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** One clickable area. Rebuilt every frame. */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        /**
         * Bounds are half-open: the left and top edges count, the right and bottom edges do not.
         */
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Restored when the screen closes, through m_7379_.
     */
    private final Screen parent;
    private final String regionId;

    /** Working copy: entry -> the rules on it. An entry with no rules is gone. */
    private final Map<String, EnumSet<Rule>> banned = new LinkedHashMap<>();
    private final Map<String, ItemStack> icons = new HashMap<>();
    /**
     * Cleared at the start of every draw and refilled by chip and the tab strip, so only areas
     * drawn in the last frame can take a click.
     */
    private final List<Hit> hits = new ArrayList<>();

    private List<CreativeModeTab> tabs = List.of();
    private List<ItemStack> shown = List.of();
    /**
     * Index into tabs; it is clamped in loadTabs so it never points past the list.
     */
    private int tab;
    private int tabScroll;
    private int listScroll;
    private int browseScroll;
    /**
     * The rule added by drops, shift-style clicks, tag additions and the whole-mod button.
     */
    private Rule brush = Rule.PLACE;

    @Nullable
    private String hoverEntry;
    /** Item last hovered in the browser. Target of the whole-mod button. */
    private ItemStack lastBrowsed = ItemStack.f_41583_;

    /** Stack being dragged, or null. */
    @Nullable private ItemStack dragStack;
    /** Non-null when the drag started from the banned list. */
    @Nullable private String dragEntry;

    /** Entry whose members fill the list panel instead of the flat list. */
    @Nullable private String opened;
    private int openScroll;
    /** Member under the cursor while {@link #opened} is set. */
    @Nullable private ItemStack hoverMember;

    /**
     * Cached per entry and not cleared by entriesChanged, so a group's member list is computed
     * once per screen.
     */
    private final Map<String, List<ItemStack>> members = new HashMap<>();
    /**
     * Item to the group entry covering it, or an empty string when none does.
     */
    private final Map<Item, String> covered = new HashMap<>();
    /**
     * Null means it must be rebuilt from the banned keys on the next coveredBy call.
     */
    @Nullable private Map<String, String> groupEntries;
    /** The flat list grouped into rows, rebuilt only when {@link #entriesChanged} runs. */
    @Nullable private List<Row> rowsCache;
    /** Opened entry's filtered members, cached so scrolling does not refilter. */
    private List<ItemStack> openShown = List.of();
    /**
     * Holds "opened|query" for the cached result; as that key always contains a bar, the empty
     * value forces a recompute.
     */
    private String openShownFor = "";

    /** A flat-list line: a whole group filling the row, or up to nine items. */
    private record Row(@Nullable String group, List<String> items) {
        @Nullable public String group() {
            return group;
        }
    }

    private EditBox tagBox;
    private EditBox search;
    private String status = "";

    public BannedBlocksScreen(Screen parent, String regionId) {
        // load() runs here so the working copy exists before the first frame.
        super(Component.m_237113_(Tr.t("banned_blocks")), W, H);
        this.parent = parent;
        this.regionId = regionId;
        load();
    }

    /**
     * Splits each rule's comma list into trimmed, lower-cased entries, merging rules per entry.
     * For example deny-place "Minecraft:TNT, #logs" and deny-carry "minecraft:tnt" give
     * minecraft:tnt with PLACE and CARRY, and #logs with PLACE. Empty pieces are skipped; if the
     * cached detail is missing or belongs to another region, the copy stays empty.
     */
    private void load() {
        banned.clear();
        // Caches built from the old contents must go before the map is refilled.
        entriesChanged();
        RegionDetailPacket d = RegionClient.detail();
        if (d == null || !d.id().equals(regionId)) return;
        for (Rule r : Rule.values()) {
            String v = d.flags().get(r.flag);
            if (v == null || v.isBlank()) continue;
            for (String e : v.split(",")) {
                String entry = e.trim().toLowerCase(Locale.ROOT);
                if (!entry.isEmpty()) banned.computeIfAbsent(entry, k -> EnumSet.noneOf(Rule.class)).add(r);
            }
        }
    }

    /** Send only the rule flags whose lists changed. */
    private void save(Map<String, EnumSet<Rule>> before) {
        // Compares the comma list for each rule before and after; only a changed rule is sent. A
        // rule that lost its last entry is sent as an empty string.
        for (Rule r : Rule.values()) {
            String now = list(banned, r);
            String was = list(before, r);
            if (!now.equals(was)) RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("flag", regionId, r.flag, now));
        }
    }

    /**
     * Joins, in the map's insertion order, the keys whose set contains r; gives an empty string
     * when none do.
     */
    private static String list(Map<String, EnumSet<Rule>> entries, Rule r) {
        return entries.entrySet().stream().filter(e -> e.getValue().contains(r)).map(Map.Entry::getKey)
            .collect(Collectors.joining(","));
    }

    /**
     * The snapshot copies every EnumSet, because changes mutate the sets in place; sharing them
     * would make before equal to after and nothing would be sent. Entries left with no rules are
     * pruned before saving, so they drop out of every flag list.
     */
    private void edit(Runnable change) {
        Map<String, EnumSet<Rule>> before = new LinkedHashMap<>();
        banned.forEach((k, v) -> before.put(k, EnumSet.copyOf(v)));
        change.run();
        banned.values().removeIf(EnumSet::isEmpty);
        entriesChanged();
        save(before);
    }

    /** Drop every derived cache and close a group whose entry no longer exists. */
    private void entriesChanged() {
        covered.clear();
        groupEntries = null;
        rowsCache = null;
        // An open group that was freed would otherwise keep showing members of an entry that no
        // longer exists.
        if (opened != null && !banned.containsKey(opened)) closeOpened();
    }

    private static boolean isGroup(String entry) {
        return BannedBlocks.isGroupEntry(entry);
    }

    private List<ItemStack> members(String entry) {
        // BannedBlocks.itemsMatching is given a one-entry map of the entry to itself, the same
        // shape coveredBy passes for all groups.
        return members.computeIfAbsent(entry, e -> BannedBlocks.itemsMatching(Map.of(e, e)));
    }

    /** Members the open group currently shows, filtered by the search box. */
    private List<ItemStack> openedItems() {
        // The filtered list is rebuilt only when the opened entry or the query changes, and that
        // rebuild puts openScroll back at the top.
        String q = search == null ? "" : search.m_94155_().trim();
        String key = opened + "|" + q;
        if (!key.equals(openShownFor)) {
            List<ItemStack> all = members(opened);
            if (q.isEmpty()) {
                openShown = all;
            } else {
                List<ItemStack> out = new ArrayList<>();
                for (ItemStack s : all) {
                    // Items with no registry id are left out of search results.
                    ResourceLocation id = ForgeRegistries.ITEMS.getKey(s.m_41720_());
                    if (id != null && BannedBlocks.searchMatches(q, id, s.m_41786_().getString())) out.add(s);
                }
                openShown = out;
            }
            openShownFor = key;
            openScroll = 0;
        }
        return openShown;
    }

    private String groupName(String entry) {
        // A tag shows its raw "#namespace:path" id; a mod entry shows its translated label.
        return entry.startsWith("#") ? entry : label(entry);
    }

    /** "1 item" / "N items". */
    private static String countText(int n) {
        // "%,d" under Locale.ROOT groups thousands with commas, so 1234 reads "1,234".
        return n == 1 ? Tr.t("group_count_one")
            : Tr.t("group_count", String.format(Locale.ROOT, "%,d", n));
    }

    /** The tag or mod entry covering this item, or null. */
    @Nullable
    private String coveredBy(ItemStack stack) {
        // Maps each group entry to itself, the form BannedBlocks.match takes.
        if (groupEntries == null) {
            groupEntries = new LinkedHashMap<>();
            banned.keySet().stream().filter(BannedBlocksScreen::isGroup)
                .forEach(e -> groupEntries.put(e, e));
        }
        // With no group entries nothing can be covered, so covered is never filled.
        if (groupEntries.isEmpty()) return null;
        // Browser cells repaint every frame, so the lookup is cached per item
        // until the entries change.
        String hit = covered.computeIfAbsent(stack.m_41720_(), item -> {
            String m = BannedBlocks.match(groupEntries, stack);
            return m == null ? "" : m;
        });
        return hit.isEmpty() ? null : hit;
    }

    /**
     * Groups each fill their own row and come first; loose entries follow,
     * up to nine per row.
     */
    private List<Row> rows() {
        // Built once and reused until entriesChanged clears it.
        if (rowsCache != null) return rowsCache;
        List<Row> out = new ArrayList<>();
        for (String e : banned.keySet()) if (isGroup(e)) out.add(new Row(e, List.of()));
        List<String> line = null;
        for (String e : banned.keySet()) {
            if (isGroup(e)) continue;
            // A new line starts when the last one holds nine. Two groups and 20 loose entries give
            // five rows: two group rows, then 9, 9 and 2.
            if (line == null || line.size() == LIST_COLS) {
                line = new ArrayList<>();
                out.add(new Row(null, line));
            }
            line.add(e);
        }
        rowsCache = out;
        return out;
    }

    /**
     * Clearing openShownFor forces openedItems to refilter when the next entry is opened.
     */
    private void closeOpened() {
        opened = null;
        hoverMember = null;
        openScroll = 0;
        openShownFor = "";
    }

    private void addTag(String raw) {
        // " #Minecraft:Logs " becomes "minecraft:logs" and is stored as the entry
        // "#minecraft:logs".
        String t = raw.trim().toLowerCase(Locale.ROOT);
        if (t.isEmpty()) return;
        if (t.startsWith("#")) t = t.substring(1);
        ResourceLocation id = ResourceLocation.m_135820_(t);
        // An id that fails to parse leaves the typed text in the box and shows an error status.
        if (id == null) {
            status = Tr.t("tag_bad_id", "#" + t);
            return;
        }
        String entry = "#" + id;
        // The tag counts as loaded if either the item or the block registry has it; otherwise
        // nothing is banned.
        boolean loaded = BuiltInRegistries.f_257033_.m_203431_(ItemTags.create(id)).isPresent()
            || BuiltInRegistries.f_256975_.m_203431_(BlockTags.create(id)).isPresent();
        if (!loaded) {
            status = Tr.t("tag_not_loaded", entry);
            return;
        }
        ban(entry, brush);
        // The box is cleared only after a successful ban.
        tagBox.m_94144_("");
    }

    /** Add a rule to an entry, creating the entry if needed. */
    private void ban(String entry, Rule rule) {
        // Banning a different entry closes the open view so the list shows the change.
        if (opened != null && !entry.equals(opened)) closeOpened();
        edit(() -> banned.computeIfAbsent(entry, k -> EnumSet.noneOf(Rule.class)).add(rule));
        status = Tr.t("banned_now", label(entry), Tr.t("rule." + rule.key()));
    }

    private void free(String entry) {
        edit(() -> banned.remove(entry));
        status = Tr.t("freed_now", label(entry));
        // The detail card also checks containsKey, but clearing here drops the outline from a slot
        // that is gone.
        if (entry.equals(hoverEntry)) hoverEntry = null;
    }

    /** Registry id of a stack's item, or null if it is unregistered. */
    @Nullable
    private static String idOf(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id == null ? null : id.toString();
    }

    private ItemStack icon(String entry) {
        // Cached per entry, so a mod entry's scan of the whole item registry happens once.
        return icons.computeIfAbsent(entry, e -> {
            if (e.startsWith("@") || e.endsWith(":*")) {
                // Both mod forms reduce to a namespace: "@foo" and "foo:*" each give "foo". The
                // first registered item in it other than Items.f_41852_ is used, or Items.f_42127_
                // if none is found.
                String mod = e.startsWith("@") ? e.substring(1) : e.substring(0, e.length() - 2);
                for (Item item : ForgeRegistries.ITEMS) {
                    ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
                    if (id != null && id.m_135827_().equals(mod) && item != Items.f_41852_) return new ItemStack(item);
                }
                return new ItemStack(Items.f_42127_);
            }
            if (e.startsWith("#")) {
                ResourceLocation tag = ResourceLocation.m_135820_(e.substring(1));
                if (tag != null) {
                    Optional<HolderSet.Named<Item>> set = BuiltInRegistries.f_257033_.m_203431_(ItemTags.create(tag));
                    // A tag shows its first item member if it has any, else Items.f_42656_.
                    if (set.isPresent() && set.get().m_203632_() > 0) return new ItemStack(set.get().m_203662_(0).m_203334_());
                }
                return new ItemStack(Items.f_42656_);
            }
            ResourceLocation id = ResourceLocation.m_135820_(e);
            Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
            // A plain id that does not parse or has no item falls back to Items.f_42127_.
            return item == null || item == Items.f_41852_ ? new ItemStack(Items.f_42127_) : new ItemStack(item);
        });
    }

    private String label(String entry) {
        if (entry.startsWith("@")) return Tr.t("whole_mod", entry.substring(1));
        if (entry.endsWith(":*")) return Tr.t("whole_mod", entry.substring(0, entry.length() - 2));
        if (entry.startsWith("#")) return Tr.t("tag_entry", entry);
        ItemStack s = icon(entry);
        // When the icon is the fallback stack, the raw entry id is shown instead of a display
        // name.
        return s.m_150930_(Items.f_42127_) ? entry : s.m_41786_().getString();
    }

    /** Loudest rule an entry carries, for colouring its slot. */
    private static Rule strongest(Set<Rule> rules) {
        // Priority is CARRY, then PLACE, then USE; BREAK is chosen whenever none of those three is
        // present.
        return rules.contains(Rule.CARRY) ? Rule.CARRY : rules.contains(Rule.PLACE) ? Rule.PLACE
            : rules.contains(Rule.USE) ? Rule.USE : Rule.BREAK;
    }

    private void loadTabs() {
        Minecraft mc = Minecraft.m_91087_();
        // The tab contents are rebuilt only when a player and a level exist; otherwise the tabs
        // keep whatever contents they had.
        if (mc.f_91074_ != null && mc.f_91073_ != null) {
            // Build the tab contents for the current feature flags and permissions.
            CreativeModeTabs.m_269226_(mc.f_91074_.f_108617_.m_247016_(),
                mc.f_91066_.m_257871_().m_231551_() && mc.f_91074_.m_36337_(), mc.f_91073_.m_9598_());
        }
        // Only category tabs whose contents are non-empty, and that pass t.m_257497_(), become
        // browser tabs.
        tabs = CreativeModeTabRegistry.getSortedCreativeModeTabs().stream()
            .filter(t -> t.m_257962_() == CreativeModeTab.Type.CATEGORY && t.m_257497_() && !t.m_260957_().isEmpty())
            .toList();
        // With five tabs a saved index of 7 becomes 4; with no tabs it becomes 0.
        tab = Math.min(tab, Math.max(0, tabs.size() - 1));
        refreshShown();
    }

    /** Fill the browser from the active tab, or from the search box. */
    private void refreshShown() {
        String q = search == null ? "" : search.m_94155_();
        // A non-blank query searches every registered item, not just the active tab, and replaces
        // the tab view.
        if (!q.isBlank()) {
            List<ItemStack> out = new ArrayList<>();
            for (Item item : ForgeRegistries.ITEMS) {
                ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
                if (item == Items.f_41852_ || id == null) continue;
                ItemStack s = new ItemStack(item);
                if (BannedBlocks.searchMatches(q, id, s.m_41786_().getString())) out.add(s);
            }
            shown = out;
        } else {
            // The tab's contents are copied into a new list.
            shown = tabs.isEmpty() ? List.of() : new ArrayList<>(tabs.get(tab).m_260957_());
        }
        // Any change of source starts the browser at its top row.
        browseScroll = 0;
    }

    @Override
    protected void layout() {
        int x = left(), y = top();
        // Both fields are rebuilt on each layout; the search responder refills the browser on
        // every keystroke.
        search = new EditBox(f_96547_, x + 300, y + 41, 108, 10, Component.m_237113_(Tr.t("search_blocks")));
        search.m_94182_(false);
        search.m_94202_(TEXT);
        search.m_257771_(Component.m_237113_(Tr.t("search_blocks_hint")).m_130938_(s -> s.m_178520_(0x9AA3B5)));
        search.m_94151_(v -> refreshShown());
        m_142416_(search);

        tagBox = new EditBox(f_96547_, x + 186, y + 213, 66, 8, Component.m_237113_(Tr.t("tag_field")));
        tagBox.m_94182_(false);
        tagBox.m_94202_(TEXT);
        // Limits typed tag ids to 128 characters.
        tagBox.m_94199_(128);
        tagBox.m_257771_(Component.m_237113_(Tr.t("tag_field_hint")).m_130938_(s -> s.m_178520_(0x9AA3B5)));
        m_142416_(tagBox);
        loadTabs();
    }

    private int left() { return (f_96543_ - W) / 2; }

    private int top() { return (f_96544_ - H) / 2; }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        // Closing hands control back to the screen this one was opened from.
        Minecraft.m_91087_().m_91152_(parent);
    }

    // ----- drawing -----

    @Override
    protected void draw(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Clearing first means a click can never hit an area that was not drawn this frame.
        hits.clear();
        m_280273_(g);

        int x = left(), y = top();
        g.m_280509_(x, y, x + W, y + H, BG);
        frame(g, x, y, W, H, TQ);

        text(g, Tr.t("banned_title", regionId), x + 8, y + 8, TQ, 1.0F);
        chip(g, x + W - 70, y + 6, 62, 12, Tr.t("done"), false, TEXT, 0.75F, this::m_7379_);

        // The brush: the rule applied to the next drop.
        text(g, Tr.t("drop_with_rule"), x + 8, y + 25, MUTED, 0.6F);
        for (int i = 0; i < Rule.values().length; i++) {
            Rule r = Rule.values()[i];
            // Brush chips are 27 pixels wide at a 29-pixel pitch; clicking one only changes brush.
            chip(g, x + 62 + i * 29, y + 22, 27, 11, Tr.t("rule." + r.key()), brush == r, r.colour, 0.55F,
                () -> brush = r);
        }

        drawList(g, x, y, mouseX, mouseY);
        drawCard(g, x, y);
        drawBrowser(g, x, y, mouseX, mouseY);

        // Lit while an item has been hovered in the browser; bans "@" plus the part of its id
        // before the first colon, so "minecraft:stone" gives "@minecraft".
        chip(g, x + 184, y + 200, 70, 11, Tr.t("ban_whole_mod"), !lastBrowsed.m_41619_(), VIO, 0.55F, () -> {
            String id = idOf(lastBrowsed);
            if (id != null) ban("@" + id.substring(0, id.indexOf(':')), brush);
        });
        int hy = y + 199;
        // Each hint wraps to as many lines as it needs.
        for (String hint : new String[]{Tr.t("banned_hint_1"), Tr.t("banned_hint_2")}) {
            for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(hint), 308)) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(x + 258, hy, 0);
                g.m_280168_().m_85841_(0.5F, 0.5F, 1.0F);
                g.m_280649_(f_96547_, line, 0, 0, HINT, false);
                g.m_280168_().m_85849_();
                hy += 5;
            }
        }

        inset(g, x + 184, y + 212, 70, 10);
        // A status, once set, stays on screen until a later action replaces it.
        String line = status.isEmpty() ? Tr.t("changes_save_at_once_esc_closes") : status;
        text(g, f_96547_.m_92834_(line, 380), x + 184, y + 224, MUTED, 0.6F);

        // Called after the panel is painted, so whatever it draws lands on top.
        super.draw(g, mouseX, mouseY, partial);

        // The dragged stack is raised in z and offset by 8 so it sits centred on the cursor above
        // everything else.
        if (dragStack != null) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 300);
            g.m_280480_(dragStack, mouseX - 8, mouseY - 8);
            g.m_280168_().m_85849_();
        } else {
            // Tooltip for whatever stack is under the cursor.
            ItemStack under = stackAt(mouseX, mouseY);
            // No tooltip shows while dragging, since the branch above covers that case.
            if (under != null && !under.m_41619_()) g.m_280153_(f_96547_, under, mouseX, mouseY);
        }
    }

    private void drawList(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        inset(g, x + 8, y + 38, 168, 156);

        if (opened != null) {
            drawOpened(g, x, y, mouseX, mouseY);
            return;
        }

        hoverMember = null;
        // One row per group, and the rest fill whole rows below: groups and
        // loose entries never share a line.
        List<Row> rows = rows();
        // Eleven rows let listScroll run from 0 to 3; eight or fewer pin it at 0.
        int total = Math.max(LIST_ROWS, rows.size());
        listScroll = Math.max(0, Math.min(listScroll, total - LIST_ROWS));
        for (int r = 0; r < LIST_ROWS; r++) {
            int sy = y + LIST_Y + r * CELL;
            Row row = listScroll + r < rows.size() ? rows.get(listScroll + r) : null;
            if (row != null && row.group() != null) {
                drawGroupRow(g, x + LIST_X, sy, row.group(), mouseX, mouseY);
                continue;
            }
            for (int c = 0; c < LIST_COLS; c++) {
                int sx = x + LIST_X + c * CELL;
                String entry = row != null && c < row.items().size() ? row.items().get(c) : null;
                // Empty cells keep the plain slot border; filled ones are framed in their
                // strongest rule's colour.
                slot(g, sx, sy, entry == null ? SLOT_LINE : strongest(banned.get(entry)).colour, entry != null && entry.equals(hoverEntry));
                if (entry == null) continue;
                g.m_280480_(icon(entry), sx, sy);
                ruleMark(g, sx, sy, strongest(banned.get(entry)));
                // hoverEntry is set here but not cleared when the cursor leaves, so the card keeps
                // the last entry hovered.
                if (mouseX >= sx && mouseX < sx + 16 && mouseY >= sy && mouseY < sy + 16) hoverEntry = entry;
            }
        }
        scrollBar(g, x, y, total, listScroll);

        if (banned.isEmpty()) text(g, Tr.t("nothing_banned_yet"), x + 14, y + 44, HINT, 0.6F);
    }

    /** One group spans the whole row: its stack, name and count, plus an open button. */
    private void drawGroupRow(GuiGraphics g, int gx, int sy, String entry, int mouseX, int mouseY) {
        // Nine cells less one pixel gives 152 pixels for a group row.
        int w = LIST_COLS * CELL - 1;
        Rule s = strongest(banned.get(entry));
        // Keeps the rule colour's RGB and swaps in a low alpha byte for a faint tint.
        g.m_280509_(gx - 1, sy - 1, gx + w, sy + 17, s.colour & 0x00FFFFFF | 0x1A000000);
        frame(g, gx - 1, sy - 1, w + 1, 18, entry.equals(hoverEntry) ? 0xFFFFFFFF : s.colour);
        g.m_280480_(icon(entry), gx, sy);
        ruleMark(g, gx, sy, s);
        text(g, f_96547_.m_92834_(groupName(entry), 160), gx + 20, sy + 2, s.colour, 0.6F);
        text(g, countText(members(entry).size()), gx + 20, sy + 10, MUTED, 0.5F);
        // Opening also names the entry as hovered so the card shows its rule switches.
        chip(g, gx + w - 31, sy + 2, 29, 12, Tr.t("tag_open"), true, TQ, 0.55F, () -> {
            opened = entry;
            openScroll = 0;
            hoverEntry = entry;
        });
        // Naming the group carries it into the detail card's rule switches.
        if (mouseX >= gx && mouseX < gx + w && mouseY >= sy && mouseY < sy + CELL - 1) hoverEntry = entry;
    }

    /** Header with a way back, then every matching member as a slot. */
    private void drawOpened(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        List<ItemStack> items = openedItems();
        int all = members(opened).size();
        Rule s = strongest(banned.get(opened));
        chip(g, x + LIST_X - 1, y + LIST_Y, 30, 12, Tr.t("tag_back"), true, TQ, 0.55F, this::closeOpened);
        text(g, f_96547_.m_92834_(groupName(opened), 200), x + LIST_X + 34, y + LIST_Y + 1, s.colour, 0.6F);
        // When the search narrows the members, the count shows how many were found out of the
        // total.
        String count = items.size() == all ? countText(all)
            : Tr.t("group_count_found", String.format(Locale.ROOT, "%,d", items.size()),
                String.format(Locale.ROOT, "%,d", all));
        text(g, count, x + LIST_X + 34, y + LIST_Y + 8, MUTED, 0.5F);

        // The header takes the first row, leaving seven for members. A hundred members need 12
        // rows, so openScroll runs from 0 to 5; 30 members fit in four rows and scrolling stays at
        // 0.
        int visible = LIST_ROWS - 1;
        int rows = Math.max(visible, (items.size() + LIST_COLS - 1) / LIST_COLS);
        openScroll = Math.max(0, Math.min(openScroll, rows - visible));
        hoverMember = null;
        // Members are read-only here, so they get dashed frames.
        for (int r = 0; r < visible; r++) {
            int sy = y + LIST_Y + (r + 1) * CELL;
            for (int c = 0; c < LIST_COLS; c++) {
                int index = (openScroll + r) * LIST_COLS + c;
                // Once one index is past the end every later one is too, so the rest of the grid
                // stays blank.
                if (index >= items.size()) break;
                int sx = x + LIST_X + c * CELL;
                ItemStack item = items.get(index);
                boolean over = mouseX >= sx && mouseX < sx + 16 && mouseY >= sy && mouseY < sy + 16;
                dashedSlot(g, sx, sy, over ? 0xFFFFFFFF : s.colour);
                g.m_280480_(item, sx, sy);
                if (over) hoverMember = item;
            }
        }
        if (items.isEmpty()) {
            // "No match" means the search filtered everything; otherwise the entry itself has no
            // members.
            String none = all > 0 ? Tr.t("tag_no_match")
                : opened.startsWith("#") ? Tr.t("tag_no_items") : Tr.t("mod_no_items");
            text(g, none, x + LIST_X + 2, y + LIST_Y + CELL + 4, HINT, 0.6F);
        }
        // Adding the header row makes scrollBar's span, rows + 1 minus eight, equal the open
        // grid's scroll range of rows minus seven.
        scrollBar(g, x, y, rows + 1, openScroll);
    }

    /** First letter of the rule, small and opaque, in the slot's corner. */
    private void ruleMark(GuiGraphics g, int sx, int sy, Rule s) {
        g.m_280168_().m_85836_();
        // The mark is raised above the item icon so it is not hidden by it.
        g.m_280168_().m_252880_(0, 0, 200);
        g.m_280509_(sx + 11, sy + 11, sx + 17, sy + 17, 0xFF000000);
        text(g, s.name().substring(0, 1), sx + 12, sy + 12, s.colour, 0.5F);
        g.m_280168_().m_85849_();
    }

    /** Thin track with a thumb sized to the visible share of the rows. */
    private void scrollBar(GuiGraphics g, int x, int y, int rows, int scroll) {
        g.m_280509_(x + 169, y + LIST_Y, x + 173, y + LIST_Y + LIST_ROWS * CELL, SLOT);
        // Thumb length is 1088 divided by the row count, at least 12; 16 rows give 68 pixels of a
        // 136-pixel track, and scroll 8 puts it 68 pixels down. Eight rows or fewer fill the
        // track.
        int bar = Math.max(12, LIST_ROWS * LIST_ROWS * CELL / Math.max(LIST_ROWS, rows));
        int by = y + LIST_Y + (rows <= LIST_ROWS ? 0
            : (LIST_ROWS * CELL - bar) * scroll / (rows - LIST_ROWS));
        g.m_280509_(x + 169, by, x + 173, by + bar, 0xFF4A5060);
    }

    private void drawCard(GuiGraphics g, int x, int y) {
        g.m_280509_(x + 8, y + 198, x + 176, y + 230, 0xFF0A0D12);
        frame(g, x + 8, y + 198, 168, 32, LINE);

        // A hovered member of the open entry takes the card over from the entry's own switches.
        if (opened != null && hoverMember != null) {
            g.m_280480_(hoverMember, x + 10, y + 200);
            text(g, f_96547_.m_92834_(Tr.t("in_entry", hoverMember.m_41786_().getString(), groupName(opened)), 240),
                x + 28, y + 201, TEXT, 0.6F);
            String id = idOf(hoverMember);
            text(g, id == null ? "" : id, x + 28, y + 208, HINT, 0.5F);
            // Wrapped and clipped to the card.
            int ly = y + 216;
            for (FormattedCharSequence line : f_96547_.m_92923_(
                Component.m_237113_(opened.startsWith("#") ? Tr.t("member_of_tag") : Tr.t("member_of_mod")), 320)) {
                // Lines start at 216 and step by 6, so at most two lines are drawn before the
                // card's bottom edge.
                if (ly > y + 222) break;
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(x + 12, ly, 0);
                g.m_280168_().m_85841_(0.5F, 0.5F, 1.0F);
                g.m_280649_(f_96547_, line, 0, 0, MUTED, false);
                g.m_280168_().m_85849_();
                ly += 6;
            }
            return;
        }

        // While an entry is open the card always shows it; otherwise the last hovered entry, if it
        // is still banned.
        String entry = opened != null ? opened
            : hoverEntry != null && banned.containsKey(hoverEntry) ? hoverEntry : null;
        if (entry == null) {
            text(g, Tr.t("hover_a_banned_block"), x + 12, y + 202, HINT, 0.6F);
            return;
        }

        g.m_280480_(icon(entry), x + 10, y + 200);
        text(g, f_96547_.m_92834_(label(entry), 190), x + 28, y + 201, TEXT, 0.6F);
        text(g, entry, x + 28, y + 208, HINT, 0.5F);

        // Per-rule switches; the coloured slot already shows the strongest.
        EnumSet<Rule> rules = banned.get(entry);
        for (int i = 0; i < Rule.values().length; i++) {
            Rule r = Rule.values()[i];
            // CARRY implies the rest, so every rule reads lit under it.
            boolean on = rules.contains(r) || (r != Rule.CARRY && rules.contains(Rule.CARRY));
            // Each switch goes through edit, so a toggle is saved at once.
            chip(g, x + 12 + i * 28, y + 218, 26, 9, Tr.t("rule." + r.key()), on, r.colour, 0.5F,
                () -> edit(() -> {
                    EnumSet<Rule> set = banned.get(entry);
                    // The entry can be freed between the frame that drew the switch and the click.
                    if (set == null) return;
                    // remove returns false when the rule was absent, which flips the toggle to
                    // add. An entry holding only USE and switched off becomes PLACE.
                    if (!set.remove(r)) set.add(r);
                    if (set.isEmpty()) set.add(Rule.PLACE); // an empty entry means nothing; free() is explicit
                }));
        }
        // Removing drops every rule at once and bypasses the PLACE fallback used by the switches.
        chip(g, x + 128, y + 218, 44, 9, Tr.t("remove_entry"), false, MUTED, 0.5F, () -> free(entry));
    }

    private void drawBrowser(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        // Tab icons
        int count = tabs.size();
        // Fifteen tabs give a tabScroll range of 0 to 5.
        tabScroll = Math.max(0, Math.min(tabScroll, count > TABS_SHOWN ? count - (TABS_SHOWN - 1) : 0));
        boolean arrows = count > TABS_SHOWN;
        int tx = x + TAB_X + (arrows ? 10 : 0);
        if (arrows) {
            chip(g, x + TAB_X, y + TAB_Y, 9, TAB_SIZE, "<", false, TEXT, 0.75F, () -> tabScroll--);
            // This works out to TAB_X + 209, just right of the tenth tab slot.
            chip(g, x + TAB_X + 10 + (TABS_SHOWN - 1) * 19 + TAB_SIZE + 1 - 10, y + TAB_Y, 9, TAB_SIZE, ">", false, TEXT, 0.75F, () -> tabScroll++);
        }
        // Without arrows there are at most eleven tabs, so every one is drawn.
        int shownTabs = arrows ? TABS_SHOWN - 1 : Math.min(count, TABS_SHOWN + 1);
        for (int i = 0; i < shownTabs && tabScroll + i < count; i++) {
            int ti = tabScroll + i;
            CreativeModeTab t = tabs.get(ti);
            int sx = tx + i * 19;
            // A tab reads as selected only while the search box is blank.
            boolean on = ti == tab && search.m_94155_().isBlank();
            g.m_280509_(sx, y + TAB_Y, sx + TAB_SIZE, y + TAB_Y + TAB_SIZE, on ? INSET : SLOT);
            frame(g, sx, y + TAB_Y, TAB_SIZE, TAB_SIZE, on ? TQ : SLOT_LINE);
            g.m_280480_(t.m_40787_(), sx + 1, y + TAB_Y + 1);
            // Clearing the search also fires its responder; refreshShown then fills the browser
            // from the chosen tab.
            hits.add(new Hit(sx, y + TAB_Y, TAB_SIZE, TAB_SIZE, () -> {
                tab = ti;
                search.m_94144_("");
                refreshShown();
            }));
            if (mouseX >= sx && mouseX < sx + TAB_SIZE && mouseY >= y + TAB_Y && mouseY < y + TAB_Y + TAB_SIZE)
                g.m_280557_(f_96547_, t.m_40786_(), mouseX, mouseY);
        }

        // The item grid
        inset(g, x + TAB_X, y + 38, 228, 156);
        g.m_280509_(x + 298, y + 40, x + 410, y + 52, 0xFF050608);
        String heading = !search.m_94155_().isBlank() ? Tr.t("search_results", shown.size())
            : tabs.isEmpty() ? "" : tabs.get(tab).m_40786_().getString();
        text(g, f_96547_.m_92834_(heading, 170), x + BROWSE_X, y + 43, TEXT, 0.6F);

        // Rows are rounded up, so 27 items need three rows; at least eight rows are assumed, so
        // short lists never scroll.
        int rows = Math.max(BROWSE_ROWS, (shown.size() + BROWSE_COLS - 1) / BROWSE_COLS);
        browseScroll = Math.max(0, Math.min(browseScroll, rows - BROWSE_ROWS));
        for (int i = 0; i < BROWSE_COLS * BROWSE_ROWS; i++) {
            int sx = x + BROWSE_X + (i % BROWSE_COLS) * CELL;
            int sy = y + BROWSE_Y + (i / BROWSE_COLS) * CELL;
            int index = i + browseScroll * BROWSE_COLS;
            ItemStack s = index < shown.size() ? shown.get(index) : ItemStack.f_41583_;
            String id = s.m_41619_() ? null : idOf(s);
            EnumSet<Rule> rules = id == null ? null : banned.get(id);
            // Items banned only through a tag or mod entry get a dashed frame.
            String by = rules == null && !s.m_41619_() ? coveredBy(s) : null;
            if (by != null) {
                dashedSlot(g, sx, sy, strongest(banned.get(by)).colour);
            } else {
                slot(g, sx, sy, rules == null ? SLOT_LINE : strongest(rules).colour, false);
            }
            if (s.m_41619_()) continue;
            g.m_280480_(s, sx, sy);
            if (by != null) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(0, 0, 200);
                // "#" marks cover by a tag, "*" cover by a mod entry.
                text(g, by.startsWith("#") ? "#" : "*", sx + 1, sy + 1, TEXT, 0.6F);
                g.m_280168_().m_85849_();
            }
            // Kept after the cursor leaves, so the whole-mod button still targets the last hovered
            // item.
            if (mouseX >= sx && mouseX < sx + 16 && mouseY >= sy && mouseY < sy + 16) lastBrowsed = s;
        }
    }

    // ----- input -----

    /** Banned entry under a point in the flat list, or null. */
    @Nullable
    private String entryAt(double mx, double my) {
        int x = left() + LIST_X, y = top() + LIST_Y;
        // Returns null outside the nine-by-eight grid, and whenever an entry is open.
        if (mx < x || my < y || mx >= x + LIST_COLS * CELL || my >= y + LIST_ROWS * CELL) return null;
        if (opened != null) return null;
        List<Row> rows = rows();
        // With listScroll at 2, a point 40 pixels below the grid top is row 2 + 2 = 4. A group row
        // answers for every column in it.
        int r = (int) (my - y) / CELL + listScroll;
        int c = (int) (mx - x) / CELL;
        if (r >= rows.size()) return null;
        Row row = rows.get(r);
        return row.group() != null ? row.group()
            : c < row.items().size() ? row.items().get(c) : null;
    }

    /** Member under a point while an entry is open, or null. */
    @Nullable
    private ItemStack memberAt(double mx, double my) {
        int x = left() + LIST_X, y = top() + LIST_Y + CELL;
        // The open grid starts one row down, below its header.
        if (opened == null || mx < x || my < y || mx >= x + LIST_COLS * CELL || my >= y + (LIST_ROWS - 1) * CELL) return null;
        // Row within the grid plus openScroll, times nine, plus the column: a point in the second
        // grid row, fourth column, with openScroll 1 gives (1 + 1) * 9 + 3 = 21.
        int index = (int) (my - y) / CELL + openScroll;
        index = index * LIST_COLS + (int) (mx - x) / CELL;
        List<ItemStack> items = openedItems();
        return index < items.size() ? items.get(index) : null;
    }

    @Nullable
    private ItemStack browsedAt(double mx, double my) {
        int x = left() + BROWSE_X, y = top() + BROWSE_Y;
        if (mx < x || my < y || mx >= x + BROWSE_COLS * CELL || my >= y + BROWSE_ROWS * CELL) return null;
        // With browseScroll 3, row 2 and column 5 give (2 + 3) * 13 + 5 = 70.
        int index = (int) (my - y) / CELL + browseScroll;
        index = index * BROWSE_COLS + (int) (mx - x) / CELL;
        return index >= shown.size() ? null : shown.get(index);
    }

    @Nullable
    private ItemStack stackAt(double mx, double my) {
        // The browser is checked first, then open members, then list entries.
        ItemStack b = browsedAt(mx, my);
        if (b != null) return b;
        ItemStack m = memberAt(mx, my);
        if (m != null) return m;
        String e = entryAt(mx, my);
        // A group owns a whole row, so it has no single stack to show.
        return e == null || isGroup(e) ? null : icon(e);
    }

    private boolean overList(double mx, double my) {
        // The same rectangle the list inset occupies.
        return mx >= left() + 8 && mx < left() + 176 && my >= top() + 38 && my < top() + 194;
    }

    private boolean overBrowser(double mx, double my) {
        // The same rectangle the browser inset occupies.
        return mx >= left() + 184 && mx < left() + 412 && my >= top() + 38 && my < top() + 194;
    }

    @Override
    protected boolean onClick(double mx, double my, int button) {
        // The parent gets the click first, then chips and tabs, and only then the grids.
        if (super.onClick(mx, my, button)) return true;
        for (Hit h : new ArrayList<>(hits)) {
            if (h.contains(mx, my)) {
                h.action().run();
                return true;
            }
        }

        ItemStack b = browsedAt(mx, my);
        if (b != null && button == 0) {
            String id = idOf(b);
            // When Screen.m_96638_() holds, a left click bans the item directly with the brush;
            // otherwise it starts a drag of a copy.
            if (id != null && Screen.m_96638_()) {
                ban(id, brush);
            } else {
                dragStack = b.m_41777_();
                dragEntry = null;
            }
            return true;
        }

        String e = entryAt(mx, my);
        if (e != null) {
            if (button == 1) {
                // Replaces the whole set with the single rule after the strongest one: PLACE and
                // BREAK together give PLACE as strongest, so the entry becomes USE alone.
                Rule next = Rule.values()[(strongest(banned.get(e)).ordinal() + 1) % Rule.values().length];
                edit(() -> banned.put(e, EnumSet.of(next)));
                status = Tr.t("banned_now", label(e), Tr.t("rule." + next.key()));
            } else if (button == 0) {
                hoverEntry = e;
                // A left drag from the list carries dragEntry, which marks it for freeing if
                // dropped on the browser.
                dragEntry = e;
                dragStack = icon(e).m_41777_();
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean onRelease(double mx, double my, int button) {
        if (dragStack != null && button == 0) {
            // A drop anywhere else just ends the drag with no edit.
            if (dragEntry == null && overList(mx, my)) {
                String id = idOf(dragStack);
                if (id != null) ban(id, brush);
            } else if (dragEntry != null && overBrowser(mx, my)) {
                free(dragEntry);
            }
            dragStack = null;
            dragEntry = null;
            return true;
        }
        return super.onRelease(mx, my, button);
    }

    @Override
    protected boolean onScroll(double mx, double my, double delta) {
        if (overList(mx, my)) {
            // The open grid moves three rows per notch, the flat list one; both are clamped on the
            // next draw.
            if (opened != null) openScroll -= (int) Math.signum(delta) * 3; else listScroll -= (int) Math.signum(delta);
            return true;
        }
        if (overBrowser(mx, my)) {
            browseScroll -= (int) Math.signum(delta);
            return true;
        }
        // The wheel over the tab strip scrolls the tabs.
        if (my >= top() + TAB_Y && my < top() + TAB_Y + TAB_SIZE && mx >= left() + TAB_X) {
            // Clamped to a valid range in drawBrowser on the next frame.
            tabScroll -= (int) Math.signum(delta);
            return true;
        }
        return super.onScroll(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Key 256 first closes an open entry; only a second press leaves the screen.
        if (keyCode == 256 && opened != null) {
            closeOpened();
            return true;
        }
        if (keyCode == 256) {
            m_7379_();
            return true;
        }
        // A focused field gets the keys first.
        if (search.m_93696_()) return search.m_7933_(keyCode, scanCode, modifiers) || search.m_94204_()
            || super.m_7933_(keyCode, scanCode, modifiers);
        if (tagBox.m_93696_()) {
            // Keys 257 and 335 submit the tag box rather than passing into it.
            if (keyCode == 257 || keyCode == 335) {
                addTag(tagBox.m_94155_());
                return true;
            }
            return tagBox.m_7933_(keyCode, scanCode, modifiers) || tagBox.m_94204_() || super.m_7933_(keyCode, scanCode, modifiers);
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    // ----- drawing helpers -----

    private void text(GuiGraphics g, String s, int x, int y, int colour, float scale) {
        // Drawing goes through RegionScreen.text, which takes the scale.
        RegionScreen.text(g, f_96547_, s, x, y, colour, scale);
    }

    private static void frame(GuiGraphics g, int x, int y, int w, int h, int colour) {
        // Four calls, one per edge, each one pixel thick, so the frame lies inside the given width
        // and height.
        g.m_280509_(x, y, x + w, y + 1, colour);
        g.m_280509_(x, y + h - 1, x + w, y + h, colour);
        g.m_280509_(x, y, x + 1, y + h, colour);
        g.m_280509_(x + w - 1, y, x + w, y + h, colour);
    }

    private static void inset(GuiGraphics g, int x, int y, int w, int h) {
        // A dark fill with a line-coloured frame on its edge.
        g.m_280509_(x, y, x + w, y + h, INSET);
        frame(g, x, y, w, h, LINE);
    }

    /** A slot with a dashed frame, for items covered indirectly or shown read-only. */
    private static void dashedSlot(GuiGraphics g, int x, int y, int colour) {
        g.m_280509_(x, y, x + 16, y + 16, SLOT);
        // Two-pixel dashes with one-pixel gaps along each side.
        for (int i = 0; i < 18; i += 3) {
            // i runs 0, 3 and on to 15, giving six dashes per side from x - 1; the last runs from
            // x + 14 to x + 16, and the cap keeps any dash inside the 18-pixel frame.
            int a = x - 1 + i;
            int b = Math.min(a + 2, x + 17);
            g.m_280509_(a, y - 1, b, y, colour);
            g.m_280509_(a, y + 16, b, y + 17, colour);
            int c = y - 1 + i;
            int d = Math.min(c + 2, y + 17);
            g.m_280509_(x - 1, c, x, d, colour);
            g.m_280509_(x + 16, c, x + 17, d, colour);
        }
    }

    private static void slot(GuiGraphics g, int x, int y, int border, boolean picked) {
        // The frame sits one pixel outside the 16-pixel body; picked overrides the border colour
        // with white.
        g.m_280509_(x, y, x + 16, y + 16, SLOT);
        frame(g, x - 1, y - 1, 18, 18, picked ? 0xFFFFFFFF : border);
    }

    private void chip(GuiGraphics g, int x, int y, int w, int h, String label, boolean on, int colour, float scale,
                      @Nullable Runnable action) {
        // A lit chip keeps its colour's RGB under a low alpha byte as its fill.
        g.m_280509_(x, y, x + w, y + h, on ? colour & 0x00FFFFFF | 0x22000000 : INSET);
        frame(g, x, y, w, h, on ? colour : LINE);
        // The label is centred from its scaled width. For h 11 at scale 0.55, (11 - 4.4) / 2 = 3.3
        // truncates to 3, plus 1, so text starts 4 pixels down.
        int tw = (int) (f_96547_.m_92895_(label) * scale);
        text(g, label, x + (w - tw) / 2, y + (int) ((h - 8.0F * scale) / 2.0F) + 1, on ? colour : MUTED, scale);
        // Only chips given an action register a hit area; onClick runs the first one in the list
        // that contains the point.
        if (action != null) hits.add(new Hit(x, y, w, h, action));
    }
}
