/*
 * Shows the player's claims one at a time: a map around the plot, the people who may build, and
 * the rules the server lets the owner change. Every click becomes a ClaimActionPacket for the
 * selected claim. onOpen, onList and onDetail take server packets and only adjust the selection,
 * the give-up guard and the map framing. draw reads the cached list and detail from RegionClient
 * on every frame and rebuilds the hits list, and onClick runs the first hit under the cursor. One
 * shared text box serves both adding a member and editing a message, and inputMode says which.
 */
package com.tortavik.bsp_region_guard.client;

import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.flag.Flag;
import com.tortavik.bsp_region_guard.flag.FlagRegistry;
import com.tortavik.bsp_region_guard.flag.StateFlag;
import com.tortavik.bsp_region_guard.network.ClaimActionPacket;
import com.tortavik.bsp_region_guard.network.ClaimOpenPacket;
import com.tortavik.bsp_region_guard.network.RegionDetailPacket;
import com.tortavik.bsp_region_guard.network.RegionListPacket;
import com.tortavik.bsp_region_guard.network.RegionNetwork;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The claim owner's own page: see your plots, what is around them, who may
 * build there, and change the rules the admin allows on them.
 */
public class ClaimScreen extends HoloScreen
{
    /**
     * Panel size in pixels. left() and top() centre it, so on a window 854 wide the panel starts
     * at (854 - 420) / 2 = 217.
     */
    private static final int W = 420;
    private static final int H = 236;

    /**
     * Colours are packed with alpha in the top byte, then red, green and blue. chip() keeps the
     * low 24 bits and swaps in an alpha of 0x22 to tint an active chip, so TQ becomes 0x2219D3B0.
     */
    private static final int BG = 0xF010151C;
    private static final int INSET = 0xFF0C0E12;
    private static final int LINE = 0xFF2A2F3A;
    private static final int TQ = 0xFF19D3B0;
    private static final int VIO = 0xFFB58CFF;
    private static final int GOLD = 0xFFFFD23A;
    private static final int BAD = 0xFFFF6B5C;
    private static final int TEXT = 0xFFE6EAF2;
    private static final int MUTED = 0xFF9AA3B5;
    private static final int HINT = 0xFF6F7788;

    /**
     * Offsets of the map and the right column from the panel's top-left corner. RIGHT_W works out
     * to 420 - 190 - 8 = 222.
     */
    private static final int MAP_X = 8, MAP_Y = 24;
    private static final int RIGHT_X = 190, RIGHT_W = W - RIGHT_X - 8;

    /** A clickable area and what a click on it does. */
    private record Hit(int x, int y, int w, int h, Runnable action)
    {
        /**
         * The test is half-open on both axes. With x 10 and w 60, a point at 69.9 is inside and a
         * point at 70 is not.
         */
        boolean contains(double mx, double my)
        {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /** A sentence for a rule's allow/deny/nothing toggle. */
    private static final Map<String, String> SENTENCES = new LinkedHashMap<>();

    /** Messages get an edit line rather than a toggle. */
    private static final Map<String, String> MESSAGES = new LinkedHashMap<>();
    /**
     * Member rules in display order. drawMemberRules walks only this map, so only names listed
     * here can appear as member toggles.
     */
    private static final Map<String, String> MEMBER_SENTENCES = new LinkedHashMap<>();

    /**
     * Rebuilt from scratch on every draw, so a click always acts on what the last frame showed.
     * When areas overlap, the one added earlier wins.
     */
    private final List<Hit> hits = new ArrayList<>();

    private final RegionMap map = RegionMap.create();

    /**
     * Id of the claim being shown. It is null when the player has none, or when it left the list
     * and no fallback claim exists.
     */
    @Nullable
    private String selected;
    /**
     * Flag names the server lets the owner change. draw sorts them into switches, messages and
     * others.
     */
    private List<String> allowed;
    /**
     * Claim limit from the open packet. It is only shown in the claims-used line of the empty
     * page.
     */
    private int limit;
    /**
     * Two-step guard for abandoning: the first click on the give-up chip sets it, and the second
     * sends the action. select, onOpen, onList and any click that hits nothing clear it.
     */
    private boolean confirmGiveUp;
    /** Visitor rules and member rules have different toggle paths. */
    private boolean memberRules;
    /** Once the player has zoomed, stop following their plot around. */
    private boolean zoomedByHand;

    /** One text box, reused for adding a member and for writing a message. */
    private EditBox input;
    /**
     * NONE means no box is open. The key handler only intercepts keys while the mode is something
     * else.
     */
    private Input inputMode = Input.NONE;
    /**
     * Flag whose message is being edited. It only matters in MESSAGE mode, and closeInput clears
     * it.
     */
    @Nullable
    private String editingMessage;

    private enum Input
    {
        NONE, PLAYER, MESSAGE
    }

    /**
     * LinkedHashMap keeps insertion order, and that order is the order in which member rules are
     * drawn. Visitor switches follow the order of the allowed list instead.
     */
    static
    {
        SENTENCES.put("entry", "strangers_may_enter");
        SENTENCES.put("exit", "strangers_may_leave");
        SENTENCES.put("chest-access", "strangers_may_open_chests");
        SENTENCES.put("use", "strangers_may_use_doors_and_switches");
        SENTENCES.put("interact", "strangers_may_use_machines_and_animals");
        SENTENCES.put("ride", "strangers_may_ride");
        SENTENCES.put("sleep", "strangers_may_sleep_here");
        SENTENCES.put("block-break", "strangers_may_break_blocks");
        SENTENCES.put("block-place", "strangers_may_place_blocks");
        SENTENCES.put("build", "strangers_may_build");
        SENTENCES.put("pvp", "pvp_inside");
        SENTENCES.put("mob-spawning", "mobs_spawn_inside");
        SENTENCES.put("item-drop", "items_may_be_dropped");
        SENTENCES.put("item-pickup", "items_may_be_picked_up");
        SENTENCES.put("fire-spread", "fire_spreads");
        SENTENCES.put("tnt", "tnt_explodes");

        MEMBER_SENTENCES.put("build", "members_may_build");
        MEMBER_SENTENCES.put("block-break", "members_may_break_blocks");
        MEMBER_SENTENCES.put("block-place", "members_may_place_blocks");
        MEMBER_SENTENCES.put("chest-access", "members_may_open_chests");
        MEMBER_SENTENCES.put("use", "members_may_use_doors_and_switches");
        MEMBER_SENTENCES.put("interact", "members_may_use_machines_and_animals");
        MEMBER_SENTENCES.put("ride", "members_may_ride");
        MEMBER_SENTENCES.put("sleep", "members_may_sleep_here");
        MEMBER_SENTENCES.put("lighter", "members_may_use_lighters");
        MEMBER_SENTENCES.put("damage-animals", "members_may_hurt_animals");
        MEMBER_SENTENCES.put("item-drop", "members_may_drop_items");
        MEMBER_SENTENCES.put("item-pickup", "members_may_pick_up_items");

        MESSAGES.put("greeting", "on_entering");
        MESSAGES.put("farewell", "on_leaving");
        MESSAGES.put("entry-deny-message", "when_refused");
    }

    /**
     * Takes the starting selection, allowed flags and limit from the open packet. The map is
     * framed later, when layout calls frameMap after building the box.
     */
    public ClaimScreen(ClaimOpenPacket open)
    {
        super(Component.m_237113_(Tr.t("my_claim")), W, H);
        this.selected = open.select();
        this.allowed = open.allowed();
        this.limit = open.limit();
    }

    /**
     * Used when the server opens the screen again. It sets the same fields as the constructor,
     * clears a pending give-up and reframes on the new selection.
     */
    void onOpen(ClaimOpenPacket msg)
    {
        this.selected = msg.select();
        this.allowed = msg.allowed();
        this.limit = msg.limit();
        this.confirmGiveUp = false;
        frameMap();
    }

    /**
     * A selection that is no longer in the list falls back to the first claim from mine(), and the
     * server is told of the change. If there are none, the empty page shows.
     */
    void onList(RegionListPacket msg)
    {
        if (this.selected != null && msg.find(this.selected) == null)
        {
            List<String> mine = mine();
            this.selected = mine.isEmpty() ? null : mine.get(0);
            if (this.selected != null)
            {
                send(ClaimActionPacket.of("select", this.selected));
            }
        }
        this.confirmGiveUp = false;
    }

    /**
     * Only a detail for the selected claim reframes the map. detail() ignores details for other
     * regions anyway.
     */
    void onDetail(RegionDetailPacket msg)
    {
        if (msg.id().equals(this.selected))
        {
            frameMap();
        }
    }

    /**
     * Returns the cached detail only when it is for the selected claim. A detail left over from
     * another claim never fills in owners, flags or the price.
     */
    @Nullable
    private RegionDetailPacket detail()
    {
        RegionDetailPacket d = RegionClient.detail();
        return d != null && d.id().equals(this.selected) ? d : null;
    }

    /**
     * Collects the id of every listed region whose type is claim, in list order. The arrows, the
     * counter and the fallback in onList all index into this list. It is empty while there is no
     * list or while either client field checked here is null.
     */
    private List<String> mine()
    {
        List<String> out = new ArrayList<>();
        RegionListPacket l = RegionClient.list();
        if (l == null || this.f_96541_ == null || this.f_96541_.f_91074_ == null)
        {
            return out;
        }
        for (RegionListPacket.Summary s : l.regions())
        {
            if (s.type().equals("claim"))
            {
                out.add(s.id());
            }
        }
        return out;
    }

    /**
     * Switching claims resets per-claim state: the give-up guard, the manual zoom and any open
     * text box. Only then does it notify the server and reframe.
     */
    private void select(String id)
    {
        this.selected = id;
        this.confirmGiveUp = false;
        this.zoomedByHand = false;
        closeInput();
        send(ClaimActionPacket.of("select", id));
        frameMap();
    }

    /**
     * Frames the map on the selected claim's bounds around the player's position, or on null
     * bounds when nothing is selected. The default zoom of 1 is applied again only when there is a
     * claim and the player has not zoomed by hand, so a manual zoom survives later detail updates.
     */
    private void frameMap()
    {
        RegionListPacket l = RegionClient.list();
        RegionListPacket.Summary s = l == null || this.selected == null ? null : l.find(this.selected);
        BlockPos player = this.f_96541_ != null && this.f_96541_.f_91074_ != null
            ? this.f_96541_.f_91074_.m_20183_() : BlockPos.f_121853_;
        this.map.frame(s == null ? null : s.bounds(), player, this.zoomedByHand);
        if (s != null && !this.zoomedByHand)
        {
            this.map.zoom(1);
        }
    }

    private static void send(ClaimActionPacket packet)
    {
        RegionNetwork.CHANNEL.sendToServer(packet);
    }

    /**
     * Every claim action names the selected claim. With nothing selected, the click is dropped.
     */
    private void act(String action, String a, String b)
    {
        if (this.selected != null)
        {
            send(new ClaimActionPacket(action, this.selected, a, b));
        }
    }

    // -------------------------------------------------------------------------

    @Override
    protected void layout()
    {
        // One box on the right half: the person to add, or the message to write.
        this.input = new EditBox(this.f_96547_, left() + RIGHT_X + 7, top() + H - 44, 142, 10,
            Component.m_237113_(Tr.t("value_label")));
        // Built once per layout and registered with the screen. openInput, closeInput, submitInput
        // and drawFooter all work on this one instance, so none of them may run before layout has.
        this.input.m_94182_(false);
        this.input.m_94199_(200);
        this.input.m_94194_(false);
        this.m_142416_(this.input);
        // This frames the first open, because the constructor does not frame.
        frameMap();
    }

    private int left()
    {
        return (this.f_96543_ - W) / 2;
    }

    private int top()
    {
        return (this.f_96544_ - H) / 2;
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public boolean m_6913_() { return inputMode == Input.NONE; }

    /**
     * Fills the box with the current text and the hint, then gives it focus. Callers must set
     * editingMessage before this, because only closeInput changes that field.
     */
    private void openInput(Input mode, String current, String hint)
    {
        this.inputMode = mode;
        this.input.m_94194_(true);
        this.input.m_94144_(current);
        this.input.m_257771_(Component.m_237113_(hint).m_130938_(s -> s.m_178520_(0x9AA3B5)));
        m_7522_(this.input);
        this.input.m_93692_(true);
    }

    /**
     * Also clears editingMessage, so the message edit chip stops showing as active.
     */
    private void closeInput()
    {
        this.inputMode = Input.NONE;
        this.input.m_94194_(false);
        this.input.m_93692_(false);
        this.input.m_94144_("");
        this.editingMessage = null;
    }

    /**
     * Trims the text. An empty player name sends nothing, but an empty message is still sent as
     * the flag value, as the message hint describes. The box always closes afterwards, even when
     * nothing was sent.
     */
    private void submitInput()
    {
        String value = this.input.m_94155_().trim();
        if (this.inputMode == Input.PLAYER)
        {
            if (!value.isEmpty())
            {
                act("add-member", value, "");
            }
        }
        else if (this.inputMode == Input.MESSAGE && this.editingMessage != null)
        {
            act("flag", this.editingMessage, value);
        }
        closeInput();
    }

    // -------------------------------------------------------------------------

    private void text(GuiGraphics g, String s, int x, int y, int colour, float scale)
    {
        RegionScreen.text(g, this.f_96547_, s, x, y, colour, scale);
    }

    /**
     * Draws a one-pixel outline as four filled strips: top, bottom, left and right. The outline
     * covers x to x + w - 1 and y to y + h - 1.
     */
    private static void frame(GuiGraphics g, int x, int y, int w, int h, int colour)
    {
        g.m_280509_(x, y, x + w, y + 1, colour);
        g.m_280509_(x, y + h - 1, x + w, y + h, colour);
        g.m_280509_(x, y, x + 1, y + h, colour);
        g.m_280509_(x + w - 1, y, x + w, y + h, colour);
    }

    /**
     * Draws a button-like box with centred text. When action is non-null it also registers a click
     * area. A null action gives a plain label, as used for owner names.
     */
    private void chip(GuiGraphics g, int x, int y, int w, int h, String label,
                      boolean on, int colour, float scale, @Nullable Runnable action)
    {
        g.m_280509_(x, y, x + w, y + h, on ? ((colour & 0xFFFFFF) | 0x22000000) : INSET);
        frame(g, x, y, w, h, on ? colour : LINE);
        // Centring example: a label 40 wide at scale 0.75 measures 30, so in a chip 60 wide it
        // starts 15 pixels in. Vertically, a chip 12 high at scale 0.75 gives (12 - 6) / 2 + 1 =
        // 4.
        int tw = (int) (this.f_96547_.m_92895_(label) * scale);
        text(g, label, x + (w - tw) / 2, y + (int) ((h - 8f * scale) / 2f) + 1,
            on ? colour : MUTED, scale);
        if (action != null)
        {
            this.hits.add(new Hit(x, y, w, h, action));
        }
    }

    /** One visitor toggle: sentence, allow / not set, deny. */
    private void toggle(GuiGraphics g, int x, int y, String sentence, @Nullable String value,
                        String flagName)
    {
        toggle(g, x, y, sentence, value, flagName, "flag");
    }

    /**
     * Draws the switch and its sentence, then adds a click area 100 wide and 9 high that starts
     * one pixel above the switch. A click sends the action with the flag name and the next state.
     */
    private void toggle(GuiGraphics g, int x, int y, String sentence, @Nullable String value,
                        String flagName, String action)
    {
        int colour = "allow".equals(value) ? TQ : "deny".equals(value) ? BAD : LINE;
        g.m_280509_(x, y, x + 14, y + 7, INSET);
        frame(g, x, y, 14, 7, colour);
        // The knob sits to the right for allow and to the left otherwise. Only its colour tells
        // deny apart from unset.
        int knob = "allow".equals(value) ? x + 8 : x + 1;
        g.m_280509_(knob, y + 1, knob + 5, y + 6, "allow".equals(value) ? TQ : "deny".equals(value) ? BAD : MUTED);
        text(g, sentence, x + 18, y, value == null ? MUTED : TEXT, 0.75f);
        // allow -> deny -> not set -> allow
        String next = value == null ? "allow" : "allow".equals(value) ? "deny" : "";
        this.hits.add(new Hit(x, y - 1, 100, 9, () -> act(action, flagName, next)));
    }

    // -------------------------------------------------------------------------

    @Override
    protected void draw(GuiGraphics g, int mouseX, int mouseY, float partial)
    {
        // Hits are cleared first so that every chip and toggle drawn below registers again.
        // Without this, areas from earlier frames would still take clicks.
        this.hits.clear();
        m_280273_(g);

        int x = left(), y = top();
        g.m_280509_(x, y, x + W, y + H, BG);
        frame(g, x, y, W, H, VIO);

        text(g, Tr.t("my_claim_title"), x + 10, y + 8, VIO, 1f);

        RegionListPacket l = RegionClient.list();
        RegionListPacket.Summary s = l == null || this.selected == null ? null : l.find(this.selected);
        RegionDetailPacket d = detail();
        List<String> mine = mine();

        // With no listed selected claim, the page shows help, the tool chip, plots for sale and
        // the claims-used count, then returns early. super.draw still runs on this path.
        if (s == null)
        {
            // an empty page still sends the player somewhere useful
            text(g, mine.isEmpty() ? Tr.t("you_have_no_claim_in_this_world_yet") : Tr.t("pick_a_claim"),
                x + 10, y + 26, MUTED, 0.75f);
            text(g, Tr.t("plots_for_sale_are_the_gold_boxes_in_the_world_b"),
                x + 10, y + 36, HINT, 0.6f);
            text(g, Tr.t("or_with_claim_buy_open_areas_let_you_outline_you"),
                x + 10, y + 43, HINT, 0.6f);
            chip(g, x + 10, y + 56, 60, 12, Tr.t("plot_tool"), true, MUTED, 0.75f,
                () -> send(ClaimActionPacket.of("tool", "")));
            drawForSale(g, x, y + 76);
            text(g, Tr.t("claims_used", mine.size(), limit), x + 10, y + H - 14, MUTED, 0.6f);
            super.draw(g, mouseX, mouseY, partial);
            return;
        }

        // the plot being worked on, and how to reach the others
        int idx = mine.indexOf(s.id());
        if (mine.size() > 1)
        {
            chip(g, x + 70, y + 6, 12, 12, "<", false, TEXT, 0.75f,
                () -> select(mine.get((idx - 1 + mine.size()) % mine.size())));
            // The right arrow goes after the id text. Its position uses the id's width at scale 1,
            // which matches the id drawn at scale 1 on the next line.
            chip(g, x + 70 + 12 + 4 + this.f_96547_.m_92895_(s.id()) + 6, y + 6, 12, 12,
                ">", false, TEXT, 0.75f, () -> select(mine.get((idx + 1) % mine.size())));
        }
        text(g, s.id(), x + 70 + (mine.size() > 1 ? 16 : 0), y + 8, TEXT, 1f);
        String meta = (s.parent() == null ? "" : Tr.t("claim_in", s.parent()))
            + (s.bounds() == null ? "" : s.bounds().sizeX() + " x " + s.bounds().sizeZ())
            + (d == null ? "" : Tr.t("claim_bought_for", d.data().getOrDefault("boughtFor", "?")))
            + Tr.t("claim_index", idx + 1, mine.size());
        // Right-aligns the meta line by subtracting its width at scale 0.6 from the panel's right
        // edge, less a 10-pixel margin.
        text(g, meta, x + W - 10 - (int) (this.f_96547_.m_92895_(meta) * 0.6f), y + 10, MUTED, 0.6f);

        // ---- map
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null && l != null)
        {
            // the picture plus its legend
            int legendW = 46;
            // The inset spans 131 + 46 pixels across and 122 down. After the map draws, the strip
            // from the inset's right edge to the right column is painted over with the background.
            g.m_280509_(x + MAP_X, y + MAP_Y, x + MAP_X + 131 + legendW, y + MAP_Y + 118 + 4, INSET);
            this.map.draw(g, this.f_96547_, x + MAP_X + 2, y + MAP_Y + 2, l.regions(), this.selected,
                this.f_96541_.f_91074_.m_20183_(), mouseX, mouseY);
            g.m_280509_(x + MAP_X + 131 + legendW, y + MAP_Y, x + RIGHT_X - 4, y + MAP_Y + 118 + 4, BG);
            // swallows clicks on the map area
            this.hits.add(new Hit(x + MAP_X, y + MAP_Y, 178, 122, () -> { }));
            text(g, Tr.t("your_plot_and_what_is_around_it_wheel_zooms"),
                x + MAP_X, y + MAP_Y + 118 + 7, HINT, 0.6f);
        }
        // plot buttons under the map
        chip(g, x + MAP_X, y + H - 44, 56, 12, Tr.t("plot_tool"), true, MUTED, 0.75f,
            () -> send(ClaimActionPacket.of("tool", "")));
        chip(g, x + MAP_X + 60, y + H - 44, 56, 12, Tr.t("enlarge"), true, MUTED, 0.75f,
            () -> act("enlarge", "", ""));
        chip(g, x + MAP_X + 120, y + H - 44, 58, 12, Tr.t("teleport"), true, TQ, 0.75f,
            () -> act("teleport", "", ""));
        text(g, Tr.t("enlarge_outline_a_bigger_plot_around_this_one_wi"), x + MAP_X, y + H - 30, HINT, 0.5f);

        // ---- right column
        int rx = x + RIGHT_X, ry = y + MAP_Y;

        // Owners first, then members; clicking a member chip removes that member.
        text(g, Tr.t("who_may_build_here"), rx, ry, TQ, 0.6f);
        // cx and cy place the person chips in a flowing row. Owners stay in one row, while a
        // member starts a new row 12 pixels lower when its chip would pass the panel's right
        // margin.
        int cx = rx, cy = ry + 9;
        if (d != null)
        {
            for (RegionDetailPacket.Person p : d.owners())
            {
                int w = (int) (this.f_96547_.m_92895_(p.name()) * 0.6f) + 8;
                chip(g, cx, cy, w, 10, p.name(), true, VIO, 0.6f, null);
                cx += w + 3;
            }
            for (RegionDetailPacket.Person p : d.members())
            {
                // Member chips are 12 pixels wider than owner chips to fit the trailing x.
                // Clicking one removes that member by UUID.
                int w = (int) (this.f_96547_.m_92895_(p.name()) * 0.6f) + 20;
                if (cx + w > x + W - 10) { cx = rx; cy += 12; }
                chip(g, cx, cy, w, 10, p.name() + "  x", false, VIO, 0.6f,
                    () -> act("remove-member", p.uuid().toString(), ""));
                cx += w + 3;
            }
        }
        if (cx + 30 > x + W - 10) { cx = rx; cy += 12; }
        chip(g, cx, cy, 28, 10, Tr.t("add_member"), inputMode == Input.PLAYER, TQ, 0.6f,
            () -> openInput(Input.PLAYER, "", Tr.t("player_name_enter_to_add")));

        // Rules start 18 pixels below the last row of people, so the rule block moves down as the
        // member list wraps.
        ry = cy + 18;
        // Separate visitor and member rules only when the detail carries a flags list.
        boolean lists = d != null && d.data().containsKey("lists.flags");

        // ---- visitor / member chooser (the area's own rule is grey under each)
        if (lists)
        {
            // These lambdas only flip memberRules. The next draw then picks the matching branch.
            chip(g, rx, ry - 2, 40, 10, Tr.t("list.visitors"), !this.memberRules, TEXT, 0.5f, () -> this.memberRules = false);
            chip(g, rx + 42, ry - 2, 40, 10, Tr.t("list.members"), this.memberRules, VIO, 0.5f, () -> this.memberRules = true);
            text(g, Tr.t("grey_follow_the_area_s_rule"), rx + 88, ry, HINT, 0.5f);
        }
        else
        {
            // a single rule set
            this.memberRules = false;
            text(g, Tr.t("rules"), rx, ry, TQ, 0.6f);
            text(g, Tr.t("grey_follow_the_area_s_rule"), rx + 40, ry, HINT, 0.5f);
        }
        ry += 9;

        // Member rules replace the whole visitor section. The footer, with the text box and the
        // give-up chip, is still drawn before returning.
        if (this.memberRules)
        {
            drawMemberRules(g, rx, ry, d);
            drawFooter(g, x, y, rx, d);
            super.draw(g, mouseX, mouseY, partial);
            return;
        }

        // ---- toggles and messages
        List<String> switches = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        List<String> others = new ArrayList<>();
        // Names unknown to FlagRegistry are skipped. A message name goes to messages even if its
        // flag is a StateFlag, because that check comes first.
        for (String name : this.allowed)
        {
            Flag<?> f = FlagRegistry.get(name);
            if (f == null) continue;
            if (MESSAGES.containsKey(name)) messages.add(name);
            else if (f instanceof StateFlag) switches.add(name);
            else others.add(name);
        }

        // Two switches fit per row, 112 pixels apart, with rows 11 pixels high. Five switches fill
        // rows at +0, +11 and +22, and the leftover half row adds 11 more, so ry ends 33 lower.
        int col = 0;
        for (String name : switches)
        {
            String value = d == null ? null : d.flags().get(name);
            // A name with no sentence is shown as itself with dashes turned into spaces, so
            // foo-bar reads foo bar.
            String sentence = SENTENCES.containsKey(name) ? Tr.t(SENTENCES.get(name)) : name.replace('-', ' ');
            toggle(g, rx + col * 112, ry, this.f_96547_.m_92834_(sentence, 120), value, name);
            if (++col == 2) { col = 0; ry += 11; }
        }
        if (col == 1) ry += 11;

        // The notice looks only at switches and messages. A plot whose only rules are not switches
        // or messages still shows it, with those rules below.
        if (switches.isEmpty() && messages.isEmpty())
        {
            text(g, Tr.t("the_admin_has_not_allowed_any_rules_on_this_plot"), rx, ry, MUTED, 0.6f);
            ry += 9;
        }

        if (!messages.isEmpty())
        {
            ry += 3;
            text(g, Tr.t("messages"), rx, ry, TQ, 0.6f);
            ry += 9;
            for (String name : messages)
            {
                String value = d == null ? null : d.flags().get(name);
                text(g, Tr.t(MESSAGES.get(name)), rx, ry, MUTED, 0.6f);
                String shown = value == null ? Tr.t("not_set") : Tr.t("quoted", this.f_96547_.m_92834_(value, 150));
                text(g, shown, rx + 50, ry, value == null ? MUTED : TEXT, 0.6f);
                String flag = name;
                // The edit chip shows as active while its flag is the one being edited. Its lambda
                // sets editingMessage before opening the box, because submitInput needs that field
                // to know which flag to send.
                chip(g, x + W - 10 - 26, ry - 1, 26, 9, Tr.t("edit"), flag.equals(this.editingMessage), TQ, 0.5f,
                    () -> {
                        this.editingMessage = flag;
                        openInput(Input.MESSAGE, value == null ? "" : value, Tr.t("message_enter_to_save_empty_clears"));
                    });
                ry += 10;
            }
        }

        // rules that are not on/off: say so
        for (String name : others)
        {
            // Rules that are neither switches nor messages are shown read-only, with a hint line
            // built from the claim id and flag name. Each one takes 15 pixels.
            String value = d == null ? null : d.flags().get(name);
            text(g, name + ": " + (value == null ? Tr.t("not_set") : value), rx, ry, value == null ? MUTED : TEXT, 0.6f);
            text(g, Tr.t("claim_flag_command", s.id(), name),
                rx, ry + 7, HINT, 0.5f);
            ry += 15;
        }

        drawFooter(g, x, y, rx, d);
        super.draw(g, mouseX, mouseY, partial);
    }

    /**
     * Values come from the detail's lists.memberSet entry, and locked names from lists.locked. A
     * locked rule is drawn as a grey switch with no click area. The others cycle through toggle
     * using the member-flag action.
     */
    private void drawMemberRules(GuiGraphics g, int rx, int ry, @Nullable RegionDetailPacket d)
    {
        Map<String, String> set = RegionScreen.listValues(d, "lists.memberSet");
        Set<String> locked = RegionScreen.listNames(d, "lists.locked");
        int col = 0;
        for (Map.Entry<String, String> e : MEMBER_SENTENCES.entrySet())
        {
            String name = e.getKey();
            String sentence = this.f_96547_.m_92834_(Tr.t(e.getValue()), 120);
            int tx = rx + col * 112;
            if (locked.contains(name))
            {
                // locked: drawn as an empty switch, with no click
                g.m_280509_(tx, ry, tx + 14, ry + 7, INSET);
                frame(g, tx, ry, 14, 7, LINE);
                text(g, sentence, tx + 18, ry, HINT, 0.75f);
            }
            else
            {
                toggle(g, tx, ry, sentence, set.get(name), name, "member-flag");
            }
            if (++col == 2) { col = 0; ry += 11; }
        }
        if (col == 1) ry += 11;
        if (!locked.isEmpty())
        {
            text(g, Tr.t("members_set_by_plot"), rx, ry + 2, HINT, 0.5f);
        }
    }

    /**
     * Both rule branches end here. While a box is open, the box is moved into place and the OK
     * chip is added on every frame. Otherwise the box gets the same false call that closeInput
     * makes.
     */
    private void drawFooter(GuiGraphics g, int x, int y, int rx, @Nullable RegionDetailPacket d)
    {
        // ---- the text box, when one is being filled in
        if (this.inputMode != Input.NONE)
        {
            int ix = rx, iy = y + H - 48;
            g.m_280509_(ix, iy, ix + RIGHT_W, iy + 16, BG);
            g.m_280509_(ix, iy, ix + RIGHT_W - 34, iy + 16, INSET);
            frame(g, ix, iy, 188, 16, LINE);
            this.input.m_252865_(ix + 4);
            this.input.m_253211_(iy + 4);
            this.input.m_93674_(180);
            this.input.m_94194_(true);
            chip(g, ix + RIGHT_W - 30, iy + 1, 30, 14, Tr.t("ok"), true, TQ, 0.75f, this::submitInput);
        }
        else
        {
            this.input.m_94194_(false);
        }

        // ---- give up (lower right, with the refund stated)
        String refund = d == null ? "" : Tr.t("give_up_refund", d.data().getOrDefault("boughtFor", "?"));
        text(g, refund, rx, y + H - 28, HINT, 0.5f);
        chip(g, x + W - 10 - 96, y + H - 20, 96, 12,
            this.confirmGiveUp ? Tr.t("really_give_up") : Tr.t("give_up_this_claim"),
            true, BAD, 0.75f, () -> {
                if (this.confirmGiveUp)
                {
                    act("abandon", "", "");
                    this.confirmGiveUp = false;
                }
                else
                {
                    this.confirmGiveUp = true;
                }
            });

        text(g, Tr.t("changes_save_at_once_esc_closes"), x + 10, y + H - 14, MUTED, 0.6f);
    }

    /**
     * Lists regions of type plot_for_sale or open_for_buying, one per 9-pixel line, and stops once
     * ry passes 30 pixels above the panel bottom. ry only moves when a line is drawn, so if it
     * still equals y + 10, nothing matched.
     */
    private void drawForSale(GuiGraphics g, int x, int y)
    {
        RegionListPacket l = RegionClient.list();
        if (l == null) return;
        text(g, Tr.t("for_sale_in_this_world"), x + 10, y, GOLD, 0.6f);
        int ry = y + 10;
        for (RegionListPacket.Summary s : l.regions())
        {
            if (!s.type().equals("plot_for_sale") && !s.type().equals("open_for_buying")) continue;
            Cuboid b = s.bounds();
            String line = s.id() + "  " + (b == null ? "" : (b.sizeX() + " x " + b.sizeZ()))
                + (s.type().equals("open_for_buying") ? Tr.t("sale_line_open") : Tr.t("sale_line_plot"));
            text(g, line, x + 10, ry, TEXT, 0.6f);
            ry += 9;
            if (ry > top() + H - 30) break;
        }
        if (ry == y + 10)
        {
            text(g, Tr.t("nothing_for_sale_right_now"), x + 10, ry, MUTED, 0.6f);
        }
    }

    @Override
    protected boolean onClick(double mx, double my, int button)
    {
        // Inherited handling gets the click first, then the first matching hit runs. A click that
        // hits nothing cancels a pending give-up.
        if (super.onClick(mx, my, button)) return true;
        for (Hit h : this.hits)
        {
            if (h.contains(mx, my))
            {
                h.action.run();
                return true;
            }
        }
        this.confirmGiveUp = false;
        return false;
    }

    @Override
    protected boolean onScroll(double mx, double my, double delta)
    {
        int x = left(), y = top();
        // Scrolling only counts over the map strip, from MAP_X to RIGHT_X and 118 pixels down. A
        // positive delta zooms by -1, and any scroll here marks the zoom as manual, so frameMap
        // stops resetting it.
        if (mx >= x + MAP_X && mx < x + RIGHT_X
            && my >= y + MAP_Y && my < y + MAP_Y + 118)
        {
            this.zoomedByHand = true;
            this.map.zoom(delta > 0 ? -1 : 1);
            return true;
        }
        return super.onScroll(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers)
    {
        // Keys are only intercepted while a box is open and focused. All other keys fall through
        // to the inherited handler.
        if (this.inputMode != Input.NONE && this.input.m_93696_())
        {
            // Enter submits; Esc closes the text box rather than the whole screen.
            if (keyCode == 257 || keyCode == 335)
            {
                submitInput();
                return true;
            }
            if (keyCode == 256)
            {
                closeInput();
                return true;
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}
