/*
 * Shows a world's regions in a left column, narrowed by type chips and a search box, and the
 * selected region's details in a right pane, one tab at a time. Each frame, draw clears the list
 * of clickable Hit rectangles and refills it while painting, and onClick runs the first Hit under
 * the pointer, so a control answers clicks only if the last frame drew it. New data comes in
 * through onList, onDetail, onWipe and onAnswer. Every edit leaves as a RegionActionPacket, and
 * the screen then redraws from whatever the client store holds next. One shared EditBox serves
 * every typed value, with inputMode deciding what submitInput sends, while six more boxes edit
 * corner coordinates on the INFO tab.
 */
package com.tortavik.bsp_region_guard.client;

import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.flag.Flag;
import com.tortavik.bsp_region_guard.flag.FlagRegistry;
import com.tortavik.bsp_region_guard.flag.StateFlag;
import com.tortavik.bsp_region_guard.network.ClaimWipePacket;
import com.tortavik.bsp_region_guard.network.PlotMapActionPacket;
import com.tortavik.bsp_region_guard.network.RegionActionPacket;
import com.tortavik.bsp_region_guard.network.RegionDetailPacket;
import com.tortavik.bsp_region_guard.network.RegionListPacket;
import com.tortavik.bsp_region_guard.network.RegionNetwork;
import com.tortavik.bsp_region_guard.region.Region;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The region database: a world's regions on the left, and the selected region's
 * flags, people, ranks, sale, mine, teleport, info and border on the right. Grows
 * with the screen, and can view another server's regions read-only.
 */
public class RegionScreen extends HoloScreen {

    // -- Window ------------------------------------------------------------

    static final int W = 420;
    /**
     * Minimum window height. Together with W it goes to the base constructor, and layout() never
     * lets winW and winH drop below these, even when the screen is smaller.
     */
    static final int H = 236;

    /**
     * Current window size: at least {@code W} by {@code H}, growing with the screen.
     * Every drawing method reads them for its extents, so a wider window fills with
     * content instead of leaving dead space around a fixed panel.
     */
    private int winW = W;
    private int winH = H;

    /**
     * Colours keep alpha in the top byte: chip() swaps that byte to tint a fill, while typeColour
     * returns values without it that callers OR with 0xff000000.
     */
    static final int BG = 0xf010151c;
    static final int INSET = 0xff0c0e12;
    static final int LINE = 0xff2a2f3a;
    static final int TQ = 0xff19d3b0;
    static final int VIO = 0xffb58cff;
    static final int GOLD = 0xffffd23a;
    static final int BAD = 0xffff6b5c;
    static final int TEXT = 0xffe6eaf2;
    static final int MUTED = 0xff9aa3b5;

    // -- Layout ------------------------------------------------------------

    private static final String[] TABS = {"MAP", "FLAGS", "ACCESS", "RANKS", "SALE", "MINE", "TELEPORT", "INFO", "BORDER", "BANNED"};
    /**
     * Indices into TABS that drawPane and the tab click handler compare tab against. The literal
     * 0, 1, 4, 5, 6 and 7 used elsewhere also name MAP, FLAGS, SALE, MINE, TELEPORT and INFO, so
     * reordering TABS means updating all of them.
     */
    private static final int BANNED_TAB = 9;
    private static final int BORDER_TAB = 8;
    /**
     * filter indexes this array. filtered() maps 1 to protected and global, 2 to claim, 3 to mine
     * and 4 to both sale types, and filter 2 also decides whether the wipe-all footer button
     * appears.
     */
    private static final String[] FILTERS = {"ALL", "PROT", "CLAIM", "MINE", "SALE"};

    /**
     * The search plate at y + 22 and the filter chips at y + 39 sit above LIST_Y, where the region
     * rows begin.
     */
    private static final int LIST_X = 8;
    private static final int LIST_Y = 52;
    /** Width of the region-list column. */
    private static final int LIST_W = 130;
    /** Height of the region-list column. */
    private int listH = 144;
    /**
     * Height of one list row. drawList shows listH / ROW whole rows, so the default listH of 144
     * fits twelve.
     */
    private static final int ROW = 12;
    /**
     * 8 + 130 + 8 = 146, which leaves an 8-pixel gap between the list column and the pane.
     */
    private static final int PANE_X = LIST_X + LIST_W + 8;
    /** Width of the right-hand pane. */
    private int paneW = W - PANE_X - 8;
    /**
     * Top of the tab content inset, just under the tab chips drawn at y + 50 with height 12.
     */
    private static final int CONTENT_Y = 62;
    /** Height of the per-tab content area. */
    private int contentH = H - CONTENT_Y - 40;

    /** Scale the whole window is drawn at. */
    private static final float SIZE = 0.8f;

    // -- State -------------------------------------------------------------

    /** The selected region's id, or null. */
    @Nullable private String selected;
    /**
     * Index into TABS. drawPane moves it back to FLAGS whenever it names a tab that this region or
     * view does not offer.
     */
    private int tab;
    private int filter;
    /**
     * Index of the first visible filtered row. Scrolling and typing may push it out of range,
     * because drawList clamps it again every frame.
     */
    private int listScroll;

    // Scroll offsets of the flag and rank lists.
    private int flagScroll;
    private int rankScroll;
    /** Show only flags that have a value. */
    private boolean onlySet;

    /** Which flag list the FLAGS tab shows: visitors, owners or members. */
    private String flagList = "visitors";
    /**
     * The first Delete click only sets this and relabels the button; the second click deletes. It
     * is cleared by select, by every new list, and by any click that misses the hits and lands
     * outside the footer row.
     */
    private boolean confirmDelete;
    /**
     * Time and id of the last click on a map region, used to spot a second click on the same
     * region within 350 ms.
     */
    private long lastMapClick;
    @Nullable private String lastMapClickId;

    // The last pressed control flashes briefly.
    private static final long PRESS_MS = 250;
    /**
     * chip() matches this by position and size rather than by identity, because every Hit is
     * rebuilt each frame.
     */
    @Nullable private Hit pressed;
    private long pressedAt;

    // The server's last answer, shown in the footer for a while.
    @Nullable private String answer;
    private boolean answerOk;
    private long answerAt;
    private static final long ANSWER_MS = 6000;

    /**
     * drawPane shows this text in the footer, coloured by ok, in place of the usual hint until
     * ANSWER_MS has passed since answerAt.
     */
    void onAnswer(String text, boolean ok) {
        this.answer = text;
        this.answerOk = ok;
        this.answerAt = Util.m_137550_();
    }

    /** A clickable rectangle, rebuilt every frame. */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        /**
         * Right and bottom edges are exclusive, so two rectangles that touch never both claim the
         * same point.
         */
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }
    /**
     * Cleared at the start of draw and filled as controls are drawn. onClick runs the first match,
     * so where rectangles overlap the control drawn earlier wins.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * layout() sizes it, frameMap centres it on the selection, and scrolling over the MAP tab
     * zooms it.
     */
    private final RegionMap map = RegionMap.create();
    /**
     * Both fields are created again on every layout(), so a reference kept across a resize would
     * point at a widget that is no longer on screen.
     */
    private EditBox search;
    private EditBox input;

    /**
     * Ordered min x, y, z and then max x, y, z, matching the value arrays in drawSize, fillSize
     * and submitSize.
     */
    private final EditBox[] sizeBox = new EditBox[6];
    /** The region and geometry the fields were last filled from, so partial edits survive rebuilds. */
    @Nullable private String sizeFor;
    /**
     * drawSize refills the boxes whenever the shown region's id or bounds differ from these.
     * layout() clears sizeFor so that newly created boxes get filled.
     */
    @Nullable private Cuboid sizeFrom;

    /** What the shared input is for. */
    private Input inputMode = Input.NONE;
    /**
     * Each mode picks what submitInput sends. PLAYER goes through addPerson instead and keeps the
     * field open, and NONE hides the field.
     */
    private enum Input { NONE, NEW_ID, FLAG_VALUE, PLAYER, RANK, PARENT, NAME, TELEPORT_MESSAGE, DATA, MINE_BLOCK, MINE_INTERVAL, MINE_SHELL, MINE_BACKWARP, TRIGGER, BORDER, WIPE_CODE }

    /** Cause for the next trigger added on the TELEPORT tab. */
    private String triggerCause = "enter";

    /** The side the edge picker is open for. */
    @Nullable private String pickSide;

    /** The latest reply to a wipe request. */
    @Nullable private ClaimWipePacket wipe;
    /** When it arrived, so the remaining wait ticks down between replies instead of
     *  being frozen at the number the server last sent. */
    private long wipeReceived;
    /** Whether the wipe panel is shown in the right-hand pane. */
    private boolean wipeOpen;
    /** Flag whose value is being typed. */
    @Nullable private String editingFlag;
    /**
     * Only matters on the MAP tab while another server is viewed: it adds this server's regions as
     * unselectable copies. The chip drawn over the map toggles it.
     */
    private boolean overlayHere;
    /** Data key the DATA input writes. */
    @Nullable private String editingData;

    // -----------------------------------------------------------------------

    public RegionScreen(@Nullable String select) {
        // Opens on FLAGS and closes outright, without returning to the plot map.
        this(select, 1, false); // 1 = the FLAGS tab.
    }

    /**
     * @param tab          which tab to open on (used when returning from the plot map).
     * @param returnToMap  closing returns to the plot map instead of closing outright.
     */
    public RegionScreen(@Nullable String select, int tab, boolean returnToMap) {
        // The base screen is given the minimum size; layout() widens winW and winH to the real
        // screen afterwards.
        super(Component.m_237113_(Tr.t("regions")), W, H);
        this.selected = select;
        this.tab = tab;
        this.returnToMap = returnToMap;
    }

    /**
     * Read in m_7379_ to reopen the plot map after closing, which happens only when no remote view
     * is active.
     */
    private final boolean returnToMap;

    // -----------------------------------------------------------------------

    // -- Data ---------------------------------------------------------------

    @Nullable
    private RegionListPacket list() {
        // Reads the client store on every call, so each frame draws from the newest list; the
        // result is null until the first list arrives.
        return RegionClient.list();
    }

    @Nullable
    private RegionDetailPacket detail() {
        // The store holds a single detail. It is used only when it belongs to the current
        // selection, so a late reply for an earlier selection draws as if no detail had come yet.
        var d = RegionClient.detail();
        return d != null && d.id().equals(selected) ? d : null;
    }

    // True when viewing another server's regions, read-only.
    private boolean remote() {
        var l = list();
        return l != null && l.remote();
    }

    /** Move to the next or previous server's regions within the same world. */
    private void switchServer(int step) {
        // servers() lists the home server first, and while not remote the current server is index
        // 0; indexOf's -1 for an unknown name clamps to 0. The step wraps with floorMod, so with
        // three servers and current index 0, a step of -1 lands on index 2. Landing on index 0
        // sends an empty server name, the same value the Back button sends.
        var l = list();
        if (l == null || l.servers().size() < 2) return;
        var now = l.remote() ? l.viewing() : l.servers().get(0);
        int i = Math.max(0, l.servers().indexOf(now));
        var next = l.servers().get(Math.floorMod(i + step, l.servers().size()));
        // The open input and edge picker belong to the view being left, so they are closed first.
        closeInput();
        pickSide = null;
        send(new RegionActionPacket("view-server", selected == null ? "" : selected, next.equals(l.servers().get(0)) ? "" : next, ""));
    }

    /**
     * Returns a colour without alpha. Any type not listed, protected included, gets the default.
     */
    static int typeColour(String type) {
        return switch (type) {
            case "claim" -> 0xb58cff;
            case "mine", "plot_for_sale", "open_for_buying" -> 0xffd23a;
            case "global", "remote" -> 0x9aa3b5;
            default -> 0x19d3b0;
        };
    }

    /**
     * Tag drawn at the right of each list row. Any type not listed, such as protected, shows P.
     */
    static String typeLetter(String type) {
        return switch (type) {
            case "claim" -> "C";
            case "mine" -> "M";
            case "plot_for_sale", "open_for_buying" -> "S";
            case "global" -> "W";
            case "remote" -> "R";
            default -> "P";
        };
    }

    /**
     * Each reply replaces the previous one and reopens the wipe panel. wipeReceived lets drawWipe
     * count the remaining seconds down between replies.
     */
    void onWipe(ClaimWipePacket msg) {
        wipe = msg;
        wipeReceived = System.currentTimeMillis();
        wipeOpen = true;
        // Only take the keyboard when there is actually a code to type.
        if (!msg.code().isEmpty()) openInput(Input.WIPE_CODE, "", Tr.t("wipe_code_hint"));
        else if (inputMode == Input.WIPE_CODE) closeInput();
    }

    /**
     * Hides the panel but keeps the last reply, so onWipe or nothing else is needed to show it
     * again with its data.
     */
    private void closeWipe() {
        wipeOpen = false;
        if (inputMode == Input.WIPE_CODE) closeInput();
    }

    // -----------------------------------------------------------------------

    void onList(RegionListPacket msg) {
        // A remote list offers only MAP, FLAGS and INFO, so any other open tab falls back to MAP.
        if (msg.remote() && tab != 0 && tab != 1 && tab != 7) tab = 0;
        if (msg.select() != null) selected = msg.select();
        // A selection missing from the list falls back to the first region.
        if (selected != null && msg.find(selected) == null) {
            // Falls back to the first listed region, or to no selection when the list is empty.
            selected = msg.regions().isEmpty() ? null : msg.regions().get(0).id();
            // The server is told about the fallback so that the detail it sends back matches the
            // new selection.
            if (selected != null) RegionNetwork.CHANNEL.sendToServer(RegionActionPacket.of("select", selected));
        }
        // A new list may have renamed, reordered or removed regions, so a half-confirmed delete is
        // dropped.
        confirmDelete = false;
    }

    /**
     * Reframes the map once the selected region's detail arrives; details for other regions change
     * nothing here.
     */
    void onDetail(RegionDetailPacket msg) {
        if (msg.id().equals(selected)) frameMap();
    }

    private void select(String id) {
        if (id.contains("/")) return; // overlay copies: viewable, not selectable
        // Selecting the current region again returns early, which keeps an open input and a
        // hand-set zoom.
        if (id.equals(selected)) return;
        selected = id;
        confirmDelete = false;
        // A new region drops any hand-set zoom so that frameMap fits the new bounds.
        zoomedByHand = false;
        editingFlag = null;
        closeInput();
        // frameMap below reads bounds from the list summary, not the detail, so it can frame the
        // region before this request is answered.
        RegionNetwork.CHANNEL.sendToServer(RegionActionPacket.of("select", id));
        frameMap();
    }

    // Whether the map has been zoomed by hand, so reframing keeps that zoom.
    private boolean zoomedByHand;

    /**
     * With no list or no selection it passes null bounds. The player's block position is passed as
     * well, or BlockPos.f_121853_ when there is no player.
     */
    private void frameMap() {
        var l = list();
        var s = l != null && selected != null ? l.find(selected) : null;
        var player = f_96541_ != null && f_96541_.f_91074_ != null ? f_96541_.f_91074_.m_20183_() : BlockPos.f_121853_;
        map.frame(s == null ? null : s.bounds(), player, zoomedByHand);
    }

    // -----------------------------------------------------------------------

    //SECTION: Commands to the server

    private static void send(RegionActionPacket packet) {
        RegionNetwork.CHANNEL.sendToServer(packet);
    }

    /**
     * Does nothing while nothing is selected, so buttons built on it never send an action without
     * a region id.
     */
    private void act(String action, String a) {
        if (selected == null) return;
        RegionNetwork.CHANNEL.sendToServer(RegionActionPacket.of(action, selected, a));
    }

    // -----------------------------------------------------------------------

    @Override
    protected float sizeFactor() {
        return SIZE;
    }

    /**
     * Runs on every rebuild. A 500-wide screen (f_96543_ = 500) gives winW 492 and paneW 492 - 146
     * - 8 = 338. Below 428 the window stays 420 wide and, through left(), overhangs both sides
     * equally.
     */
    @Override
    protected void layout() {
        // The window grows with the screen; the list and pane take up the extra room.
        winW = Math.max(W, f_96543_ - 8);
        winH = Math.max(H, f_96544_ - 8);
        listH = winH - LIST_Y - 40; // clear of the New/Wand row drawn at winH - 32
        paneW = winW - PANE_X - 8;
        // At the minimum height this is 236 - 62 - 40 = 134 pixels.
        contentH = winH - CONTENT_Y - 40;

        map.size(paneW - 4, contentH - 16); // leaves room for the scale label
        int x = left();
        int y = top();
        // The search plate itself is drawn by drawList; this box only sits on top of it.
        search = new EditBox(f_96547_, x + LIST_X + 3, y + 24, LIST_W - 6, 10, Component.m_237113_(Tr.t("search_label")));
        search.m_94182_(false);
        search.m_257771_(Component.m_237113_(Tr.t("search_regions")).m_130938_(s -> s.m_178520_(0x9aa3b5)));
        search.m_94199_(64);
        // Resetting listScroll on each change keeps a narrowed result list from opening past its
        // end.
        search.m_94151_(t -> listScroll = 0);
        m_142416_(search);

        // Created hidden. While a mode is open, drawInput moves it every frame to the input bar at
        // the bottom of the content area.
        input = new EditBox(f_96547_, x + PANE_X + 7, y + CONTENT_Y + contentH - 15, paneW - 80, 10, Component.m_237113_(Tr.t("value_label")));
        input.m_94182_(false);
        input.m_94199_(1000);
        input.m_94194_(false);
        m_142416_(input);

        String[] labels = {Tr.t("size_field_0"), Tr.t("size_field_1"), Tr.t("size_field_2"), Tr.t("size_field_3"), Tr.t("size_field_4"), Tr.t("size_field_5")};
        for (int i = 0; i < sizeBox.length; i++) {
            final int n = i;
            var b = new EditBox(f_96547_, 0, 0, 34, 10, Component.m_237113_(labels[n]));
            b.m_94182_(false);
            b.m_94199_(9);
            // Whole numbers only, optionally negative.
            b.m_94153_(t -> t.matches("-?\\d*"));
            // The filter pattern also accepts an empty box or a lone minus sign, and submitSize
            // treats both as keeping the current coordinate. The boxes are created hidden at 0,0;
            // drawSize places and shows them only on frames that draw the corner fields.
            b.m_94194_(false);
            sizeBox[i] = m_142416_(b);
        }
        // Forgetting which region filled the boxes makes drawSize fill the new boxes on the next
        // frame.
        sizeFor = null;
        // The map was just resized, so it is framed again at its new size.
        frameMap();
    }

    /** Left edge of the window, tracking its current width. */
    private int left() {
        // Goes negative when winW, which is at least W, is wider than the screen.
        return (f_96543_ - winW) / 2;
    }

    /** Top edge of the window, tracking its current height. */
    private int top() {
        return (f_96544_ - winH) / 2;
    }

    public boolean m_7043_() {
        return false;
    }

    public boolean m_6913_() {
        return inputMode == Input.NONE;
    }

    //SECTION: Text entry

    private void openInput(Input mode, String current, String hint) {
        // Prefills the field with current and shows hint in the MUTED colour, then focuses the
        // field so typing goes there at once. openInput does not clear editingFlag or editingData,
        // so callers set those before or around the call.
        inputMode = mode;
        input.m_94194_(true);
        input.m_94144_(current);
        input.m_257771_(Component.m_237113_(hint).m_130938_(s -> s.m_178520_(0x9aa3b5)));
        m_7522_(input);
        input.m_93692_(true);
    }

    /**
     * Also clears editingFlag, which is why the Edit chip sets it again on every open. editingData
     * is left as it is, since it is read only in DATA mode.
     */
    private void closeInput() {
        inputMode = Input.NONE;
        input.m_94194_(false);
        input.m_93692_(false);
        input.m_94144_("");
        editingFlag = null;
    }

    /**
     * Trims the text and sends one packet chosen by inputMode. Blank ids, ranks, triggers and mine
     * blocks are dropped, while flags, parent and name are sent even when empty. Afterwards every
     * mode except PLAYER closes the field; PLAYER only gets here from the OK path, because the key
     * handler sends its Enter to addPerson.
     */
    private void submitInput() {
        String value = input.m_94155_().trim();
        switch (inputMode) {
            case NEW_ID -> {
                if (!value.isEmpty()) RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("create", "", value, ""));
            }
            case FLAG_VALUE -> {
                if (editingFlag != null)
                    RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("flag", selected == null ? "" : selected, editingFlag, value));
            }
            case RANK -> {
                if (!value.isEmpty()) act("add-rank", value);
            }
            case PARENT -> act("parent", value); // empty detaches
            case NAME -> act("rename", value);
            case TELEPORT_MESSAGE -> {
                if (selected != null)
                    RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("flag", selected, "teleport-message", value));
            }
            case DATA -> {
                // An empty DATA value is sent as 0, the same value data() shows as an empty field,
                // so clearing a price or limit and reopening it looks the same.
                if (selected != null && editingData != null)
                    RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("set-data", selected, editingData, value.isEmpty() ? "0" : value));
            }
            case MINE_BLOCK -> {
                // Only the first two words are used; any further words are ignored.
                var parts = value.split("\\s+");
                // "minecraft:stone 90" for stone, blank weight defaults to 10.
                if (parts.length >= 1 && !parts[0].isEmpty() && selected != null)
                    RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("mine-add", selected, parts[0], parts.length > 1 ? parts[1] : "10"));
            }
            // An empty interval goes out as 0, and drawMine shows an interval of 0 as no automatic
            // reset.
            case MINE_INTERVAL -> act("mine-interval", value.isEmpty() ? "0" : value);
            case TRIGGER -> {
                if (selected != null && !value.isEmpty())
                    RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("trigger-add", selected, triggerCause, value));
            }
            // An empty shell size goes out as 5, matching the value the shell button prefills.
            case MINE_SHELL -> act("mine-shell", value.isEmpty() ? "5" : value);
            // An empty back warp goes out as none, the same value the Clear button sends.
            case MINE_BACKWARP -> act("mine-backwarp", value.isEmpty() ? "none" : value);
            // The typed code is sent as is, even when empty, with no region id, because the wipe
            // covers every claim in the world.
            case WIPE_CODE -> RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("wipe-confirm", "", value, ""));
            case BORDER -> {
                // A size, optionally followed by the centre's x and z,
                // or "off" to take the border away.
                var parts = value.split("\\s+");
                // Any case of "off" removes the border. Otherwise the first word is the size, and
                // only with three or more words do the next two go as the centre: "200 10 -5"
                // sends 200 and "10 -5", while "200 10" sends 200 and an empty centre.
                if (value.equalsIgnoreCase("off")) act("border-off", "");
                else if (!value.isEmpty() && selected != null)
                    RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("border-set", selected,
                            parts[0], parts.length >= 3 ? parts[1] + " " + parts[2] : ""));
            }
        }
        // The player field is reused per added name, the rest close after one value.
        if (inputMode != Input.PLAYER) closeInput();
    }

    //SECTION: Controls

    static void text(GuiGraphics g, Font font, String s, int x, int y, int colour, float scale) {
        // At scale 1 the text is drawn directly. Otherwise the pose is pushed, moved to x, y,
        // scaled and popped, so the text's top-left corner stays at x, y at any scale. Callers
        // that align text multiply its font width by the same scale themselves.
        if (scale == 1f) {
            g.m_280056_(font, s, x, y, colour, false);
            return;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280056_(font, s, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    // Clips s with an ellipsis so that, drawn at scale, it fits room pixels.
    private String fit(String s, int room, float scale) {
        // Converts the room from screen pixels to unscaled font pixels, so at scale 0.75 a room of
        // 150 allows 200 font pixels. The ellipsis width is taken off before clipping.
        int px = (int) (room / scale);
        if (f_96547_.m_92895_(s) <= px) return s;
        return f_96547_.m_92834_(s, px - f_96547_.m_92895_("...")) + "...";
    }


    private void text(GuiGraphics g, String s, int x, int y, int colour, float scale) {
        text(g, f_96547_, s, x, y, colour, scale);
    }


    /**
     * A one-pixel outline made from four fills that lie inside the given rectangle.
     */
    private static void frame(GuiGraphics g, int x, int y, int w, int h, int colour) {
        g.m_280509_(x, y, x + w, y + 1, colour);
        g.m_280509_(x, y + h - 1, x + w, y + h, colour);
        g.m_280509_(x, y, x + 1, y + h, colour);
        g.m_280509_(x + w - 1, y, x + w, y + h, colour);
    }

    /**
     * Dark plate with a LINE outline, used behind lists, fields and the content area.
     */
    private static void inset(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, INSET);
        frame(g, x, y, w, h, LINE);
    }

    /**
     * Draws a labelled chip and registers its Hit when action is non-null; a null action gives a
     * chip that only shows a state. A chip whose rectangle matches pressed flashes for PRESS_MS
     * and draws as on, with a stronger fill.
     */
    private void chip(GuiGraphics g, int x, int y, int w, int h, String label, boolean on, int colour, float scale, @Nullable Runnable action) {
        boolean flash = pressed != null && pressed.x() == x && pressed.y() == y
                && pressed.w() == w && pressed.h() == h
                && Util.m_137550_() - pressedAt < PRESS_MS;
        on |= flash;
        // Keeps the colour's RGB and sets alpha to 0x66 while flashing or 0x22 while on; an off
        // chip uses the INSET plate.
        g.m_280509_(x, y, x + w, y + h, flash ? (colour & 0xffffff) | 0x66000000 : on ? (colour & 0xffffff) | 0x22000000 : INSET);
        frame(g, x, y, w, h, on ? colour : LINE);
        int tw = (int) (f_96547_.m_92895_(label) * scale);
        // The label is centred on its scaled width: at scale 0.5, a label 40 font pixels wide gets
        // tw 20 and starts (w - 20) / 2 from the left.
        text(g, label, x + (w - tw) / 2, y + (int) ((h - 8 * scale) / 2f) + 1, on ? colour : MUTED, scale);
        if (action != null) hits.add(new Hit(x, y, w, h, action));
    }

    /**
     * A chip that always draws in its on state, at label scale 0.75.
     */
    private void button(GuiGraphics g, int x, int y, int w, int h, String label, int colour, @Nullable Runnable action) {
        chip(g, x, y, w, h, label, true, colour, 0.75f, action);
    }

    // A three-way selector for a flag on the chosen player list: inherit, allow, deny.
    private void listSwitch(GuiGraphics g, int x, int y, @Nullable String value, String flagName) {
        // Inherit lights up when the list has no value. A click sends list-flag with the list name
        // and value joined by a space; for inherit the trimmed text is just the name, such as
        // "owners".
        String[] labels = {"inh", "allow", "deny"};
        String[] values = {"", "allow", "deny"};
        int[] colours = {TEXT, TQ, BAD};
        // flagList is copied into a local before the lambdas are made, so a click sends the list
        // that was shown when the chip was drawn.
        var list = flagList;
        for (int i = 0; i < 3; i++) {
            boolean on = i == 0 ? value == null : values[i].equals(value);
            String v = values[i];
            chip(g, x + i * 24, y, 23, 11, Tr.t("state." + labels[i]), on, colours[i], 0.6f,
                    () -> RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("list-flag", selected == null ? "" : selected, flagName, (list + " " + v).trim())));
        }
    }

    // A three-way selector for a state flag: inherit, allow, deny.
    private void stateSwitch(GuiGraphics g, int x, int y, @Nullable String value, String flagName) {
        // Same three chips as listSwitch but sends a plain flag action, and the empty value sent
        // by inherit unsets the flag.
        String[] labels = {"inh", "allow", "deny"};
        String[] values = {"", "allow", "deny"};
        int[] colours = {TEXT, TQ, BAD};
        for (int i = 0; i < 3; i++) {
            boolean on = i == 0 ? value == null : values[i].equals(value);
            int bx = x + i * 24;
            String v = values[i];
            chip(g, bx, y, 23, 11, Tr.t("state." + labels[i]), on, colours[i], 0.6f,
                    () -> RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("flag", selected == null ? "" : selected, flagName, v)));
        }
    }

    @Override
    protected void draw(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Only controls drawn during this frame will answer clicks. The frame and title turn GOLD
        // while another server's regions are viewed.
        hits.clear();
        m_280273_(g);
        int x = left();
        int y = top();
        g.m_280509_(x, y, x + winW, y + winH, BG);
        boolean ro = remote();
        frame(g, x, y, winW, winH, ro ? GOLD : TQ);

        var l = list();
        // Stays empty until the first list arrives.
        String world = l == null ? "" : l.dimension().m_135815_().toUpperCase(Locale.ROOT);
        text(g, Tr.t("regions_in", world), x + 10, y + 8, ro ? GOLD : TQ, 1f);

        // Server switcher, when more than one server is listed.
        if (l != null && l.servers().size() > 1) {
            // servers() starts with the home server. While remote, the viewed server is shown
            // instead, and its position gives the "n of m" text.
            String shown = ro ? l.viewing() : l.servers().get(0);
            // Each piece starts right after the previous one's scaled width, so the row follows
            // whatever the texts measure.
            int sx = x + 150;
            text(g, Tr.t("server_label"), sx, y + 9, MUTED, 0.6f);
            sx += (int) (f_96547_.m_92895_(Tr.t("server_label")) * 0.6f) + 4;
            chip(g, sx, y + 6, 10, 11, "<", false, TEXT, 0.75f, () -> switchServer(-1));
            sx += 13;
            text(g, shown, sx, y + 8, ro ? GOLD : TEXT, 0.85f);
            sx += (int) (f_96547_.m_92895_(shown) * 0.85f) + 3;
            chip(g, sx, y + 6, 10, 11, ">", false, TEXT, 0.75f, () -> switchServer(1));
            sx += 13;
            text(g, Tr.t("server_index", l.servers().indexOf(shown) + 1, l.servers().size()), sx, y + 9, MUTED, 0.6f);
        }

        // Read-only takes precedence over loading, which takes precedence over the region count.
        String count = ro ? Tr.t("read_only") : l == null ? Tr.t("loading") : Tr.n("region_count", l.regions().size());
        text(g, count, x + winW - 10 - (int) (f_96547_.m_92895_(count) * 0.75f), y + 9, ro ? GOLD : MUTED, 0.75f);

        // All six corner boxes are hidden first; drawSize shows them again only on a frame where
        // it draws them, so they never stay visible on other tabs.
        for (var b : sizeBox) b.m_94194_(false);
        drawList(g, x, y, mouseX, mouseY);
        drawPane(g, x, y, mouseX, mouseY);
        // Runs after both text fields have been placed and shown or hidden for this frame.
        super.draw(g, mouseX, mouseY, partial);
    }

    /**
     * Applies the type filter, then the search. The query is lower-cased and matched against the
     * id as stored and against the lower-cased name. Before the first list arrives the result is
     * empty.
     */
    private List<RegionListPacket.Summary> filtered() {
        var out = new ArrayList<RegionListPacket.Summary>();
        var l = list();
        if (l == null) return out;
        String q = search == null ? "" : search.m_94155_().toLowerCase(Locale.ROOT).trim();
        for (var s : l.regions()) {
            boolean typeOk = switch (filter) {
                case 1 -> s.type().equals("protected") || s.type().equals("global");
                case 2 -> s.type().equals("claim");
                case 3 -> s.type().equals("mine");
                case 4 -> s.type().equals("plot_for_sale") || s.type().equals("open_for_buying");
                default -> true;
            };
            if (!typeOk) continue;
            if (!q.isEmpty() && !s.id().contains(q) && !s.name().toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(s);
        }
        return out;
    }

    private void drawList(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        // Search box lives on the widget layer; draw its plate here.
        inset(g, x + LIST_X, y + 22, LIST_W, 14);
        // While a new region id is being typed, the search box is hidden.
        if (inputMode == Input.NEW_ID) search.m_94194_(false);
        else search.m_94194_(true);

        int cx = x + LIST_X;
        // Each chip is 25 wide on a 26 step, so all five fit the 130-wide column. Leaving CLAIM
        // also closes the wipe panel, whose button appears only under that filter.
        for (int i = 0; i < FILTERS.length; i++) {
            final int fi = i;
            chip(g, cx, y + 39, 25, 10, Tr.t("filter." + FILTERS[i].toLowerCase(Locale.ROOT)), filter == i, TQ, 0.5f, () -> {
                filter = fi;
                if (fi != 2) closeWipe();
                listScroll = 0;
            });
            cx += 26;
        }

        inset(g, x + LIST_X, y + LIST_Y, LIST_W, listH);
        var rows = filtered();
        // Counts whole rows only. The clamp keeps the last page full: 30 rows with 12 visible
        // allow listScroll from 0 to 18.
        int visible = listH / ROW;
        listScroll = Mth.m_14045_(listScroll, 0, Math.max(0, rows.size() - visible));

        for (int i = 0; i < visible && i + listScroll < rows.size(); i++) {
            var s = rows.get(i + listScroll);
            int ry = y + LIST_Y + 1 + i * ROW;
            boolean sel = s.id().equals(selected);
            boolean hover = mouseX >= x + LIST_X && mouseX < x + LIST_X + LIST_W && mouseY >= ry && mouseY < ry + ROW;
            if (sel) {
                g.m_280509_(x + LIST_X + 1, ry, x + LIST_X + LIST_W - 1, ry + ROW, 0x2219d3b0);
                g.m_280509_(x + LIST_X + 1, ry, x + LIST_X + 3, ry + ROW, TQ);
            } else if (hover) {
                g.m_280509_(x + LIST_X + 1, ry, x + LIST_X + LIST_W - 1, ry + ROW, 0x14ffffff);
            }

            // Child regions are indented by two spaces.
            String label = s.parent() != null ? "  " + s.name() : s.name();
            // A region without corners clips its label at 70 instead of 96, and shows a short GOLD
            // marker in place of the type letter and priority.
            boolean noCorners = Region.noCorners(s.bounds());
            text(g, f_96547_.m_92834_(label, noCorners ? 70 : 96), x + LIST_X + 6, ry + 2, sel ? TEXT : MUTED, 1f);
            int colour = 0xff000000 | typeColour(s.type());
            if (!noCorners) text(g, typeLetter(s.type()), x + LIST_X + LIST_W - 22, ry + 2, colour, 1f);
            // A region without corners shows a marker in place of its priority.
            if (Region.noCorners(s.bounds()))
                text(g, Tr.t("no_corners_short"), x + LIST_X + LIST_W - 6 - (int) (f_96547_.m_92895_(Tr.t("no_corners_short")) * 0.5f), ry + 4, GOLD, 0.5f);
            else {
                String prio = s.bounds() == null ? "-" : String.valueOf(s.priority());
                text(g, prio, x + LIST_X + LIST_W - 6 - (int) (f_96547_.m_92895_(prio) * 0.75f), ry + 3, MUTED, 0.75f);
            }
            // The whole row is one Hit that selects the region.
            hits.add(new Hit(x + LIST_X, ry, LIST_W, ROW, () -> select(s.id())));
        }

        if (rows.isEmpty())
            text(g, list() == null ? Tr.t("waiting_for_the_server") : Tr.t("no_regions_match"), x + LIST_X + 6, y + LIST_Y + 6, MUTED, 0.75f);

        // The bar height is proportional, never under 6: listH 144 with 12 of 30 rows visible
        // gives barH 57, and at listScroll 9 the bar sits (142 - 57) * 9 / 18 = 42 pixels down.
        if (rows.size() > visible) {
            int barH = Math.max(6, listH * visible / rows.size());
            int barY = y + LIST_Y + 1 + (listH - 2 - barH) * listScroll / Math.max(1, rows.size() - visible);
            g.m_280509_(x + LIST_X + LIST_W - 3, barY, x + LIST_X + LIST_W - 1, barY + barH, LINE);
        }

        // The remote view gets no footer actions in the list column.
        if (remote()) return;

        // With the CLAIM filter on and no search, the footer offers wiping every claim.
        var l = list();
        // Counts claims across the whole list, whatever the search text hides.
        long claims = l == null ? 0 : l.regions().stream().filter(r -> r.type().equals("claim")).count();
        // The wipe-all button takes the footer row, and the early return keeps New, Wand and the
        // map button from being drawn under it.
        if (filter == 2 && claims > 0 && (search == null || search.m_94155_().isBlank())) {
            button(g, x + LIST_X, y + winH - 32, LIST_W, 14, Tr.n("wipe_all", claims),
                    BAD, () -> {
                        closeInput();
                        send(RegionActionPacket.of("wipe-request", ""));
                    });
            return;
        }

        // The same button opens and cancels new-id entry; drawList hides the search box while an
        // id is being typed.
        button(g, x + LIST_X, y + winH - 32, 40, 14, inputMode == Input.NEW_ID ? Tr.t("cancel") : Tr.t("new"), TQ, () -> {
            if (inputMode == Input.NEW_ID) closeInput();
            else openInput(Input.NEW_ID, "", Tr.t("new_region_id_enter_to_create_from_the_wand_sele"));
        });
        button(g, x + LIST_X + 43, y + winH - 32, 40, 14, Tr.t("wand"), MUTED, () -> send(RegionActionPacket.of("wand", "")));

        button(g, x + LIST_X + 86, y + winH - 32, 44, 14, Tr.t("plot_map_button"), GOLD, this::openMap);
    }

    /**
     * Called only from drawPane after it has checked that wipe is non-null.
     */
    private void drawWipe(GuiGraphics g, int x, int y) {
        var w = wipe;
        int px = x + PANE_X;
        var l = list();
        String world = l == null ? "" : l.dimension().m_135815_().toUpperCase(Locale.ROOT);
        text(g, Tr.t("wipe_title", world), px, y + 22, BAD, 1f);

        if (w.claims() == 0) {
            text(g, Tr.t("wipe_none"), px, y + 36, MUTED, 0.75f);
        } else {
            text(g, Tr.n("wipe_summary", w.claims(), w.owners()), px, y + 36, TEXT, 0.75f);
        }
        text(g, Tr.t("wipe_note"), px, y + 46, MUTED, 0.6f);

        // Counts down locally between replies: with secondsLeft 30 and 12.5 seconds since the
        // reply, left is 30 - 12 = 18. It never drops below 0.
        long left = Math.max(0, w.secondsLeft() - (System.currentTimeMillis() - wipeReceived) / 1000);
        // The code is shown only while time remains. After that, a claims count above zero brings
        // back the request button and closes the code input.
        if (!w.code().isEmpty() && left > 0) {
            text(g, Tr.t("wipe_type"), px, y + 64, MUTED, 0.75f);
            text(g, w.code(), px + 30, y + 59, GOLD, 2f);
            text(g, Tr.t("wipe_then"), px + 90, y + 64, MUTED, 0.75f);
            text(g, Tr.t("wipe_left", left), px + paneW - 50, y + 64, GOLD, 0.75f);
        } else if (w.claims() > 0) {
            if (inputMode == Input.WIPE_CODE) closeInput();
            button(g, px, y + 58, 100, 14, Tr.t("wipe_ask"), BAD, () -> send(RegionActionPacket.of("wipe-request", "")));
        }

        // Clipped to the pane width converted to font pixels at scale 0.6.
        if (!w.message().isEmpty()) text(g, f_96547_.m_92834_(w.message(), (int)(paneW / 0.6f)), px, y + 84, TEXT, 0.6f);

        // Up to six backups, each with a restore chip.
        text(g, Tr.t("wipe_backups"), px, y + 98, TQ, 0.6f);
        // At most six backups are listed, each restored by its file name.
        int ry = y + 108;
        if (w.backups().isEmpty()) text(g, Tr.t("wipe_no_backups"), px, ry, MUTED, 0.6f);
        for (int i = 0; i < w.backups().size() && i < 6; i++) {
            String file = w.backups().get(i);
            text(g, f_96547_.m_92834_(file, 330), px, ry + 1, TEXT, 0.6f);
            chip(g, px + paneW - 50, ry - 1, 48, 10, Tr.t("restore"), false, TQ, 0.5f,
                    () -> send(new RegionActionPacket("wipe-restore", "", file, "")));
            ry += 11;
        }

        // Closing only hides the panel. The reply is kept, so the list's CLAIM flow can bring it
        // back.
        button(g, px, y + winH - 32, 56, 14, Tr.t("close"), MUTED, this::closeWipe);
        text(g, Tr.t("wipe_footer"), px + 62, y + winH - 28, MUTED, 0.6f);
        // Places the wipe code field when a code is being typed.
        drawInput(g, x, y);
    }

    /**
     * An open wipe panel takes over the whole pane, except in the remote view. Otherwise the
     * header, the tab row and the chosen tab are drawn for the region found in the list. With no
     * selection, only a hint and any open input, such as a new id, are shown.
     */
    private void drawPane(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        if (wipeOpen && wipe != null && !remote()) {
            drawWipe(g, x, y);
            return;
        }

        var l = list();
        var s = l != null && selected != null ? l.find(selected) : null;
        var d = detail();
        int px = x + PANE_X;

        if (s == null) {
            text(g, Tr.t("pick_a_region_on_the_left_or_select_two_corners"), px, y + 26, MUTED, 0.75f);
            drawInput(g, x, y);
            return;
        }

        // Shows only the id when the name equals it, otherwise the name followed by the id in
        // brackets.
        text(g, s.name().equals(s.id()) ? s.id() : s.name() + "  (" + s.id() + ")", px, y + 22, TEXT, 1f);
        String meta = Tr.t("type." + s.type())
                + (s.bounds() == null ? "" : Tr.t("meta_priority", s.priority()))
                + (s.parent() == null ? "" : Tr.t("meta_parent", s.parent()));
        text(g, meta, px, y + 33, MUTED, 0.75f);
        String where = s.bounds() == null
                ? Tr.t("the_whole_world")
                : Region.noCorners(s.bounds())
                ? Tr.t("no_corners_where", Tr.n("owner_count", s.owners()), Tr.n("member_count", s.members()))
                : Tr.t("where", s.bounds(), s.bounds().sizeX(), s.bounds().sizeY(), s.bounds().sizeZ(), Tr.n("owner_count", s.owners()), Tr.n("member_count", s.members()));
        text(g, where, px, y + 41, Region.noCorners(s.bounds()) ? GOLD : MUTED, 0.75f);

        // -- Tabs -------------------------------------------------------------

        // The world default has no SALE or MINE tab; other regions have no BORDER tab.
        boolean global = s.type().equals("global");
        if (global ? (tab == 4 || tab == 5) : tab == BORDER_TAB) tab = 1;
        // The MAP tab is only offered while viewing another server.
        if (tab == 0 && !remote()) tab = 1;

        // Tab labels are drawn at 0.75; the padding shrinks until they fit the pane.
        var visible = new ArrayList<Integer>();
        // Builds the offered tabs using the same exclusions as the reset rules above, so tab
        // always names a visible tab.
        int textWidth = 0;
        for (int i = 0; i < TABS.length; i++) {
            if (global ? (i == 4 || i == 5) : i == BORDER_TAB) continue;
            if (remote() && i != 0 && i != 1 && i != 7) continue;
            if (i == 0 && !remote()) continue;
            visible.add(i);
            textWidth += (int) (f_96547_.m_92895_(Tr.t("tab." + TABS[i].toLowerCase(Locale.ROOT))) * 0.75f);
        }
        // Shrinks the padding from 8 toward 3 until the labels fit. Labels totalling 280 across 9
        // tabs in a 338-wide pane: 280 + 9 * 10 = 370 is too wide, while pad 4 gives 280 + 54 =
        // 334 and stops. At pad 3 the row may still overflow.
        int pad = 8;
        while (pad > 3 && textWidth + visible.size() * (pad + 2) > paneW) pad--;
        int tx = px;
        for (int i : visible) {
            int ti = i;
            String tabName = Tr.t("tab." + TABS[i].toLowerCase(Locale.ROOT));
            int w = (int) (f_96547_.m_92895_(tabName) * 0.75f) + pad;
            // tab is never set to BANNED_TAB; its chip is drawn without an on state.
            if (ti == BANNED_TAB) {
                // BANNED opens a screen of its own instead of a tab.
                chip(g, tx, y + 50, w, 12, tabName, false, BAD, 0.75f, () -> {
                    closeInput();
                    if (f_96541_ != null) f_96541_.m_91152_(new BannedBlocksScreen(this, s.id()));
                });
            } else {
                chip(g, tx, y + 50, w, 12, tabName, tab == ti, TQ, 0.75f, () -> {
                    tab = ti;
                    flagScroll = 0;
                    rankScroll = 0;
                    pickSide = null;
                    closeInput();
                    // Opening BORDER asks the server for fresh edge data.
                    if (ti == BORDER_TAB) act("edge-refresh", "");
                });
            }
            tx += w + 2;
        }

        var pane = y + CONTENT_Y;
        inset(g, px, pane, paneW, contentH);

        // INFO (7) and any unmatched index fall to drawInfo.
        switch (tab) {
            case 0 -> drawMap(g, x, y, mouseX, mouseY, s);
            case 1 -> drawFlags(g, x, y, d);
            case 2 -> drawAccess(g, x, y, d);
            case 3 -> drawRanks(g, x, y, d);
            case 4 -> drawSale(g, x, y, s, d);
            case 5 -> drawMine(g, x, y, s, d);
            case 6 -> drawTeleport(g, x, y, d);
            case BORDER_TAB -> drawBorder(g, x, y, d);
            default -> drawInfo(g, x, y, s, d);
        }

        // Drawn after the tab content so the input bar paints over the bottom of it.
        drawInput(g, x, y);

        // The remote footer only offers the way back to the home server, whose name is
        // servers()[0].
        if (remote()) {
            var l2 = list();
            String home = l2 == null || l2.servers().isEmpty() ? "" : l2.servers().get(0);
            button(g, px, y + winH - 32, 110, 14, Tr.t("back_to", home), TQ,
                    () -> send(new RegionActionPacket("view-server", "", "", "")));
            text(g, Tr.t("read_only_hint"), px + 116, y + winH - 28, MUTED, 0.6f);
            return;
        }

        // -- Footer actions ---------------------------------------------------

        button(g, px, y + winH - 32, 56, 14, Tr.t("teleport"), TQ, () -> act("teleport", ""));
        // The world default has no Delete button. Delete takes two clicks, the first only changes
        // the label.
        button(g, px + 60, y + winH - 32, 50, 14, Tr.t("select"), MUTED, () -> act("select-bounds", ""));
        if (!s.type().equals("global")) {
            button(g, x + winW - 8 - 58, y + winH - 32, 58, 14, confirmDelete ? Tr.t("sure") : Tr.t("delete"), BAD, () -> {
                if (confirmDelete) { act("delete", ""); confirmDelete = false; }
                else confirmDelete = true;
            });
        }
        // A recent server answer replaces the hint for ANSWER_MS and is clipped to the pane width.
        if (answer != null && Util.m_137550_() - answerAt < ANSWER_MS)
            text(g, fit(answer, paneW, 0.75f), px, y + winH - 13, answerOk ? TQ : BAD, 0.75f);
        else
            text(g, Tr.t("changes_save_at_once_esc_closes"), px, y + winH - 13, MUTED, 0.75f);
    }

    /**
     * Places the shared field every frame, because the pane width changes with the window, and
     * paints an opaque BG strip behind it to hide the content underneath.
     */
    private void drawInput(GuiGraphics g, int x, int y) {
        if (inputMode == Input.NONE) {
            input.m_94194_(false);
            return;
        }
        int ix = x + PANE_X + 4;
        int iy = y + CONTENT_Y + contentH - 18;
        g.m_280509_(ix, iy, ix + paneW - 8, iy + 16, BG);
        inset(g, ix, iy, paneW - 72, 16);
        input.m_252865_(ix + 4);
        input.m_253211_(iy + 4);
        input.m_93674_(paneW - 80);
        input.m_94194_(true);

        // PLAYER mode replaces OK and cancel with owner and member buttons, so a name can be added
        // to either list.
        if (inputMode == Input.PLAYER) {
            button(g, ix + paneW - 70, iy + 1, 30, 14, Tr.t("own"), TQ, () -> addPerson("add-owner"));
            button(g, ix + paneW - 38, iy + 1, 30, 14, Tr.t("mem"), VIO, () -> addPerson("add-member"));
        } else {
            boolean wiping = inputMode == Input.WIPE_CODE;
            button(g, ix + paneW - 70, iy + 1, 30, 14, wiping ? Tr.t("wipe_button") : Tr.t("ok"), wiping ? BAD : TQ, this::submitInput);
            // For a flag value, the second button sends an empty value, clearing the flag, before
            // it closes; in other modes it only closes.
            button(g, ix + paneW - 38, iy + 1, 30, 14, inputMode == Input.FLAG_VALUE ? Tr.t("clear") : "X", inputMode == Input.FLAG_VALUE ? BAD : MUTED, () -> {
                if (inputMode == Input.FLAG_VALUE && editingFlag != null && selected != null)
                    RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("flag", selected, editingFlag, ""));
                closeInput();
            });
        }
    }

    /**
     * Keeps the field open and empties it, so several names can be added in a row. An empty name
     * does nothing.
     */
    private void addPerson(String action) {
        String name = input.m_94155_().trim();
        if (name.isEmpty()) return;
        act(action, name);
        input.m_94144_("");
    }


    /**
     * Without a list or a player nothing is drawn and no map Hit is registered, so clicks there
     * fall through.
     */
    private void drawMap(GuiGraphics g, int x, int y, int mouseX, int mouseY, RegionListPacket.Summary s) {
        var l = list();
        if (l == null || f_96541_ == null || f_96541_.f_91074_ == null) return;
        int mx = x + PANE_X + 2;
        int my = y + CONTENT_Y + 2;

        List<RegionListPacket.Summary> drawn = l.regions();
        // With the overlay on, this server's regions are drawn as copies under the viewed ones.
        var own = RegionClient.ownList();
        // Copies get ids prefixed with "here/" and the type remote. select() refuses ids
        // containing "/", so clicking a copy only records the click. Regions without bounds are
        // skipped.
        if (l.remote() && overlayHere && own != null) {
            drawn = new ArrayList<>();
            for (var o : own.regions()) {
                if (o.bounds() != null)
                    drawn.add(new RegionListPacket.Summary("here/" + o.id(), o.name(), "remote", o.priority(), null, o.bounds(), 0, 0, 0));
            }
            drawn.addAll(l.regions());
        }
        var hovered = map.draw(g, f_96547_, mx, my, drawn, selected, f_96541_.f_91074_.m_20183_(), mouseX, mouseY);
        // The click runs after drawing, so the hovered region is captured now rather than read
        // again at click time.
        var target = hovered;
        hits.add(new Hit(mx, my, map.w, map.h, () -> {
            long now = System.currentTimeMillis();
            if (target != null) {
                // A second quick click on the same region opens FLAGS.
                if (target.id().equals(lastMapClickId) && now - lastMapClick < 350) tab = 1;
                else select(target.id());
                // The id is recorded even after a double click, so another quick click on the same
                // region also opens FLAGS.
                lastMapClickId = target.id();
            } else {
                lastMapClickId = null;
            }
            // Updated on every map click, including clicks on empty ground, which also clear
            // lastMapClickId.
            lastMapClick = now;
        }));

        // The scale label sits under the map, with the hovered region's tip right-aligned on the
        // same line.
        String scale = Tr.n("map_scale", map.bpp);
        text(g, scale, mx + 2, my + map.h + 2, MUTED, 0.6f);
        if (l.remote()) {
            chip(g, mx + map.w - 70, my + 2, 68, 10, Tr.t("this_server_overlay"), overlayHere, MUTED, 0.5f,
                    () -> overlayHere = !overlayHere);
        }
        if (hovered != null) {
            String tip = hovered.id() + " - " + Tr.t("type." + hovered.type()) + Tr.t("meta_priority", hovered.priority());
            text(g, tip, mx + map.w - 2 - (int) (f_96547_.m_92895_(tip) * 0.6f), my + map.h + 2, TEXT, 0.6f);
        }
    }

    // Whether the detail carries per-list flag data.
    private static boolean hasLists(@Nullable RegionDetailPacket d) {
        // Only details that carry lists.flags offer the owners and members flag lists.
        return d != null && d.data().containsKey("lists.flags");
    }

    /** Decode a {@code key=value,...} list; entries without a value are skipped. */
    static Map<String, String> listValues(@Nullable RegionDetailPacket d, String key) {
        var out = new LinkedHashMap<String, String>();
        if (d == null) return out;
        // "a=1,b=,=c,d" gives a=1 and b with an empty value. "=c" has '=' at index 0 and "d" has
        // none, so both are dropped. A repeated key keeps its first position but takes the last
        // value.
        for (String pair : d.data().getOrDefault(key, "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return out;
    }

    /**
     * Splits on commas, skips empty names, keeps first-seen order and drops duplicates.
     */
    static Set<String> listNames(@Nullable RegionDetailPacket d, String key) {
        var out = new LinkedHashSet<String>();
        if (d == null) return out;
        for (String n : d.data().getOrDefault(key, "").split(","))
            if (!n.isEmpty()) out.add(n);
        return out;
    }

    // Values of the chosen list: the region's own flags for visitors.
    private Map<String, String> shownValues(@Nullable RegionDetailPacket d) {
        // Visitors, and any detail without list data, read the region's own flags; owners and
        // members read lists.owners or lists.members.
        if (hasLists(d) && !flagList.equals("visitors")) return listValues(d, "lists." + flagList);
        return d == null ? Map.of() : d.flags();
    }

    /**
     * Builds one flat list mixing category headers (String) and flags (Flag). A header goes in
     * each time a kept flag's category differs from the previous kept one, so headers follow
     * FlagRegistry.all() order.
     */
    private List<Object> flagRows(@Nullable RegionDetailPacket d) {
        var rows = new ArrayList<Object>();
        String category = null;

        boolean lists = hasLists(d) && !flagList.equals("visitors");
        // The owner and member lists show only the flags named in lists.flags.
        var playerFlags = listNames(d, "lists.flags");
        var shown = shownValues(d);
        // The owner and member lists keep only flags named in lists.flags. onlySet then drops any
        // flag with no value in the shown list.
        for (var f : FlagRegistry.all()) {
            if (lists && !playerFlags.contains(f.name())) continue;
            String value = shown.get(f.name());
            if (onlySet && value == null) continue;
            if (!f.category().equals(category)) {
                category = f.category();
                rows.add(category);
            }
            rows.add(f);
        }
        return rows;
    }

    /**
     * Draws the list chooser and filter chip, a summary line, then the scrolled rows. Each row
     * gets the control that fits its list, its flag kind and the view.
     */
    private void drawFlags(GuiGraphics g, int x, int y, @Nullable RegionDetailPacket d) {
        int px = x + PANE_X;
        int cy = y + CONTENT_Y;
        boolean lists = hasLists(d);
        // Without list data only the visitors list can be shown.
        if (!lists) flagList = "visitors";

        // The filter chip and summary start after the three list chips when they are shown, or at
        // the left edge otherwise.
        int lx = px + 4;
        if (lists) {
            String[] names = {"visitors", "owners", "members"};
            int[] colours = {TEXT, TQ, VIO};
            for (int i = 0; i < 3; i++) {
                String n = names[i];
                int w = 40;
                // Switching lists resets the scroll and forgets which flag was being edited.
                chip(g, lx, cy + 3, w, 10, Tr.t("list." + n), flagList.equals(n), colours[i], 0.5f, () -> {
                    flagList = n;
                    flagScroll = 0;
                    editingFlag = null;
                });
                lx += w + 2;
            }
            lx += 4;
        }

        // Toggling the filter rescrolls to the top because the row count changes.
        chip(g, lx, cy + 3, 48, 10, onlySet ? Tr.t("set_only") : Tr.t("all_flags"), onlySet, TQ, 0.5f, () -> {
            onlySet = !onlySet;
            flagScroll = 0;
        });

        var shownMap = shownValues(d);
        boolean visitors = flagList.equals("visitors");
        if (visitors) {
            // Unset is the registry size minus the region's own flags; inherited values are
            // counted separately.
            int set = d == null ? 0 : d.flags().size();
            int unset = FlagRegistry.all().size() - set;
            text(g, Tr.t("flags_summary", set, unset)
                    + (d != null && !d.inherited().isEmpty() ? Tr.t("flags_from_parent", d.inherited().size()) : ""), lx + 54, cy + 5, MUTED, 0.6f);
        } else {
            text(g, fit(Tr.t("list_hint." + flagList), paneW - (lx - px) - 60, 0.6f), lx + 54, cy + 5, MUTED, 0.6f);
        }

        // Read once per frame rather than per row.
        var buyer = listNames(d, "buyerFlags");
        var locked = listNames(d, "lists.locked");
        // Owner settings and per-list inheritance are read only when their list is shown;
        // otherwise empty maps stand in.
        var ownerSet = flagList.equals("members") ? listValues(d, "lists.memberSet") : Map.<String, String>of();
        var listUp = lists && !visitors ? listValues(d, "lists." + flagList + ".inherited") : Map.<String, String>of();

        var rows = flagRows(d);
        // Wide screens get a second line per flag with its hint.
        boolean hints = f_96543_ >= 440;
        // Rows are 16 high with hints or 12 without. The list gives up 18 pixels while a flag
        // value is typed, so the input bar does not cover the last row.
        int rowH = hints ? 16 : 12;
        int listTop = cy + 15;
        int listH = contentH - 17 - (inputMode == Input.FLAG_VALUE ? 18 : 0);
        int visible = listH / rowH;
        // Header rows count in rows.size(), so they scroll along with the flags.
        flagScroll = Mth.m_14045_(flagScroll, 0, Math.max(0, rows.size() - visible));

        // Rows are clipped to the list area while they are drawn.
        HoloScreen.scissor(g, px + 1, listTop, px + paneW - 1, listTop + listH);
        for (int i = 0; i < visible && i + flagScroll < rows.size(); i++) {
            var row = rows.get(i + flagScroll);
            int ry = listTop + i * rowH;
            // A header uses a full row slot but adds no controls.
            if (row instanceof String category) {
                text(g, category.toUpperCase(Locale.ROOT), px + 6, ry + 4, TQ, 0.6f);
                continue;
            }
            // flagRows adds only category strings and flags, so every row that is not a header is
            // a flag.
            var f = (Flag<?>) row;
            String value = shownMap.get(f.name());
            // The value this list falls back to, if any.
            String inherited = !visitors
                    ? listUp.get(f.name())
                    : d == null ? null : d.inherited().get(f.name());
            // The row being edited gets a tinted background that matches the open input.
            boolean editing = f.name().equals(editingFlag);
            if (editing) g.m_280509_(px + 1, ry, px + paneW - 1, ry + rowH, 0x2219d3b0);

            text(g, f.name(), px + 6, ry + 2, value != null ? TEXT : MUTED, 0.75f);

            // Locks are shown only in the members list.
            boolean lockedRow = flagList.equals("members") && locked.contains(f.name());
            if (hints) {
                // Second line: a lock, an owner's setting, what the list inherits, or the flag's hint.
                String hint;
                int colour;
                // The second line picks the first that applies: a member lock, an owner's setting
                // for members, the list's inheritance for an unset owner or member flag, and
                // otherwise the flag's hint or the parent's inherited value.
                if (lockedRow) {
                    hint = Tr.t("list_locked");
                    colour = BAD;
                } else if (ownerSet.containsKey(f.name())) {
                    hint = Tr.t("list_owner_set", ownSetWord(ownerSet.get(f.name())));
                    colour = GOLD;
                }
                else if (value == null && !visitors) {
                    hint = inherited != null
                            ? Tr.t("inherits", inherited)
                            : flagList.equals("owners")
                            ? (f instanceof StateFlag sf && sf.memberBypass()
                                ? Tr.t("list_inherit.owners_may")
                                : Tr.t("list_inherit.as_visitors"))
                            : Tr.t("list_inherit.as_owners");
                    colour = VIO;
                }
                else {
                    // An unset flag that inherits says so; otherwise the flag's own description.
                    hint = inherited != null && value == null ? Tr.t("inherits", inherited) : f.hint();
                    colour = inherited != null && value == null ? VIO : 0xff6f7788;
                }
                // Hint room leaves space for the controls on the right.
                int room = lists ? Math.min(320, (paneW - (f instanceof StateFlag ? 130 : 168)) * 2) : 320;
                // Room is in font pixels at scale 0.5, hence the doubling: a StateFlag in a
                // 338-wide pane with list data gets (338 - 130) * 2 = 416, capped at 320.
                text(g, f_96547_.m_92834_(hint, room), px + 6, ry + 9, colour, 0.5f);
            }

            // The buyer chip is offered only on the visitors list, with list data, outside the
            // remote view. It sends buyer-flag with no value whatever it shows, and the next
            // detail decides whether it draws on.
            if (lists && visitors && !remote()) {
                // Whether a buyer may set this flag.
                boolean on = buyer.contains(f.name());
                // Non-state flags move the chip further left, clear of the value text and the Edit
                // chip.
                int bx = f instanceof StateFlag ? px + paneW - 112 : px + paneW - 150;
                chip(g, bx, ry + 1, 30, 11, Tr.t("buyer_chip"), on, GOLD, 0.5f, () -> {
                    RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("buyer-flag", selected == null ? "" : selected, f.name(), ""));
                });
            }

            // Remote viewing shows the value as text; otherwise a list switch, a state
            // switch, or the value with an edit button.
            if (!visitors && !remote()) {
                // Owner and member lists always use the three-way list switch, whatever the flag's
                // kind.
                listSwitch(g, px + paneW - 78, ry + 1, value, f.name());
            } else if (remote()) {
                // The remote view shows the value as text: own value first, then the inherited
                // one, then not set.
                String shown = value != null ? value : inherited != null ? inherited : Tr.t("not_set");
                String clipped = f_96547_.m_92834_(shown, 110);
                text(g, clipped, px + paneW - 6 - (int) (f_96547_.m_92895_(clipped) * 0.6f), ry + 3,
                        value != null ? TEXT : MUTED, 0.6f);
            } else if (f instanceof StateFlag) {
                stateSwitch(g, px + paneW - 78, ry + 1, value, f.name());
            } else {
                // Own value first, then the inherited one, then the flag's default formatted, then
                // not set. Only an own value is drawn in TEXT.
                String shown = value != null ? value
                        : inherited != null ? inherited
                        : f.defaultValue() != null ? format(f) : Tr.t("not_set");
                int colour = value != null ? TEXT : MUTED;
                String clipped = f_96547_.m_92834_(shown, lists ? 60 : 110);
                // Simplifies to px + paneW - 48 minus the scaled width, so the text ends 48 pixels
                // from the pane's edge, clear of the Edit chip at paneW - 34.
                text(g, clipped, px + paneW - 80 - (int) (f_96547_.m_92895_(clipped) * 0.6f) + 72 - 40, ry + 3, colour, 0.6f);
                // The chip sets editingFlag before opening, because openInput keeps it and
                // closeInput clears it.
                chip(g, px + paneW - 34, ry + 1, 30, 11, Tr.t("edit"), editing, TQ, 0.6f, () -> {
                    editingFlag = f.name();
                    openInput(Input.FLAG_VALUE, value == null ? "" : value, f.hint());
                });
            }
        }
        // Ends the row clip before the scrollbar is drawn.
        g.m_280618_();

        // Same proportional bar as the region list, measured against this list's own height.
        if (rows.size() > visible) {
            int barH = Math.max(6, listH * visible / rows.size());
            int barY = listTop + (listH - barH) * flagScroll / Math.max(1, rows.size() - visible);
            g.m_280509_(px + paneW - 3, barY, px + paneW - 1, barY + barH, LINE);
        }
    }

    /**
     * Uses the raw type so the default value can go back into format without a cast.
     */
    private static String format(Flag f) {
        return f.format(f.defaultValue());
    }

    /**
     * Any value other than "allow" reads as deny.
     */
    private static String ownSetWord(String v) {
        return Tr.t("state." + ("allow".equals(v) ? "allow" : "deny"));
    }

    /**
     * Splits the content area into owners on the left and members on the right, with one add
     * button shared by both.
     */
    private void drawAccess(GuiGraphics g, int x, int y, @Nullable RegionDetailPacket d) {
        int px = x + PANE_X;
        int cy = y + CONTENT_Y;
        int half = paneW / 2;

        text(g, Tr.t("owners"), px + 6, cy + 5, TQ, 0.6f);
        text(g, Tr.t("members"), px + half + 6, cy + 5, VIO, 0.6f);
        text(g, Tr.t("may_edit_the_region_and_build"), px + 6, cy + 12, 0xff6f7788, 0.5f);
        text(g, Tr.t("may_build_and_pass_entry_rules"), px + half + 6, cy + 12, 0xff6f7788, 0.5f);

        if (d != null) {
            // Removal is sent by UUID, so a name change between frames does not matter.
            people(g, px + 4, cy + 20, half - 8, d.owners(), "remove-owner");
            people(g, px + half + 4, cy + 20, half - 8, d.members(), "remove-member");
        }
        if (inputMode != Input.PLAYER)
            button(g, px + 4, cy + contentH - 18, 100, 14, Tr.t("add_a_player"), TQ, () -> openInput(Input.PLAYER, "", Tr.t("player_name_then_own_or_mem")));
    }

    /**
     * Lists at most seven people, then an "n more" line; each row's x removes that person by UUID.
     */
    private void people(GuiGraphics g, int x, int y, int w, List<RegionDetailPacket.Person> list, String removeAction) {
        int rows = Math.min(list.size(), 7);
        for (int i = 0; i < rows; i++) {
            var p = list.get(i);
            int ry = y + i * 12;
            text(g, f_96547_.m_92834_(p.name(), (int)((w - 20) / 0.75f)), x + 2, ry + 2, TEXT, 0.75f);
            chip(g, x + w - 12, ry, 12, 11, "x", false, BAD, 0.6f, () -> act(removeAction, p.uuid().toString()));
        }
        if (list.isEmpty()) text(g, Tr.t("none"), x + 2, y + 2, MUTED, 0.75f);
        else if (list.size() > rows) text(g, Tr.t("n_more", list.size() - rows), x + 2, y + rows * 12 + 2, MUTED, 0.6f);
    }

    //SECTION: Ranks tab

    private void drawRanks(GuiGraphics g, int x, int y, @Nullable RegionDetailPacket d) {
        // Draws a grid of rank chips that toggle entry, plus a field for typing a rank by name.
        int px = x + PANE_X;
        int cy = y + CONTENT_Y;

        text(g, Tr.t("ranks_that_may_enter"), px + 6, cy + 5, TQ, 0.6f);
        text(g, d != null && !d.ranks().isEmpty()
                ? Tr.t("only_these_ranks_may_enter_besides_members")
                : Tr.t("any_rank_may_enter_entry_still_applies"), px + 6, cy + 12, 0xff6f7788, 0.5f);

        if (d == null) return;
        // Starts with the ranks the server offers and adds any rank the region already has that is
        // not among them, so it can still be removed.
        var available = new ArrayList<String>(d.availableRanks());
        for (String r : d.ranks()) if (!available.contains(r)) available.add(r);
        if (available.isEmpty())
            text(g, Tr.t("luckperms_was_not_found_on_this_server_so_no_ran"), px + 6, cy + 24, MUTED, 0.6f);

        // At least three columns, one per 86 pixels: a 338-wide pane gives 326 / 86 = 3, a
        // 600-wide pane gives 588 / 86 = 6.
        int cols = Math.max(3, (paneW - 12) / 86);
        int avail = contentH - 44;
        int rowsShown = Math.max(1, avail / 13);
        // Rounds up: 14 ranks in 3 columns make 5 rows.
        int rowsAll = (available.size() + cols - 1) / cols;
        rankScroll = Mth.m_14045_(rankScroll, 0, Math.max(0, rowsAll - rowsShown));
        // Covers only the ranks on visible rows: with 3 columns and rankScroll 2, i runs from 6 up
        // to 6 + rowsShown * 3.
        for (int i = rankScroll * cols; i < available.size() && i < (rankScroll + rowsShown) * cols; i++) {
            String rank = available.get(i);
            // A chip is on when d.ranks() holds the lower-cased rank name.
            boolean on = d.ranks().contains(rank.toLowerCase(Locale.ROOT));
            int col = i % cols;
            int row = i / cols - rankScroll;
            int bx = px + 6 + col * 86;
            int by = cy + 22 + row * 13;
            chip(g, bx, by, 82, 11, (on ? Tr.t("x") : "[ ] ") + f_96547_.m_92834_(rank, 90), on, VIO, 0.6f,
                    () -> act(on ? "remove-rank" : "add-rank", rank));
        }
        if (rowsAll > rowsShown) {
            // How many ranks are scrolled out of view, above and below together.
            int above = rankScroll * cols;
            // With 14 ranks, 3 columns, rankScroll 1 and 3 rows shown, 3 ranks are above and 14 -
            // 12 = 2 below, so the note says 5 more.
            int below = Math.max(0, available.size() - (rankScroll + rowsShown) * cols);
            String more = Tr.t("ranks_more", above + below);
            text(g, more, px + paneW - 6 - (int) (f_96547_.m_92895_(more) * 0.6f), cy + contentH - 13, MUTED, 0.6f);
        }

        // The typing button is hidden while a rank is being typed, so the bar shows only once.
        if (inputMode != Input.RANK)
            button(g, px + 4, cy + contentH - 18, 90, 14, Tr.t("type_a_rank"), VIO, () -> openInput(Input.RANK, "", Tr.t("luckperms_group_name_enter_to_add")));
    }

    // -----------------------------------------------------------------------

    private void drawBorder(GuiGraphics g, int x, int y, @Nullable RegionDetailPacket d) {
        // Draws this world's border card in the middle, with four link slots around it and the
        // plots card at the lower right. While a side is being picked, the edge picker replaces
        // the whole tab.
        int px = x + PANE_X;
        int cy = y + CONTENT_Y;
        var data = d == null ? Map.<String, String>of() : d.data();
        // Without a storage value the tab treats storage as off, which disables every link slot.
        String storage = data.getOrDefault("storage", "off");
        String size = data.get("borderSize");

        if (pickSide != null) {
            drawEdgePicker(g, px, cy, data, pickSide);
            return;
        }

        // Positions here are fixed offsets from the pane's left, not scaled to paneW.
        var tx = px + 93;
        var ty = cy + 36;
        var tw = 80;
        var th = 56;
        g.m_280509_(tx, ty, tx + tw, ty + th, 0x2219d3b0);
        frame(g, tx, ty, tw, th, TQ);
        text(g, fit(storage.equals("off") ? Tr.t("this_server") : storage, tw - 8, 0.75f), tx + 4, ty + 4, TQ, 0.75f);
        if (size == null) {
            text(g, Tr.t("no_border"), tx + 4, ty + 16, MUTED, 0.6f);
        } else {
            text(g, Tr.t("border_wide", size), tx + 4, ty + 16, TEXT, 0.6f);
            text(g, fit(Tr.t("border_around", whole(data.getOrDefault("borderX", "0")), whole(data.getOrDefault("borderZ", "0"))), tw - 8, 0.6f), tx + 4, ty + 25, MUTED, 0.6f);
        }
        // Prefills "size x z", the same format the BORDER input reads back, with trailing ".0"
        // removed.
        chip(g, tx + 4, ty + th - 13, 40, 10, size == null ? Tr.t("set") : Tr.t("change"), false, TQ, 0.5f, () ->
                openInput(Input.BORDER, size == null ? "" : size + " " + whole(data.getOrDefault("borderX", "0")) + " " + whole(data.getOrDefault("borderZ", "0")), Tr.t("border_hint")));

        // The four slots around it.
        var slot = 80;
        // Each slot is usable only when a border exists and storage is on.
        slot(g, data, "north", px + 93, cy + 2, slot, 30, size != null, storage);
        slot(g, data, "south", px + 93, cy + 96, slot, 30, size != null, storage);
        slot(g, data, "west", px + 4, cy + 36, 85, 56, size != null, storage);
        slot(g, data, "east", px + 177, cy + 36, 85, 56, size != null, storage);

        // With storage off, an explanation is drawn in the free top-left corner.
        if (storage.equals("off"))
            text(g, Tr.t("links_need_shared_storage"), px + 4, cy + 4, MUTED, 0.5f);

        drawPlotsCard(g, data, px + 177, cy + 96, 85, 30);
    }

    // Whether player plots are allowed here, and the plot limit.
    private void drawPlotsCard(GuiGraphics g, Map<String, String> data, int sx, int sy, int sw, int sh) {
        // Any rule ending in "refuses" draws the card in BAD; the rule text comes from this value
        // too.
        String rule = data.getOrDefault("plots.rule", "config_refuses");
        boolean allowed = !rule.endsWith("refuses");
        frame(g, sx, sy, sw, sh, allowed ? TQ : BAD);
        text(g, Tr.t("plots_here"), sx + 3, sy + 3, allowed ? TQ : BAD, 0.6f);

        String limit = data.get("plotLimit");
        // The limit chip shows its on state only when this world sets its own limit, and it edits
        // plotLimit through the DATA input.
        chip(g, sx + sw - 38, sy + 2, 36, 8, limit == null ? Tr.t("plots_max_config") : Tr.t("plots_max", limit),
                limit != null, GOLD, 0.5f, () ->
                        data("plotLimit", limit == null ? "" : limit, Tr.t("plot_limit_world_hint")));

        text(g, Tr.t("plots_rule." + rule), sx + 3, sy + 11, MUTED, 0.5f);
        // Allow, refuse, or follow the config.
        String own = data.getOrDefault("plotsInPvp", "");
        // Three equal chips in the 85-wide card: (85 - 8) / 3 = 25 each.
        int cw = (sw - 8) / 3;
        chip(g, sx + 2, sy + sh - 11, cw, 9, Tr.t("plots_allow"), own.equals("allow"), TQ, 0.5f, () -> act("plots-pvp", "allow"));
        chip(g, sx + 4 + cw, sy + sh - 11, cw, 9, Tr.t("plots_refuse"), own.equals("deny"), BAD, 0.5f, () -> act("plots-pvp", "deny"));
        chip(g, sx + 6 + 2 * cw, sy + sh - 11, cw, 9, Tr.t("plots_config"), own.isEmpty(), MUTED, 0.5f, () -> act("plots-pvp", "default"));
    }

    private static String whole(String number) {
        // "120.0" becomes "120"; "120.5" is left as it is.
        return number.endsWith(".0") ? number.substring(0, number.length() - 2) : number;
    }

    private void slot(GuiGraphics g, Map<String, String> data, String side, int sx, int sy, int sw, int sh, boolean hasBorder, String storage) {
        // A linked side draws its link instead of the link button.
        var edge = data.get("edge." + side);
        if (edge != null) {
            // The value is split on '|'. Field 0 is shown as the linked name, field 1 as a world,
            // field 2 as an edge, and an optional field 3 is appended unless it is "0". A field 4
            // equal to "theirs" changes the last line.
            var e = edge.split("\\|");
            g.m_280509_(sx, sy, sx + sw, sy + sh, 0x1ab58cff);
            frame(g, sx, sy, sw, sh, VIO);
            text(g, Tr.t("side." + side), sx + 3, sy + 3, MUTED, 0.5f);
            text(g, e[0], sx + 3, sy + 10, VIO, 0.6f);
            text(g, Tr.t("its_edge", Tr.t("edge." + e[2])) + (e.length > 3 && !"0".equals(e[3]) ? " - " + e[3] : ""), sx + 3, sy + 18, MUTED, 0.5f);
            // Taller slots also show the linked world and where players arrive.
            if (sh > 32) {
                text(g, worldShort(e[1]), sx + 3, sy + 26, MUTED, 0.5f);
                text(g, e.length > 4 && "theirs".equals(e[4]) ? Tr.t("made_on", e[0]) : Tr.t("arrive_16_in"), sx + 3, sy + 34, MUTED, 0.5f);
            }
            chip(g, sx + sw - 13, sy + 2, 11, 8, "x", false, BAD, 0.5f, () -> act("edge-unlink", side));
            return;
        }
        // An unusable slot still draws and explains why, but registers no Hit.
        boolean usable = hasBorder && !storage.equals("off");
        frame(g, sx, sy, sw, sh, usable ? LINE : 0xff1c2028);
        String label = usable ? Tr.t("link") : (hasBorder ? Tr.t("no_storage") : Tr.t("set_a_border"));
        text(g, label, sx + (sw - (int)(f_96547_.m_92895_(label) * 0.6f)) / 2, sy + sh / 2 - 6, usable ? TQ : 0xff4a5060, 0.6f);
        String sideName = Tr.t("side." + side);
        text(g, sideName, sx + (sw - (int)(f_96547_.m_92895_(sideName) * 0.5f)) / 2, sy + sh / 2 + 3, MUTED, 0.5f);
        // Clicking a usable empty slot opens the edge picker for that side.
        if (usable) hits.add(new Hit(sx, sy, sw, sh, () -> pickSide = side));
    }

    //SECTION: Border tab

    private static String worldShort(String id) {
        // Strips the ten-character "minecraft:" prefix, so "minecraft:overworld" shows as
        // "overworld"; other ids stay whole.
        return id.startsWith("minecraft:") ? id.substring(10) : id;
    }

    private void drawEdgePicker(GuiGraphics g, int px, int cy, Map<String, String> data, String side) {
        // The opposite side, such as south for north, is the edge that meets this one best.
        var match = switch (side) { case "north" -> "south"; case "south" -> "north"; case "east" -> "west"; default -> "east"; };
        text(g, Tr.t("edge_leads_to", Tr.t("side." + side)), px + 6, cy + 4, GOLD, 0.6f);
        chip(g, px + paneW - 44, cy + 2, 38, 10, Tr.t("cancel"), false, MUTED, 0.5f, () -> pickSide = null);

        // One row per free edge of each bordered world listed in the shared storage.
        int ry = cy + 16;
        int shown = 0;
        var rows = new ArrayList<String[]>();
        // Reads net.1, net.2 and so on, stopping at the first missing index.
        for (int i = 1; data.get("net." + i) != null; i++) {
            // A '|' is appended and the limit is -1, so a trailing empty field still exists as
            // w[3]. Entries whose field 2 is "0" or whose list of free edges is empty are skipped.
            var w = (data.get("net." + i) + "|").split("\\|", -1);
            if ("0".equals(w[2]) || w[3].isEmpty()) continue;
            for (String free : w[3].split(",")) rows.add(new String[]{w[0], w[1], free, w[2]});
        }
        // Edges opposite this side come first.
        rows.sort(Comparator.comparing((String[] r) -> !r[2].equals(match)).thenComparing(r -> r[0]));
        // The sort puts edges opposite this side first (false sorts before true), then orders by
        // field 0.
        for (var r : rows) {
            // At most ten rows are listed; the eleventh slot shows a note instead.
            if (shown++ >= 10) { text(g, Tr.t("more_border_link", side), px + 6, ry, MUTED, 0.5f); break; }
            boolean best = r[2].equals(match);
            text(g, r[0], px + 6, ry, VIO, 0.6f);
            text(g, Tr.t("picker_row", worldShort(r[1]), Tr.t("edge." + r[2]), r[3]), px + 70, ry, best ? TEXT : MUTED, 0.6f);
            // The link target carries the name, world and chosen edge; the side comes from the
            // picker.
            var target = r[0] + "|" + r[1] + "|" + r[2];
            hits.add(new Hit(px + 4, ry - 1, paneW - 8, 10, () -> {
                RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("edge-link", selected, side, target));
                pickSide = null;
            }));
            ry += 11;
        }
        if (rows.isEmpty()) {
            text(g, Tr.t("no_other_server_s_world_with_a_border_and_a_free"), px + 6, ry, MUTED, 0.6f);
            text(g, Tr.t("set_a_border_there_this_list_reads_the_shared_st"), px + 6, ry + 10, MUTED, 0.5f);
        }
    }

    //SECTION: Teleport tab

    private void drawTeleport(GuiGraphics g, int x, int y, @Nullable RegionDetailPacket d) {
        // Draws controls for the teleport and respawn points, then the trigger list and the
        // buttons for adding a trigger.
        int px = x + PANE_X;
        int cy = y + CONTENT_Y;
        String tp = d == null ? null : d.flags().get("teleport");
        String spawn = d == null ? null : d.flags().get("spawn");

        text(g, Tr.t("teleport_point"), px + 6, cy + 4, TQ, 0.6f);
        text(g, tp == null ? Tr.t("not_set_the_top_of_the_region_s_centre") : f_96547_.m_92834_(tp, 200), px + 80, cy + 4, tp == null ? MUTED : TEXT, 0.6f);
        // "here" asks for the player's current position; the Clear chips send an empty value.
        chip(g, px + 6, cy + 12, 44, 10, Tr.t("set_here"), false, TQ, 0.5f, () -> flag("teleport", "here"));
        chip(g, px + 54, cy + 12, 30, 10, Tr.t("clear"), false, BAD, 0.5f, () -> flag("teleport", ""));
        chip(g, px + 88, cy + 12, 24, 10, Tr.t("go"), false, MUTED, 0.5f, () -> act("teleport", ""));

        text(g, Tr.t("respawn_point"), px + 6, cy + 26, TQ, 0.6f);
        text(g, spawn == null ? Tr.t("not_set_normal_respawn") : f_96547_.m_92834_(spawn, 200), px + 80, cy + 26, spawn == null ? MUTED : TEXT, 0.6f);
        chip(g, px + 6, cy + 34, 44, 10, Tr.t("set_here"), false, TQ, 0.5f, () -> flag("spawn", "here"));
        chip(g, px + 54, cy + 34, 30, 10, Tr.t("clear"), false, BAD, 0.5f, () -> flag("spawn", ""));

        // Up to five triggers, each with a remove chip.
        text(g, Tr.t("triggers"), px + 6, cy + 50, GOLD, 0.6f);
        text(g, Tr.t("move_players_on_entering_leaving_a_timer_or_serv"), px + 50, cy + 50, 0xff6f7788, 0.5f);
        var data = d == null ? Map.<String, String>of() : d.data();
        int ry = cy + 59;
        int shown = 0;
        // Reads trigger.1 up to trigger.20 and stops at the first gap. Only five are drawn, and a
        // sixth turns into a note.
        for (int i = 1; i <= 20; i++) {
            String line = data.get("trigger." + i);
            if (line == null) break;
            if (shown++ >= 5) {
                text(g, Tr.t("more_triggers", selected), px + 6, ry, MUTED, 0.5f);
                ry += 8;
                break;
            }
            text(g, i + ". " + f_96547_.m_92834_(line, 380), px + 6, ry, TEXT, 0.5f);
            int index = i;
            // Removal is by 1-based index, the same number shown before the line.
            chip(g, px + paneW - 18, ry - 1, 12, 8, "x", false, BAD, 0.5f, () -> act("trigger-remove", String.valueOf(index)));
            ry += 8;
        }
        if (shown == 0) {
            text(g, Tr.t("none"), px + 6, ry, MUTED, 0.5f);
            ry += 8;
        }

        // The cause chips and Add button are hidden while a trigger is typed. Add prefills "here"
        // and uses a different hint for timers.
        if (inputMode != Input.TRIGGER) {
            String[] causes = {"enter", "exit", "timer", "shutdown"};
            for (int i = 0; i < causes.length; i++) {
                final String c = causes[i];
                chip(g, px + 6 + i * 46, ry + 2, 44, 10, Tr.t("cause." + c), triggerCause.equals(c), GOLD, 0.5f, () -> triggerCause = c);
            }
            chip(g, px + 6 + 184, ry + 2, 50, 10, Tr.t("add"), false, GOLD, 0.5f, () -> openInput(Input.TRIGGER, "here", triggerCause.equals("timer") ? Tr.t("trigger_hint_timer") : Tr.t("trigger_hint")));
        }

        text(g, Tr.t("cross_server_destinations_server_world_are_carri"), px + 6, cy + contentH - 10, 0xff6f7788, 0.5f);
    }

    //SECTION: Sale tab

    private void drawSale(GuiGraphics g, int x, int y, RegionListPacket.Summary s, @Nullable RegionDetailPacket d) {
        // A claim shows what was paid for it; plots for sale and open areas share one set of price
        // controls.
        int px = x + PANE_X;
        int cy = y + CONTENT_Y;
        var data = d == null ? Map.<String, String>of() : d.data();
        String type = s.type();

        if (type.equals("global")) {
            text(g, Tr.t("the_world_default_cannot_be_sold"), px + 6, cy + 6, MUTED, 0.75f);
            return;
        }

        // An owned claim shows what was paid for it and what its buyer may set.
        if (type.equals("claim")) {
            text(g, Tr.t("owned_claim"), px + 6, cy + 5, VIO, 0.6f);
            // A coin amount wins over boughtFor, which is always shown in pieces.
            String paid = data.containsKey("boughtCoins")
                    ? Tr.t("worth_copper", data.get("boughtCoins"))
                    : money(data, data.getOrDefault("boughtFor", "?"), "pieces");
            text(g, Tr.t("bought_for_origin", paid, data.getOrDefault("origin", "?")), px + 6, cy + 13, TEXT, 0.75f);
            text(g, Tr.t("the_owner_gives_it_up_with_claim_abandon_an_admi"), px + 6, cy + 24, 0xff6f7788, 0.5f);
            text(g, fit(Tr.t("buyer_may_set", buyerText(data)), paneW - 12, 0.6f), px + 6, cy + 36, GOLD, 0.6f);
            text(g, Tr.t("buyer_chips_hint"), px + 6, cy + 44, 0xff6f7788, 0.5f);
            return;
        }

        // The look button opens a separate screen and returns to this one.
        int bw = 34;
        chip(g, px + paneW - bw - 6, cy + 3, bw, 10, Tr.t("look.button"), false, GOLD, 0.5f,
                () -> {
                    if (f_96541_ != null) f_96541_.m_91152_(new PlotLookScreen(s.id(), this));
                });

        text(g, Tr.t("plot_for_sale"), px + 6, cy + 5, GOLD, 0.6f);
        text(g, Tr.t("a_fixed_price_for_this_whole_region_the_buyer_be"), px + 6, cy + 12, 0xff6f7788, 0.5f);
        String price = data.getOrDefault("price", "0");
        // Prices are in coins unless the currency is pieces.
        boolean coins = !data.getOrDefault("currency", "pieces").equals("pieces");
        // Prices follow the region's currency, because money is given no currency here.
        text(g, type.equals("plot_for_sale") ? Tr.t("for_sale_at", money(data, price, null)) : Tr.t("not_for_sale"),
                px + 6, cy + 20, type.equals("plot_for_sale") ? TEXT : MUTED, 0.75f);
        button(g, px + 6, cy + 31, 70, 12, Tr.t("set_price"), GOLD, () ->
                data("price", price, coins ? Tr.t("price_in_coins_0_takes_it_off_sale")
                        : Tr.t("price_in_shatter_pieces_0_takes_it_off_sale")));

        // One chip per coin tier; clicking the chosen one goes back to the default.
        if (coins) {
            // Tiers come as a comma-separated list; clicking the chosen one sends default.
            String own = data.getOrDefault("coinTier", "");
            int cx = px + 82;
            for (String tier : data.getOrDefault("coinTiers", "").split(",")) {
                if (tier.isEmpty()) continue;
                chip(g, cx, cy + 32, 30, 10, Tr.t("coin_tier." + tier), tier.equals(own), GOLD, 0.5f, () ->
                        RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("set-data", selected,
                                "coinTier", tier.equals(own) ? "default" : tier)));
                cx += 32;
            }
        }

        // Open area: players outline their own plot inside and pay per block.
        text(g, Tr.t("open_area"), px + 6, cy + 52, GOLD, 0.6f);
        text(g, Tr.t("players_outline_their_own_plot_inside_and_pay_pe"), px + 6, cy + 59, 0xff6f7788, 0.5f);
        // Minimum and maximum sizes show the config text when unset, while their inputs open
        // empty.
        String cost = data.getOrDefault("costPerBlock", "0");
        String lo = data.getOrDefault("minSize", Tr.t("config"));
        String hi = data.getOrDefault("maxSize", Tr.t("config"));
        text(g, type.equals("open_for_buying")
                ? Tr.t("open_cost", money(data, cost, null), lo, hi)
                : Tr.t("not_open"),
                px + 6, cy + 67, type.equals("open_for_buying") ? TEXT : MUTED, 0.75f);
        button(g, px + 6, cy + 78, 70, 12, Tr.t("set_cost"), GOLD, () ->
                data("costPerBlock", cost, coins ? Tr.t("coins_per_block_of_ground_0_closes_the_area")
                        : Tr.t("shatter_pieces_per_block_of_ground_0_closes_the")));
        button(g, px + 80, cy + 78, 56, 12, Tr.t("min_size"), MUTED, () ->
                data("minSize", data.getOrDefault("minSize", ""), Tr.t("smallest_side_in_blocks_empty_uses_the_config")));
        button(g, px + 140, cy + 78, 56, 12, Tr.t("max_size"), MUTED, () ->
                data("maxSize", data.getOrDefault("maxSize", ""), Tr.t("largest_side_in_blocks_empty_uses_the_config")));

        text(g, fit(Tr.t("buyer_may_set", buyerText(data)), paneW - 12, 0.6f), px + 6, cy + 96, GOLD, 0.6f);
        text(g, Tr.t("buyer_chips_hint"), px + 6, cy + 103, 0xff6f7788, 0.5f);

        text(g, Tr.t("buying_happens_in_bsp_core_s_shop_screen_or_with"), px + 6, cy + 110, 0xff6f7788, 0.5f);

        // Plot limit for this region.
        String limit = data.get("plotLimit");
        text(g, limit == null ? Tr.t("plot_limit_none") : Tr.t("plot_limit_is", limit), px + 6, cy + 120,
                limit == null ? MUTED : TEXT, 0.6f);
        chip(g, px + paneW - 40, cy + 118, 34, 10, Tr.t("edit"), false, GOLD, 0.5f,
                () -> data("plotLimit", limit == null ? "" : limit, Tr.t("plot_limit_hint")));
    }

    // What a buyer may set, as shown text.
    private static String buyerText(Map<String, String> data) {
        // Without a playerFlags key, an empty list reads as the config list; with it, an empty
        // list means a buyer may set nothing. Commas gain a space for display.
        String list = data.getOrDefault("buyerFlags", "");
        if (!data.containsKey("playerFlags")) return list.isEmpty() ? Tr.t("the_config_list") : list.replace(",", ", ");
        return list.isEmpty() ? Tr.t("buyer_nothing") : list.replace(",", ", ");
    }

    //SECTION: Mine tab

    private void drawMine(GuiGraphics g, int x, int y, RegionListPacket.Summary s, @Nullable RegionDetailPacket d) {
        // Regions that are not mines get a button to make them one; a mine gets its fill table,
        // reset controls and back warp.
        int px = x + PANE_X;
        int cy = y + CONTENT_Y;

        if (s.type().equals("global")) {
            text(g, Tr.t("the_world_default_cannot_be_a_mine"), px + 6, cy + 6, MUTED, 0.75f);
            return;
        }
        if (!s.type().equals("mine")) {
            text(g, Tr.t("not_a_mine_a_mine_refills_itself_with_the_blocks"), px + 6, cy + 6, MUTED, 0.6f);
            text(g, Tr.t("making_it_a_mine_allows_breaking_and_refuses_pla"), px + 6, cy + 14, 0xff6f7788, 0.5f);
            button(g, px + 6, cy + 26, 90, 12, Tr.t("make_this_a_mine"), GOLD, () -> act("mine-create", ""));
            // A fill table kept from before, if any.
            String kept = d == null ? "" : d.data().getOrDefault("fill", "");
            if (!kept.isEmpty()) {
                // Counts entries split on ';' without checking their format.
                text(g, Tr.t("mine_kept", kept.split(";").length), px + 6, cy + 42, TEXT, 0.6f);
                text(g, Tr.t("mine_kept_back"), px + 6, cy + 50, 0xff6f7788, 0.5f);
            }
            return;
        }

        var data = d == null ? Map.<String, String>of() : d.data();
        text(g, Tr.t("fill_table"), px + 6, cy + 5, GOLD, 0.6f);
        text(g, Tr.t("the_heaviest_block_fills_the_mine_the_others_gro"), px + 70, cy + 5, 0xff6f7788, 0.5f);

        String fill = data.getOrDefault("fill", "");
        int total = 0;
        var rows = new ArrayList<String[]>();
        // Entries are "block=weight" separated by ';'. "minecraft:stone=90;minecraft:coal_ore=10"
        // gives a total of 100, so the rows show 90.0% and 10.0%.
        if (!fill.isEmpty()) {
            for (String part : fill.split(";")) {
                // Splits at the last '=', and skips an entry when there is none or it comes first.
                int eq = part.lastIndexOf('=');
                if (eq <= 0) continue;
                rows.add(new String[]{part.substring(0, eq), part.substring(eq + 1)});
                // A weight that is not an integer still lists its block but adds nothing to the
                // total and shows 0.0%.
                try { total += Integer.parseInt(part.substring(eq + 1)); } catch (NumberFormatException ignored) {}
            }
        }

        int ry = cy + 14;
        if (rows.isEmpty()) {
            text(g, Tr.t("empty_add_blocks_below_e_g_minecraft_stone_90_mi"), px + 6, ry, MUTED, 0.6f);
            ry += 9;
        }
        // Only seven rows are drawn, followed by a count of the rest.
        for (int i = 0; i < rows.size() && i < 7; i++) {
            var row = rows.get(i);
            int w = 0;
            try { w = Integer.parseInt(row[1]); } catch (NumberFormatException ignored) {}
            text(g, f_96547_.m_92834_(row[0], 180), px + 6, ry, TEXT, 0.6f);
            // The block named by mineFiller is marked as the rest and highlighted.
            boolean isRest = row[0].equals(data.getOrDefault("mineFiller", ""));
            // Each block's share of the total weight, as a percentage.
            String share = String.format(Locale.ROOT, "%.1f%%", total > 0 ? 100.0 * w / total : 0);
            text(g, isRest ? share + "  " + Tr.t("fill.rest") : share, px + 130, ry, isRest ? GOLD : MUTED, 0.6f);
            String block = row[0];
            // Removal sends the block with weight 0.
            chip(g, px + 176, ry - 1, 12, 8, "x", false, BAD, 0.5f, () ->
                    RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("mine-add", selected == null ? "" : selected, block, "0")));
            ry += 8;
        }
        if (rows.size() > 7) {
            text(g, Tr.t("more_mine", rows.size() - 7), px + 6, ry, MUTED, 0.5f);
            ry += 8;
        }
        button(g, px + 6, ry + 1, 70, 11, Tr.t("fill.edit"), GOLD, () -> {
            if (f_96541_ != null && selected != null)
                f_96541_.m_91152_(new MineFillScreen(selected, this));
        });
        // Reset interval, manual reset, spawn and shell.
        int ty = cy + 86;
        text(g, Tr.t("reset"), px + 6, ty, GOLD, 0.6f);
        // The secs default of -1 and interval default of 0 both mean no automatic reset.
        String secs = data.getOrDefault("secondsToReset", "-1");
        String interval = data.getOrDefault("intervalSeconds", "0");
        text(g, ("-1".equals(secs) || "0".equals(interval))
                ? Tr.t("no_automatic_reset")
                : Tr.t("reset_every", interval, secs), px + 40, ty, TEXT, 0.6f);
        button(g, px + 6, ty + 9, 56, 11, Tr.t("interval"), MUTED, () ->
                openInput(Input.MINE_INTERVAL, "0".equals(interval) ? "" : interval,
                        Tr.t("seconds_between_resets_empty_stops_them")));
        button(g, px + 66, ty + 9, 60, 11, Tr.t("reset_now"), BAD, () -> act("mine-reset", ""));
        button(g, px + 130, ty + 9, 56, 11,
                Boolean.parseBoolean(data.getOrDefault("hasSpawn", "false")) ? Tr.t("move_spawn") : Tr.t("set_spawn"),
                TQ, () -> act("mine-spawn", ""));
        button(g, px + 190, ty + 9, 70, 11,
                Boolean.parseBoolean(data.getOrDefault("hasShell", "false")) ? Tr.t("resize_shell") : Tr.t("make_shell"),
                MUTED, () -> openInput(Input.MINE_SHELL, "5",
                        Tr.t("blocks_around_the_mine_where_only_the_mine_can_b")));
        text(g, Tr.t("players_inside_are_moved_to_the_spawn_or_above_t"), px + 6, ty + 23, 0xff6f7788, 0.5f);

        // The back warp row is left out when the input bar would cover it.
        String back = data.getOrDefault("backWarp", "");
        int by = ty + 31;
        if (inputMode == Input.NONE || by + 18 <= cy + contentH - 18) {
            text(g, Tr.t("back_warp"), px + 6, by + 2, GOLD, 0.6f);
            text(g, back.isEmpty() ? Tr.t("back_warp_none") : f_96547_.m_92834_(back, 150),
                    px + 56, by + 2, back.isEmpty() ? MUTED : TEXT, 0.6f);
            button(g, px + 150, by, 30, 11, Tr.t("set"), TQ, () ->
                    openInput(Input.MINE_BACKWARP, back, Tr.t("back_warp_input")));
            if (!back.isEmpty())
                button(g, px + 184, by, 36, 11, Tr.t("clear"), BAD, () -> act("mine-backwarp", "none"));
            text(g, Tr.t("back_warp_hint"), px + 6, by + 13, 0xff6f7788, 0.5f);
        }
    }

    private static String money(Map<String, String> data, String amount, @Nullable String currency) {
        // A null currency reads the region's own, and pieces is the default.
        String c = currency != null ? currency : data.getOrDefault("currency", "pieces");
        if (c.equals("pieces")) return Tr.t("amount_pieces", amount);
        String tier = Tr.t("coin_tier." + c).toLowerCase(Locale.ROOT);
        // An amount of exactly "1" takes the singular text.
        return amount.equals("1") ? Tr.t("amount_coin", amount, tier) : Tr.t("amount_coins", amount, tier);
    }

    //SECTION: Entering values

    private void data(String key, String current, String hint) {
        // An edited value of "0" opens as an empty field, and submitInput sends an empty field
        // back as "0".
        editingData = key;
        openInput(Input.DATA, current.equals("0") ? "" : current, hint);
    }

    private void flag(String name, String value) {
        // Sends nothing while nothing is selected.
        if (selected != null)
            RegionNetwork.CHANNEL.sendToServer(new RegionActionPacket("flag", selected, name, value));
    }

    // -----------------------------------------------------------------------

    private void drawInfo(GuiGraphics g, int x, int y, RegionListPacket.Summary s, @Nullable RegionDetailPacket d) {
        // Name, type, priority, parent and corners, each editable unless the region is the world
        // default or the view is remote.
        int px = x + PANE_X;
        int cy = y + CONTENT_Y;

        text(g, Tr.t("name"), px + 6, cy + 5, TQ, 0.6f);
        text(g, s.name(), px + 6, cy + 12, TEXT, 0.75f);
        boolean ro = remote();
        if (!ro) chip(g, px + 110, cy + 10, 30, 11, Tr.t("edit"), false, TQ, 0.6f, () -> openInput(Input.NAME, s.name(), Tr.t("display_name_enter_to_save")));

        boolean global = s.type().equals("global");

        text(g, Tr.t("type"), px + 6, cy + 26, TQ, 0.6f);
        var types = new String[]{"protected", "plot_for_sale", "open_for_buying", "claim", "mine"};
        for (int i = 0; i < types.length; i++) {
            String t = types[i];
            int colour = 0xff000000 | typeColour(t);
            // A null action leaves the chips unclickable for the world default and the remote
            // view.
            chip(g, px + 6 + i * 50, cy + 33, 48, 11, Tr.t("type." + t), s.type().equals(t), colour, 0.6f, global || ro ? null : () -> act("type", t));
        }

        text(g, Tr.t("priority_label") + (global ? Tr.t("lowest_world_default") : String.valueOf(s.priority())), px + 6, cy + 49, TQ, 0.6f);
        if (!global && !ro) {
            int[] steps = {-10, -1, 1, 10};
            for (int i = 0; i < steps.length; i++) {
                int step = steps[i];
                // Sends an absolute priority worked out from the listed value: priority 5 with +10
                // sends 15. Two clicks before a new list arrives both start from the same listed
                // value.
                chip(g, px + 110 + i * 26, cy + 47, 24, 11, (step > 0 ? "+" : "") + step, false, TEXT, 0.6f, () -> act("priority", String.valueOf(s.priority() + step)));
            }
            text(g, Tr.t("higher_wins_where_regions_overlap"), px + 6, cy + 56, 0xff6f7788, 0.5f);
        }

        text(g, Tr.t("parent_label") + (s.parent() == null ? Tr.t("none") : s.parent()), px + 6, cy + 66, TQ, 0.6f);
        if (!global && !ro) {
            chip(g, px + 110, cy + 64, 30, 11, Tr.t("set_small"), false, TQ, 0.6f, () -> openInput(Input.PARENT, s.parent() == null ? "" : s.parent(), Tr.t("parent_region_id_enter_to_set_empty_for_none")));
            text(g, Tr.t("unset_flags_take_the_parent_s_values"), px + 6, cy + 73, 0xff6f7788, 0.5f);
        }

        // Regions whose bounds are null span the whole world and get no size section.
        if (s.bounds() != null) drawSize(g, px, cy + 83, s, ro);

        if (d != null) {
            // The minutes since the last change are counted from updatedAt by integer division.
            text(g, Tr.t("version_changed", d.version(), (System.currentTimeMillis() - d.updatedAt()) / 60000), px + 150, cy + 5, 0xff6f7788, 0.5f);
            if (!d.inherited().isEmpty())
                text(g, Tr.t("inherited_from_parent", d.inherited().size()), px + 150, cy + 12, VIO, 0.5f);
        }
        text(g, "__global__".equals(s.id()) ? Tr.t("the_world_default_applies_everywhere_no_other_re") : "", px + 6, cy + 86, MUTED, 0.5f);
    }

    private void drawSize(GuiGraphics g, int px, int top, RegionListPacket.Summary s, boolean ro) {
        // Shows the corners as text when remote, a hint when there are no corners, and six
        // coordinate boxes otherwise, with corner buttons in a column on the right.
        var b = s.bounds();
        text(g, Tr.t("size"), px + 6, top, TQ, 0.6f);
        boolean none = Region.noCorners(b);

        // The corner buttons stack in a column to the right of the fields.
        int bx = px + 150;
        int bw = paneW - 156;
        if (ro) {
            text(g, none ? Tr.t("no_corners_yet")
                    : Tr.t("bounds_from_to", b.min().m_123344_(), b.max().m_123344_()),
                    px + 6, top + 8, none ? GOLD : TEXT, 0.6f);
            return;
        }

        if (none) {
            text(g, Tr.t("no_corners_yet"), px + 6, top + 9, GOLD, 0.6f);
            text(g, Tr.t("no_corners_hint"), px + 6, top + 17, MUTED, 0.5f);
        } else {
            // Refills the boxes only when the region or its bounds change, so partial edits last
            // from frame to frame until the server sends new bounds.
            if (!s.id().equals(sizeFor) || !b.equals(sizeFrom)) fillSize(s.id(), b);

            // Two rows, "from" and "to", one for each opposite corner.
            int[] values = {b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()};
            for (int i = 0; i < 6; i++) {
                // Three columns 38 pixels apart and two rows 13 apart: index 4 goes to the second
                // column of the "to" row.
                int fx = px + 30 + (i % 3) * 38;
                int fy = top + 9 + (i / 3) * 13;
                if (i % 3 == 0)
                    text(g, i == 0 ? Tr.t("size_from") : Tr.t("size_to"), px + 6, fy + 2, MUTED, 0.5f);
                var box = sizeBox[i];
                inset(g, fx - 2, fy - 1, 36, 11);
                // Outline the focused field, and fields edited away from the region's value.
                if (box.m_93696_()) frame(g, fx - 2, fy - 1, 36, 11, TQ);
                else if (!box.m_94155_().equals(String.valueOf(values[i]))) frame(g, fx - 2, fy - 1, 36, 11, GOLD);
                // The boxes are repositioned and shown again each frame, since draw hid them.
                box.m_252865_(fx);
                box.m_253211_(fy + 1);
                box.m_94194_(true);
            }
            // Axis labels under the field columns.
            text(g, "x", px + 44, top + 35, 0xff6f7788, 0.5f);
            text(g, "y", px + 82, top + 35, 0xff6f7788, 0.5f);
            text(g, "z", px + 120, top + 35, 0xff6f7788, 0.5f);
            text(g, Tr.t("bounds_size", b.sizeX(), b.sizeY(), b.sizeZ(), b.volume(), b.area()), px + 6, top + 42, MUTED, 0.5f);
            text(g, Tr.t("size_hint"), px + 6, top + 49, 0xff6f7788, 0.5f);
            String fill = f_96541_ != null && f_96541_.f_91073_ != null
                    ? Tr.t("vertical_fill_range", f_96541_.f_91073_.m_141937_(), f_96541_.f_91073_.m_151558_() - 1)
                    : Tr.t("vertical_fill");
            // The vertical-fill label shows the world's height range when a level is loaded.
            chip(g, bx, top + 8, bw, 11, fill, true, GOLD, 0.6f, () -> act("vfill", ""));
        }
        // Without corners these two buttons move up to where the fill button would be.
        chip(g, bx, top + (none ? 8 : 21), bw, 11, Tr.t("set_corners_on_map"), false, TQ, 0.6f, () -> act("corners", ""));
        chip(g, bx, top + (none ? 21 : 34), bw, 11, Tr.t("use_wand_selection"), false, MUTED, 0.6f, () -> act("redefine", ""));

    }


    private void fillSize(String id, Cuboid b) {
        // Refilling also unfocuses every box, which discards any partial edit.
        int[] values = {b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()};
        for (int i = 0; i < 6; i++) {
            sizeBox[i].m_94144_(String.valueOf(values[i]));
            sizeBox[i].m_93692_(false);
        }
        sizeFor = id;
        sizeFrom = b;
    }

    // Enter sends the new size; a field left blank keeps its current value.
    private void submitSize() {
        // Sends only for the region the boxes were filled from, so an edit never goes to a newly
        // selected region.
        if (sizeFrom == null || sizeFor == null || !sizeFor.equals(selected)) return;

        int[] values = {sizeFrom.minX(), sizeFrom.minY(), sizeFrom.minZ(), sizeFrom.maxX(), sizeFrom.maxY(), sizeFrom.maxZ()};
        var out = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            String v = sizeBox[i].m_94155_().trim();
            // An empty box or a lone "-" keeps the stored coordinate: bounds 0 64 0 to 10 80 10
            // with boxes "", "-", "5", "12", "", "" send "0 64 5 12 80 10".
            out.append(i == 0 ? "" : " ").append(v.isEmpty() || v.equals("-") ? String.valueOf(values[i]) : v);
            sizeBox[i].m_93692_(false);
        }
        // Focus is dropped so that later keys are not sent to a corner box.
        m_7522_(null);
        act("resize", out.toString());
    }

    // -----------------------------------------------------------------------

    // -- Mouse and keyboard -------------------------------------------------

    @Override
    protected boolean onClick(double mx, double my, int button) {
        // The base handler goes first, so widgets get their clicks before any Hit. pressed is set
        // before the action runs, which makes the control flash on the next frame.
        if (super.onClick(mx, my, button)) return true;
        for (var h : hits) {
            if (h.contains(mx, my)) {
                pressed = h;
                pressedAt = Util.m_137550_();
                h.action().run();
                return true;
            }
        }
        // The pane's footer row is spared, so the second Delete click still finds confirmDelete
        // set.
        if (!(mx >= left() + PANE_X && my >= top() + winH - 32 && my < top() + winH - 18)) confirmDelete = false;
        return false;
    }

    @Override
    protected boolean onScroll(double mx, double my, double delta) {
        // One step per scroll event in its direction. Out-of-range offsets are fixed by the next
        // draw's clamp.
        int x = left();
        int y = top();
        if (mx >= x + LIST_X && mx < x + LIST_X + LIST_W && my >= y + LIST_Y && my < y + LIST_Y + listH) {
            listScroll -= (int) Math.signum(delta);
            return true;
        }
        if (mx >= x + PANE_X && mx < x + PANE_X + paneW && my >= y + CONTENT_Y && my < y + CONTENT_Y + contentH) {
            if (tab == 0) {
                // Zooming by hand makes later reframing keep the zoom.
                zoomedByHand = true;
                map.zoom(delta > 0 ? -1 : 1);
            } else if (tab == 1) {
                flagScroll -= (int) Math.signum(delta);
            } else if (tab == 3) {
                rankScroll -= (int) Math.signum(delta);
            }
            return true;
        }
        return super.onScroll(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // A corner field: Enter commits the size, Escape puts the box back rather than
        // closing the screen around an edit that was never saved.
        for (var b : sizeBox) {
            // Only a visible, focused corner box takes these keys.
            if (b.m_94213_() && b.m_93696_()) {
                // 257 and 335 are treated as Enter and 256 as Escape, as in the input handling
                // below.
                if (keyCode == 257 || keyCode == 335) { submitSize(); return true; }
                if (keyCode == 256 && sizeFor != null && sizeFrom != null) {
                    fillSize(sizeFor, sizeFrom);
                    m_7522_(null);
                    return true;
                }
            }
        }
        if (inputMode != Input.NONE && input.m_93696_()) {
            if (keyCode == 257 || keyCode == 335) { // Enter
                // Enter in PLAYER mode adds a member; adding an owner needs the own button.
                if (inputMode == Input.PLAYER) addPerson("add-member");
                else submitInput();
                return true;
            }
            if (keyCode == 256) { // Escape closes the input, not the screen
                closeInput();
                return true;
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /** Open the plot map pre-focused on the currently selected region. */
    private void openMap() {
        // Stores the selection in PlotMapScreen.focusNext, then requests a view of the player's
        // current level, or an empty id with no level.
        PlotMapScreen.focusNext = selected;
        RegionNetwork.CHANNEL.sendToServer(PlotMapActionPacket.simple("view",
                f_96541_ == null || f_96541_.f_91073_ == null ? "" : f_96541_.f_91073_.m_46472_().m_135782_().toString(), true));
    }

    @Override
    public void m_7379_() {
        // Leave the remote view when closing.
        if (remote()) send(new RegionActionPacket("view-server", "", "", ""));
        // remote() still reads the list held locally, so while remote the plot map is not reopened
        // even after the request to leave has been sent.
        super.m_7379_();
        if (returnToMap && !remote()) openMap();
    }

}
