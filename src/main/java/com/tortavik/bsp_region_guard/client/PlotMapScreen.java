package com.tortavik.bsp_region_guard.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.tortavik.bsp_region_guard.claim.PlotMap;
import com.tortavik.bsp_region_guard.network.PlotMapActionPacket;
import com.tortavik.bsp_region_guard.network.PlotMapStatePacket;
import com.tortavik.bsp_region_guard.network.RegionActionPacket;
import com.tortavik.bsp_region_guard.network.RegionNetwork;
import com.tortavik.bsp_region_guard.region.Region;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.material.MapColor;

import org.jetbrains.annotations.Nullable;

/**
 * A fullscreen map for administering regions and plots: draw, reshape, move,
 * copy, corner entry, vertical fill and backups.
 */
public class PlotMapScreen extends Screen {

    private static final int BG = 0xF010151C, INSET = 0xFF0C0E12;
    private static final int LINE = 0xFF2A2F3A, TQ = 0xFF19D3B0, VIO = 0xFFB58CFF;
    private static final int GOLD = 0xFFFFD23A, BAD = 0xFFFF6B5C, TEXT = 0xFFE6EAF2, MUTED = 0xFF9AA3B5;

    /** One group of 8x8 chunks: its baked texture plus the chunk colours it
     * was built from, so changed chunks rebuild without repainting the rest. */
    private static final class Group {
        final String dimension;
        final byte[][] from = new byte[64][];
        final ResourceLocation id;
        final DynamicTexture texture;
        boolean any;
        int drawnAt;

        Group(String dimension, ResourceLocation id, DynamicTexture texture) {
            this.dimension = dimension;
            this.id = id;
            this.texture = texture;
        }
    }

    private static final float MIN_SCALE = 1f, MAX_SCALE = 16f;
    private static final int ROW = 11, LIST_W = 200, LIST_ROWS = 18;

    /** All panel positions and sizes below are in UI pixels; the chrome is drawn
     * scaled by UI, and render() and the mouse handlers convert between the two. */
    private static final float UI = 0.8f;

    private PlotMapStatePacket state;
    private float scale = 4f;
    private double ox, oz;            // world block under the top-left corner

    private int mouseBX, mouseBZ;     // block under the cursor, for snapping

    // presentation state
    private @Nullable String picked;          // plot id whose card is showing
    private @Nullable Ghost ghost;            // floating move/copy preview
    private @Nullable String unlocking;       // plot being unlocked, for the ghost
    private boolean askOwner;                 // server asked before moving claimed land
    private boolean folded, cardFolded;       // panel collapse state
    private boolean snap = true;
    private boolean panning, pressed, drawDragging, cornerSnap;
    private @Nullable String restoreArmed;    // first click of the backup restore two-click
    private double pressX, pressY;
    private int dragDX = Integer.MIN_VALUE, dragDZ;
    private int listScroll;
    private static Mode mode = Mode.REGION;
    private String filter = "all";
    private String message = "";
    private boolean messageOk = true;
    private int uw, uh;                       // screen size in UI pixels

    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private final List<Hit> hits = new ArrayList<>();

    /** Rectangles that swallow the cursor without acting, so clicks on panel
     * chrome never reach the map underneath it. */
    private final List<Hit> covers = new ArrayList<>();
    private final Map<Long, Group> groups = new HashMap<>();
    private int frame;

    private EditBox search, copyId, minY, maxY;

    /** Plot id for the next opened screen to select and centre on. */
    static @Nullable String focusNext;

    /** Height of the top bar, and the top of the region list under it. */
    private static final int BAR_H = 26, LIST_Y = 34;
    private boolean toolFolded;
    private static Tool tool = Tool.PICK;

    private @Nullable int[] draw1, draw2;
    private boolean drawSecond;            // armed: the next click ends the outline
    private @Nullable String createSent;
    private int draftPriority;
    private @Nullable int[] shape;
    private @Nullable String shapeFor;
    private int handle;
    private boolean shapeSent;
    private boolean spaceDown;
    private boolean deleteArmed;           // first click of the delete two-click
    private EditBox newId, price, cardName;
    private @Nullable String cardNameFor;

    private enum Mode { REGION, PLOT, MINE }

    /** What a primary press does on the map while this screen is open. */
    private enum Tool { PICK, DRAW, RESHAPE }

    public PlotMapScreen(PlotMapStatePacket state) {
        super(Component.m_237113_(Tr.t("plot_map")));
        this.state = state;
        if (!state.corners().isEmpty()) startCorners(state);
    }

    /** Start a fresh corner session from the state the server sent. */
    private void startCorners(PlotMapStatePacket msg) {
        var had = plot(msg.corners());
        corners = msg.corners();
        corner2 = corner1 = null;
        bottom = msg.bottom();
        top = msg.top();
        cornersSent = false;
        ghost = null;
        picked = null;                 // an open card must not sit over this bar
        // Start from an existing plot's heights, or the full build column for a
        // new one. The boxes only exist once init() has run.
        if (minY != null) {
            minY.m_94144_(String.valueOf(had == null ? bottom : had.minY()));
            maxY.m_94144_(String.valueOf(had == null ? top : had.maxY()));
        }
    }

    /** Hand a corner session back to the browser of the region it edits. */
    private void endCorners() {
        if (corners != null) backToRegions(corners);
    }

    /** Called by the network handler on the client thread. */
    public static void receive(PlotMapStatePacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof PlotMapScreen s) s.update(msg);
        else if (msg.open()) mc.m_91152_(new PlotMapScreen(msg));
    }

    private void update(PlotMapStatePacket msg) {
        boolean worldChanged = !msg.dimension().equals(state.dimension());
        state = msg;
        if (!msg.message().isEmpty()) {
            message = msg.message();
            messageOk = msg.ok();
        }
        // A fresh outline restarts the corner session; the answer to a sent one
        // decides whether the session ends.
        if (!msg.corners().isEmpty()) {
            startCorners(msg);
        } else if (corners != null && cornersSent) {
            cornersSent = false;
            if (msg.ok() && !msg.message().isEmpty()) {
                // A refusal keeps its picks — that is how a wrong shape gets
                // corrected — but a success closes the session back into the
                // region list.
                endCorners();
                return;
            }
        }
        if (createSent != null) {
            if (msg.ok() && plot(createSent) != null) {
                picked = createSent;
                draw1 = draw2 = null;
                drawSecond = false;
                tool = Tool.PICK;
            }
            createSent = null;
        }
        if (shapeSent) {
            shapeSent = false;
            if (msg.ok()) shape = null;
        }
        if (picked != null && plot(picked) == null) picked = null;
        askOwner = msg.askOwner();
        if (worldChanged) {
            releaseTextures();
            ghost = null;
            centreOn(msg.playerX(), msg.playerZ());
        }
        if (msg.ok() && ghost != null && !askOwner && !msg.message().isEmpty()) ghost = null;
        // A fresh state after an unlock request: once the plot shows as
        // unlocked, pick it up as a moving ghost.
        if (unlocking != null) {
            var p = plot(unlocking);
            if (p != null && !p.locked()) {
                ghost = new Ghost();
                ghost.moving = p.id();
                ghost.x = p.minX(); ghost.z = p.minZ();
                ghost.w = p.width(); ghost.d = p.depth();
                ghost.minY = p.minY(); ghost.maxY = p.maxY();
                ghost.priority = p.priority();
            }
            unlocking = null;
        }
    }

    @Override
    protected void m_7856_() {
        boolean first = search == null;
        if (first) centreOn(state.playerX(), state.playerZ());
        String q = search == null ? "" : search.m_94155_();
        String n = copyId == null ? "" : copyId.m_94155_();
        search = new EditBox(f_96547_, 14, LIST_Y + 18, LIST_W - 12, 12, Component.m_237113_(Tr.t("search_plots")));
        search.m_257771_(Component.m_237113_(Tr.t("search_plots"))
                .m_130938_(s -> s.m_178520_(0x9AA3B5)));
        search.m_94144_(q);
        m_142416_(search);
        copyId = new EditBox(f_96547_, 0, 0, 110, 12, Component.m_237113_(Tr.t("plot_name")));
        copyId.m_94144_(n);
        copyId.m_94199_(Region.MAX_ID_LENGTH);
        m_142416_(copyId);
        var had = minY == null && corners != null ? plot(corners) : null;
        String lo = minY == null ? String.valueOf(had == null ? bottom : had.minY()) : minY.m_94155_();
        String hi = maxY == null ? String.valueOf(had == null ? top : had.maxY()) : maxY.m_94155_();
        minY = new EditBox(f_96547_, 0, 0, 40, 12, Component.m_237113_(Tr.t("pm_min_y")));
        maxY = new EditBox(f_96547_, 0, 0, 40, 12, Component.m_237113_(Tr.t("pm_max_y")));
        minY.m_94144_(lo);
        maxY.m_94144_(hi);
        for (EditBox b : new EditBox[]{minY, maxY}) {
            b.m_94199_(6);
            b.m_94153_(t -> t.matches("-?\\d*"));
            m_142416_(b);
        }
        // Boxes for the two card layouts that have to be typed into. They are
        // hidden until their card shows them, so they never cover the search row
        // or each other.
        String id = newId == null ? "" : newId.m_94155_();
        String pr = price == null ? "" : price.m_94155_();
        String cn = cardName == null ? "" : cardName.m_94155_();
        newId = new EditBox(f_96547_, 0, 0, 120, 12, Component.m_237113_(Tr.t("pm_id")));
        newId.m_94199_(Region.MAX_ID_LENGTH);
        newId.m_94144_(id);
        price = new EditBox(f_96547_, 0, 0, 70, 12, Component.m_237113_(Tr.t("pm_price")));
        price.m_94199_(12);
        price.m_94153_(t -> t.matches("\\d*"));
        price.m_94144_(pr);
        cardName = new EditBox(f_96547_, 0, 0, 110, 12, Component.m_237113_(Tr.t("name")));
        cardName.m_94199_(64);
        cardName.m_94144_(cn);
        for (EditBox b : new EditBox[]{newId, price, cardName}) {
            b.f_93624_ = false;
            m_142416_(b);
        }
        if (first && focusNext != null) {
            var p = plot(focusNext);
            if (p != null) snapTo(p);
            focusNext = null;
        }
    }

    private boolean inMode(PlotMapStatePacket.Plot p) {
        return switch (mode) {
            case REGION -> true;
            case PLOT -> isPlot(p);
            case MINE -> p.type().equals("mine")
                    || p.id().endsWith("_shell") && plot(p.id().substring(0, p.id().length() - 6)) != null
                    && plot(p.id().substring(0, p.id().length() - 6)).type().equals("mine");
        };
    }

    private void setMode(Mode m) {
        mode = m;
        filter = "all";
        listScroll = 0;
        var p = picked == null ? null : plot(picked);
        if (p != null && !inMode(p)) picked = null;
        resetTools();
    }

    private void setTool(Tool t) {
        tool = t;
        resetTools();
    }

    /** Every tool's in-progress state, cleared together, so switching tools
     * leaves none of them half-finished. */
    private void resetTools() {
        draw1 = draw2 = null;
        drawDragging = drawSecond = false;
        shape = null;
        handle = 0;
        deleteArmed = false;
    }

    private void centreOn(double bx, double bz) {
        ox = bx - f_96543_ / scale / 2;
        oz = bz - f_96544_ / scale / 2;
    }

    private List<PlotMapStatePacket.Plot> all() {
        List<PlotMapStatePacket.Plot> out = new ArrayList<>(state.others());
        out.addAll(state.plots());
        return out;
    }

    private static boolean isPlot(PlotMapStatePacket.Plot p) {
        return p.type().equals("plot_for_sale") || p.type().equals("claim") || p.type().equals("open_for_buying");
    }

    private @Nullable PlotMapStatePacket.Plot plot(String id) {
        for (var p : all()) if (p.id().equals(id)) return p;
        return null;
    }

    private int sx(double bx) { return (int) Math.round((bx - ox) * scale); }
    private int sz(double bz) { return (int) Math.round((bz - oz) * scale); }

    private static int colour(String type) {
        return 0xFF000000 | RegionScreen.typeColour(type);
    }

    /** The world keeps running behind the map. */
    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        hits.clear();
        covers.clear();
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xFF05070A);
        mouseBX = (int) Math.floor(mouseX / scale + ox);
        mouseBZ = (int) Math.floor(mouseY / scale + oz);
        drawTerrain(g);
        drawPlots(g);
        if (corners != null) drawCorners(g);
        if (draw1 != null) drawDraft(g);
        if (tool == Tool.RESHAPE && corners == null && ghost == null) drawHandles(g);
        if (ghost != null) {
            if (ghost.following) {
                ghost.x = mouseBX - ghost.w / 2;
                ghost.z = mouseBZ - ghost.d / 2;
                snapGhost();
            }
            drawGhost(g);
        }
        // The cell a click would take. While picking corners it is snapped, and
        // widened when it is too small to see.
        if (corners != null) {
            int[] at = snapCorner(mouseBX, mouseBZ);
            int x0 = sx(at[0]), z0 = sz(at[1]);
            int w0 = sx(at[0] + 1) - x0, h0 = sz(at[1] + 1) - z0;
            if (w0 < 4) frame(g, x0 - 2, z0 - 2, w0 + 4, h0 + 4, 0xFFFFFFFF);
            else frame(g, x0, z0, w0, h0, 0xFFFFFFFF);
        } else if (scale >= 4f) {
            frame(g, sx(mouseBX), sz(mouseBZ), sx(mouseBX + 1) - sx(mouseBX), sz(mouseBZ + 1) - sz(mouseBZ), 0xCCFFFFFF);
        }
        // A read-only viewer gets a gold frame around the whole map.
        boolean ro = !state.editable();
        if (ro) {
            frame(g, 0, 0, f_96543_, f_96544_, GOLD);
            frame(g, 1, 1, f_96543_ - 2, f_96544_ - 2, GOLD);
        }
        // Everything from here is chrome drawn at UI scale over the full frame.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(UI, UI, 1f);
        uw = (int) Math.ceil(f_96543_ / UI);
        uh = (int) Math.ceil(f_96544_ / UI);
        int ux = (int) (mouseX / UI), uy = (int) (mouseY / UI);
        drawTopBar(g, ro);
        drawList(g, ux, uy);
        // Hide every card's boxes; whichever card is drawn next shows its own.
        for (EditBox b : new EditBox[]{newId, price, minY, maxY, cardName}) b.f_93624_ = false;
        if (corners != null) drawCornerBar(g);
        else if (ghost != null) drawToolbar(g);
        else if (draw2 != null) drawDraftCard(g);
        else {
            drawPickedCard(g);
            if (tool == Tool.RESHAPE && shapeTarget() != null) drawReshapeBar(g);
        }
        // The tool's one instruction, while it is still owed.
        boolean drawHint = tool == Tool.DRAW && draw2 == null;
        boolean shapeHint = tool == Tool.RESHAPE && shapeTarget() == null;
        if ((drawHint || shapeHint) && state.editable()
                && corners == null && ghost == null && message.isEmpty()) {
            String hint = shapeHint ? Tr.t("pm_pick_to_reshape")
                    : draw1 == null ? Tr.t("pm_draw_hint")
                    : Tr.t("pm_draw_second", draw1[0], draw1[1], mouseBX, mouseBZ);
            g.m_280509_(4, uh - 16, 8 + f_96547_.m_92895_(hint), uh - 4, 0xC0050608);
            g.m_280056_(f_96547_, hint, 6, uh - 14, TQ, false);
        }
        copyId.f_93624_ = ghost != null && ghost.source != null && !toolFolded;
        search.f_93624_ = !folded;
        if (askOwner) drawOwnerQuestion(g);
        // Status line: the block under the cursor and the zoom.
        String hud = "x " + mouseBX + "  z " + mouseBZ + "   "
                + (scale >= 1 ? (int) scale + " px a block" : "") + "   " + Tr.t("pm_space_pans");
        g.m_280509_(uw - f_96547_.m_92895_(hud) - 12, uh - 16, uw - 4, uh - 4, 0xC0050608);
        g.m_280056_(f_96547_, hud, uw - f_96547_.m_92895_(hud) - 8, uh - 14, TEXT, false);
        // The server's last answer, in one place.
        if (!message.isEmpty()) {
            g.m_280509_(4, uh - 16, 8 + f_96547_.m_92895_(message), uh - 4, 0xC0050608);
            g.m_280056_(f_96547_, message, 6, uh - 14, messageOk ? TQ : BAD, false);
        }
        super.m_88315_(g, ux, uy, partial);
        g.m_280168_().m_85849_();
    }


    /** Convert screen pixels to UI pixels. */
    private static int ui(int px) { return (int) (px / UI); }

    // ===== terrain ==========================================================

    /** Bake the client's captured chunk colours into one texture per group of
     * 8x8 chunks, so the loaded world draws in a handful of quads rather than
     * one per chunk. A group repaints only chunks whose colour array changed. */
    private void drawTerrain(GuiGraphics g) {
        frame++;
        String dim = state.dimension();
        int cx0 = Math.floorDiv((int) Math.floor(ox), 16);
        int cz0 = Math.floorDiv((int) Math.floor(oz), 16);
        int cx1 = Math.floorDiv((int) Math.ceil(ox + f_96543_ / scale), 16);
        int cz1 = Math.floorDiv((int) Math.ceil(oz + f_96544_ / scale), 16);
        List<Long> missing = new ArrayList<>();
        for (int gx = Math.floorDiv(cx0, 8); gx <= Math.floorDiv(cx1, 8); gx++) {
            for (int gz = Math.floorDiv(cz0, 8); gz <= Math.floorDiv(cz1, 8); gz++) {
                long gkey = ChunkPos.m_45589_(gx, gz);
                Group grp = groups.get(gkey);
                if (grp != null && !grp.dimension.equals(dim)) {
                    f_96541_.m_91097_().m_118513_(grp.id);
                    groups.remove(gkey);
                    grp = null;
                }
                boolean changed = false;
                for (int i = 0; i < 64; i++) {
                    int cx = gx * 8 + i % 8, cz = gz * 8 + i / 8;
                    byte[] colours = MapTileCache.chunk(dim, ChunkPos.m_45589_(cx, cz));
                    if (colours == null) {
                        // Request only chunks that are on screen.
                        if (cx >= cx0 && cx <= cx1 && cz >= cz0 && cz <= cz1)
                            missing.add(ChunkPos.m_45589_(cx, cz));
                        continue;
                    }
                    if (grp == null) {
                        var tex = new DynamicTexture(128, 128, true);
                        grp = new Group(dim, f_96541_.m_91097_()
                                .m_118490_("bsp_rg_plotmap", tex), tex);
                        groups.put(gkey, grp);
                    }
                    if (grp.from[i] == colours) continue;
                    grp.from[i] = colours;
                    paint(grp.texture.m_117991_(), (i % 8) * 16, (i / 8) * 16, colours);
                    // Remember whether any full chunk has arrived; a group
                    // without one is not drawn.
                    grp.any |= colours.length >= 16 * 16;
                    changed = true;
                }
                if (grp == null) continue;
                if (changed) grp.texture.m_117985_();
                grp.drawnAt = frame;
                if (!grp.any) continue;
                int x0 = sx(gx * 8 * 16), z0 = sz(gz * 8 * 16);
                int x1 = sx((gx + 1) * 8 * 16), z1 = sz((gz + 1) * 8 * 16);
                g.m_280411_(grp.id, x0, z0, x1 - x0, z1 - z0, 0.0F, 0.0F, 128, 128, 128, 128);
            }
        }
        // Past 300 groups, release the textures of those not drawn this frame.
        if (groups.size() > 300) groups.values().removeIf(grp -> {
            boolean old = grp.drawnAt != frame;
            if (old) f_96541_.m_91097_().m_118513_(grp.id);
            return old;
        });
        if (!missing.isEmpty()) MapTileCache.want(state.dimension(), missing, false);
        // Block lines once zoomed far enough for them to mean something.
        if (scale >= 8) {
            int bx0 = (int) Math.floor(ox), bz0 = (int) Math.floor(oz);
            for (int bx = bx0; bx <= ox + f_96543_ / scale; bx++)
                g.m_280509_(sx(bx), 0, sx(bx) + 1, f_96544_, 0x30000000);
            for (int bz = bz0; bz <= oz + f_96544_ / scale; bz++)
                g.m_280509_(0, sz(bz), f_96543_, sz(bz) + 1, 0x30000000);
        }
    }

    private void drawPlots(GuiGraphics g) {
        for (var p : all()) {
            if (ghost != null && p.id().equals(ghost.moving)) continue;
            boolean in = inMode(p);
            int c = in ? colour(p.type()) : (colour(p.type()) & 0xFFFFFF) | 0x50000000;
            int x0 = sx(p.minX()), z0 = sz(p.minZ());
            int x1 = sx(p.maxX() + 1), z1 = sz(p.maxZ() + 1);
            if (in && (isPlot(p) && !p.type().equals("open_for_buying") || mode == Mode.MINE))
                g.m_280509_(x0, z0, x1, z1, (c & 0xFFFFFF) | 0x30000000);
            frame(g, x0, z0, x1 - x0, z1 - z0, p.id().equals(picked) ? 0xFFFFFFFF : c);
            // Label once it is big enough to hold the id.
            if (in && x1 - x0 > 30 && z1 - z0 > 10)
                g.m_280056_(f_96547_, f_96547_.m_92834_(p.id() + (p.locked() ? "" : "  " + Tr.t("unlocked")), x1 - x0 - 4),
                        x0 + 3, z0 + 2, c, false);
        }
    }

    // ===== corner picking (region/plot/mine sizing) =========================

    /** While a corner session is open the mouse belongs to it: two clicks fix
     * the footprint, heights live in the panel's own boxes, and snapping to an
     * existing edge lets a second region share the first one's wall exactly. */
    private @Nullable String corners;     // region id being sized, null when inactive
    private @Nullable int[] corner1, corner2;
    private int bottom, top;              // build limits, for the vertical-fill button
    private boolean cornersSent;

    private void drawCorners(GuiGraphics g) {
        if (corner1 == null) return;
        // Before the second corner is placed the rectangle previews under the
        // cursor, snapped exactly the way the click will be.
        int[] other = corner2 != null ? corner2 : snapCorner(mouseBX, mouseBZ);
        int bx0 = Math.min(corner1[0], other[0]), bz0 = Math.min(corner1[1], other[1]);
        int bx1 = Math.max(corner1[0], other[0]) + 1, bz1 = Math.max(corner1[1], other[1]) + 1;
        int x0 = sx(bx0), z0 = sz(bz0), x1 = sx(bx1), z1 = sz(bz1);
        g.m_280509_(x0, z0, x1, z1, 0x40 << 24 | 0x19D3B0);
        frame(g, x0, z0, x1 - x0, z1 - z0, TQ);
        frame(g, x0 - 1, z0 - 1, x1 - x0 + 2, z1 - z0 + 2, 0x80FFFFFF);
        // Markers on the placed corners.
        for (var c : corner2 != null ? new int[][]{corner1, corner2} : new int[][]{corner1}) {
            int cx = sx(c[0] + 0.5), cz = sz(c[1] + 0.5);
            g.m_280509_(cx - 4, cz - 4, cx + 5, cz + 5, 0xFFFFFFFF);
            g.m_280509_(cx - 3, cz - 3, cx + 4, cz + 4, TQ);
        }
    }

    /** The cell a corner click takes: snapped by PlotMap against the known
     * plots unless snapping is off; shift inverts the snap setting. */
    private int[] snapCorner(int bx, int bz) {
        if (cornerSnap == Screen.m_96638_()) return new int[]{bx, bz};
        var all = new ArrayList<>(state.plots());
        all.addAll(state.others());
        return PlotMap.snapCorner(bx, bz, all, corners);
    }

    /** The first click sets corner one; the second sets the other; a third
     * starts over from wherever was clicked. */
    private void cornerClick(int bx, int bz) {
        int[] c = snapCorner(bx, bz);
        if (corner1 == null || corner2 != null) { corner1 = c; corner2 = null; }
        else corner2 = c;
    }

    private @Nullable Integer yValue(EditBox box) {
        try { return Integer.parseInt(box.m_94155_().trim()); } catch (NumberFormatException e) { return null; }
    }

    /** Why the corner session cannot be confirmed yet, or null when it can. */
    private @Nullable String cornerProblem() {
        int[] at = snapCorner(mouseBX, mouseBZ);
        if (corner1 == null) return Tr.t("pm_click_first_corner", corners, at[0], at[1]);
        if (corner2 == null)
            return Tr.t("pm_click_second_corner", corner1[0], corner1[1], at[0], at[1]);
        Integer lo = yValue(minY), hi = yValue(maxY);
        if (lo == null || hi == null || lo > hi || lo < bottom || hi > top)
            return Tr.t("pm_heights_run", bottom, top);
        return null;
    }

    /** The card that replaces everything else while sizing: which corner is
     * being placed, the heights, snapping, confirm and cancel. */
    private void drawCornerBar(GuiGraphics g) {
        int w = 420, h = toolFolded ? 16 : 48, x = 8, y = uh - h - 22;
        String problem = cornerProblem();
        boolean ready = problem == null;
        card(g, x, y, w, h, corner2 != null && !ready ? BAD : TQ);
        String title = Tr.t("pm_corners_for", corners);
        g.m_280056_(f_96547_, title, x + 5, y + 4, TEXT, false);
        String steps = corner1 == null ? "1 \u25cf  2 \u25cb" : corner2 == null ? "1 \u2713  2 \u25cf" : "1 \u2713  2 \u2713";
        g.m_280056_(f_96547_, steps, x + 12 + f_96547_.m_92895_(title), y + 4, MUTED, false);
        chip(g, x + w - 16, y + 2, 12, 12, toolFolded ? "\u25b8" : "\u25be", false, MUTED, () -> toolFolded = !toolFolded);
        if (toolFolded) return;
        int ry = y + 16;
        g.m_280056_(f_96547_, "Y", x + 5, ry + 3, MUTED, false);
        minY.m_252865_(x + 14);
        minY.m_253211_(ry);
        minY.f_93624_ = true;
        g.m_280056_(f_96547_, Tr.t("pm_to"), x + 59, ry + 3, MUTED, false);
        maxY.m_252865_(x + 59 + f_96547_.m_92895_(Tr.t("pm_to")) + 4);
        maxY.m_253211_(ry);
        maxY.f_93624_ = true;
        int cx = maxY.m_252754_() + 46;
        chip(g, cx, ry, 76, 12, Tr.t("vertical_fill"), true, GOLD, () -> {
            minY.m_94144_(String.valueOf(bottom));
            maxY.m_94144_(String.valueOf(top));
        });
        chip(g, cx + 80, ry, 36, 12, Tr.t("pm_snap"), cornerSnap, TQ, () -> cornerSnap = !cornerSnap);
        chip(g, x + w - 112, ry, 54, 12, Tr.t("pm_confirm"), ready && !cornersSent, TQ,
                ready && !cornersSent ? this::confirmCorners : null);
        chip(g, x + w - 54, ry, 48, 12, Tr.t("cancel"), false, BAD, this::cancelCorners);
        String line = problem;
        if (ready) {
            int wide = Math.abs(corner1[0] - corner2[0]) + 1;
            int deep = Math.abs(corner1[1] - corner2[1]) + 1;
            line = Tr.t("pm_corners_size", corner1[0], corner1[1], corner2[0], corner2[1],
                    wide, deep, yValue(minY), yValue(maxY));
        }
        g.m_280056_(f_96547_, f_96547_.m_92834_(line, w - 10), x + 5, ry + 17,
                ready ? MUTED : corner2 != null ? BAD : TQ, false);
    }

    private void confirmCorners() {
        if (corners == null || cornerProblem() != null) return;
        Integer lo = yValue(minY), hi = yValue(maxY);
        send(new PlotMapActionPacket("corners", corners, "", "",
                Math.min(corner1[0], corner2[0]), lo, Math.min(corner1[1], corner2[1]),
                Math.max(corner1[0], corner2[0]), hi, Math.max(corner1[1], corner2[1]), 0, false, false, 0));
        cornersSent = true; // update() ends the session once the server accepts
    }

    private void cancelCorners() {
        endCorners();
    }

    private void backToRegions(String id) {
        corners = null;
        if (f_96541_ != null) f_96541_.m_91152_(new RegionScreen(id));
        RegionNetwork.CHANNEL.sendToServer(RegionActionPacket.of("list", id));
        RegionNetwork.CHANNEL.sendToServer(RegionActionPacket.of("select", id));
    }

    // ===== ghost (move/copy) ================================================

    private static final class Ghost {
        @Nullable String source;          // copy source, else null
        String moving;
        int x, z, w, d, minY, maxY, priority;
        int turns;
        boolean following, blocks;
    }

    private void drawGhost(GuiGraphics g) {
        String problem = problem();
        int c = problem == null ? TQ : BAD;
        int x0 = sx(ghost.x), z0 = sz(ghost.z);
        int x1 = sx(ghost.x + ghost.w), z1 = sz(ghost.z + ghost.d);
        g.m_280509_(x0, z0, x1, z1, (c & 0xFFFFFF) | 0x50000000);
        frame(g, x0, z0, x1 - x0, z1 - z0, c);
        frame(g, x0 - 1, z0 - 1, x1 - x0 + 2, z1 - z0 + 2, 0x80FFFFFF);
    }

    /** Why the ghost cannot land where it is, or null: contained requires a
     * strictly higher priority, partial crossing is refused. */
    private @Nullable String problem() {
        if (ghost == null) return null;
        int gx1 = ghost.x + ghost.w - 1, gz1 = ghost.z + ghost.d - 1;
        for (var p : state.plots()) {
            if (p.id().equals(ghost.moving)) continue;
            boolean meets = ghost.x <= p.maxX() && gx1 >= p.minX()
                    && ghost.z <= p.maxZ() && gz1 >= p.minZ()
                    && ghost.minY <= p.maxY() && ghost.maxY >= p.minY();
            if (!meets) continue;
            boolean inside = ghost.x >= p.minX() && gx1 <= p.maxX()
                    && ghost.z >= p.minZ() && gz1 <= p.maxZ()
                    && ghost.minY >= p.minY() && ghost.maxY <= p.maxY();
            if (inside && ghost.priority > p.priority()) continue;
            return inside ? Tr.t("pm_priority_above", p.id(), p.priority()) : Tr.t("pm_overlaps", p.id());
        }
        return null;
    }

    /** Snap the ghost to neighbouring edges within two blocks. */
    private void snapGhost() {
        if (ghost == null || snap == Screen.m_96638_()) return;
        for (var p : state.plots()) {
            if (p.id().equals(ghost.moving)) continue;
            for (int edge : new int[]{p.minX(), p.maxX() + 1}) {
                if (Math.abs(ghost.x - edge) <= 2) ghost.x = edge;
                else if (Math.abs(ghost.x + ghost.w - edge) <= 2) ghost.x = edge - ghost.w;
            }
            for (int edge : new int[]{p.minZ(), p.maxZ() + 1}) {
                if (Math.abs(ghost.z - edge) <= 2) ghost.z = edge;
                else if (Math.abs(ghost.z + ghost.d - edge) <= 2) ghost.z = edge - ghost.d;
            }
        }
    }

    // ===== left panel: plot list with filter chips ==========================

    private void drawList(GuiGraphics g, int mouseX, int mouseY) {
        int x = 8, y = LIST_Y;
        int h = folded ? 20 : 58 + LIST_ROWS * ROW + 6;
        card(g, x, y, LIST_W, h, TQ);
        g.m_280056_(f_96547_, Tr.t("pm_regions"), x + 6, y + 6, TQ, false);
        chip(g, x + LIST_W - 18, y + 4, 12, 12, folded ? "\u25b8" : "\u25be", false, MUTED, () -> folded = !folded);
        if (folded) return;
        // Filter chips for the current mode.
        String[][] filters = switch (mode) {
            case REGION -> new String[][]{{"all", Tr.t("filter.all")}, {"protected", Tr.t("filter.prot")},
                    {"plot_for_sale", Tr.t("filter.sale")}, {"claim", Tr.t("filter.claim")},
                    {"open_for_buying", Tr.t("pm_open")}, {"mine", Tr.t("filter.mine")}};
            case PLOT -> new String[][]{{"all", Tr.t("filter.all")}, {"plot_for_sale", Tr.t("filter.sale")},
                    {"claim", Tr.t("filter.claim")}, {"open_for_buying", Tr.t("pm_open")}};
            case MINE -> new String[][]{{"all", Tr.t("filter.all")}};
        };
        int fx = x + 6;
        for (String[] f : filters) {
            int w = f_96547_.m_92895_(f[1]) + 8;
            chip(g, fx, y + 34, w, 12, f[1], filter.equals(f[0]), TQ, () -> filter = f[0]);
            fx += w + 3;
        }
        List<PlotMapStatePacket.Plot> rows = new ArrayList<>();
        String q = search.m_94155_().toLowerCase(Locale.ROOT);
        for (var p : all()) {
            if (!inMode(p)) continue;
            if (!filter.equals("all") && !p.type().equals(filter)) continue;
            if (!q.isEmpty() && !p.id().contains(q) && !p.name().toLowerCase(Locale.ROOT).contains(q)) continue;
            rows.add(p);
        }
        listScroll = Math.max(0, Math.min(listScroll, Math.max(0, rows.size() - LIST_ROWS)));
        int ry = y + 58;
        g.m_280509_(x + 4, ry - 1, x + LIST_W - 4, ry + LIST_ROWS * ROW + 1, INSET);
        for (int i = 0; i < LIST_ROWS && i + listScroll < rows.size(); i++) {
            var p = rows.get(i + listScroll);
            int yy = ry + i * ROW;
            if (p.id().equals(picked)) g.m_280509_(x + 4, yy, x + LIST_W - 4, yy + ROW, 0x3319D3B0);
            g.m_280509_(x + 7, yy + 3, x + 12, yy + 8, colour(p.type()));
            g.m_280056_(f_96547_, f_96547_.m_92834_(p.id(), 140), x + 16, yy + 2, TEXT, false);
            String lock = p.locked() ? "" : Tr.t("unlocked");
            g.m_280056_(f_96547_, lock, x + LIST_W - 8 - f_96547_.m_92895_(lock), yy + 2, BAD, false);
            hits.add(new Hit(x + 4, yy, LIST_W - 8, ROW, () -> snapTo(p)));
        }
        if (rows.isEmpty()) g.m_280056_(f_96547_, Tr.t("pm_no_plots"), x + 8, ry + 2, MUTED, false);
    }

    /** Select a plot and move the view to it. */
    private void snapTo(PlotMapStatePacket.Plot p) {
        if (!p.id().equals(picked)) deleteArmed = false;
        picked = p.id();
        float fit = Math.min(f_96543_ / (p.width() * 3f), f_96544_ / (p.depth() * 3f));
        scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, fit));
        // Zoom so the plot spans about a third of the screen, centred on it.
        centreOn(p.minX() + p.width() / 2.0, p.minZ() + p.depth() / 2.0);
    }

    // ===== top toolbar ======================================================

    private void drawTopBar(GuiGraphics g, boolean ro) {
        card(g, 0, 0, uw, BAR_H, state.editable() ? TQ : GOLD);
        int x = 6, y = 7;
        for (Mode m : Mode.values()) {
            String label = Tr.t("mode." + m.name().toLowerCase(Locale.ROOT));
            int w = f_96547_.m_92895_(label) + 12;
            chip(g, x, y, w, 13, label, mode == m, TQ, () -> setMode(m));
            x += w + 1;
        }
        x += 10;
        if (!ro) {
            for (Tool t : Tool.values()) {
                String label = Tr.t("tool." + t.name().toLowerCase(Locale.ROOT));
                int w = f_96547_.m_92895_(label) + 12;
                chip(g, x, y, w, 13, label, tool == t, TQ, () -> setTool(t));
                x += w + 1;
            }
            // Mine actions, live only while a mine is picked.
            var p = picked == null ? null : plot(picked);
            if (mode == Mode.MINE) {
                x += 10;
                boolean mine = p != null && p.type().equals("mine");
                String reset = Tr.t("pm_reset"), shell = Tr.t("pm_shell");
                chip(g, x, y, f_96547_.m_92895_(reset) + 12, 13, reset, mine, BAD,
                        mine ? () -> send(PlotMapActionPacket.simple("reset", p.id(), false)) : null);
                x += f_96547_.m_92895_(reset) + 13;
                chip(g, x, y, f_96547_.m_92895_(shell) + 12, 13, shell, false, MUTED,
                        mine ? () -> send(PlotMapActionPacket.simple("shell", p.id(), false)) : null);
            }
        }
        // Right-hand side: world switcher, undo/redo, access and refresh.
        String world = state.dimension().replace("minecraft:", "");
        String access = state.editable() ? Tr.t("pm_editable") : Tr.t("read_only");
        String u = Tr.t("pm_undo", state.undo()), r = Tr.t("pm_redo", state.redo());
        int right = uw - 6;
        chip(g, right - 22, y, 22, 13, "\u21bb", false, MUTED, () -> {
            releaseTextures();
            visibleChunks(true);
        });
        right -= 28;
        if (!ro) {
            chip(g, right - f_96547_.m_92895_(r) - 10, y, f_96547_.m_92895_(r) + 10, 13, r, state.redo() > 0, TQ,
                    state.redo() > 0 ? () -> send(PlotMapActionPacket.simple("redo", "", false)) : null);
            right -= f_96547_.m_92895_(r) + 14;
            chip(g, right - f_96547_.m_92895_(u) - 10, y, f_96547_.m_92895_(u) + 10, 13, u, state.undo() > 0, TQ,
                    state.undo() > 0 ? () -> send(PlotMapActionPacket.simple("undo", "", false)) : null);
            right -= f_96547_.m_92895_(u) + 18;
        }
        g.m_280056_(f_96547_, access, right - f_96547_.m_92895_(access), y + 3, state.editable() ? MUTED : GOLD, false);
        right -= f_96547_.m_92895_(access) + 8;
        chip(g, right - 12, y, 12, 13, ">", false, TEXT, () -> switchWorld(1));
        g.m_280056_(f_96547_, world, right - 16 - f_96547_.m_92895_(world), y + 3, TEXT, false);
        chip(g, right - 32 - f_96547_.m_92895_(world), y, 12, 13, "<", false, TEXT, () -> switchWorld(-1));
    }

    /** Request every chunk under the current view from the tile cache. */
    private void visibleChunks(boolean refresh) {
        List<Long> all = new ArrayList<>();
        for (int cx = Math.floorDiv((int) ox, 16); cx <= Math.floorDiv((int) (ox + f_96543_ / scale), 16); cx++)
            for (int cz = Math.floorDiv((int) oz, 16); cz <= Math.floorDiv((int) (oz + f_96544_ / scale), 16); cz++)
                all.add(ChunkPos.m_45589_(cx, cz));
        MapTileCache.want(state.dimension(), all, refresh);
    }

    private void switchWorld(int step) {
        if (f_96541_ == null || f_96541_.m_91403_() == null) return;
        List<String> worlds = new ArrayList<>();
        for (var k : f_96541_.m_91403_().m_105151_()) worlds.add(k.m_135782_().toString());
        worlds.sort(null);
        int i = Math.max(0, worlds.indexOf(state.dimension()));
        String next = worlds.get(Math.floorMod(i + step, worlds.size()));
        send(PlotMapActionPacket.simple("view", next, false));
    }

    // ===== right-side cards =================================================

    /** The card beside a selected plot: everything you do to one plot, grouped
     * by what it is, with the type chips only in region mode. */
    private void drawPickedCard(GuiGraphics g) {
        var p = picked == null ? null : plot(picked);
        if (p == null) return;
        boolean plot = isPlot(p), edit = state.editable();
        boolean rowB = edit && (mode == Mode.REGION || mode == Mode.PLOT && plot);
        int w = 210, h = cardFolded ? 18 : (!edit ? 46 : rowB ? 108 : 92);
        // On screen in UI pixels: ask the map where the plot is, then convert.
        int x = Math.max(LIST_W + 16, Math.min(uw - w - 8, ui(sx(p.maxX() + 1)) + 8));
        int y = Math.max(LIST_Y - 2, Math.min(uh - h - 24, ui(sz(p.minZ()))));
        // No card on top of the resize handles: a card swallows the press
        // before the map ever sees it.
        if (tool == Tool.RESHAPE) { y = LIST_Y - 2; x = uw - w - 8; }
        card(g, x, y, w, h, colour(p.type()));
        g.m_280056_(f_96547_, f_96547_.m_92834_(p.name().equals(p.id()) ? p.id()
                : p.name() + " (" + p.id() + ")", w - 26), x + 5, y + 5, TEXT, false);
        chip(g, x + w - 16, y + 3, 12, 12, cardFolded ? "\u25b8" : "\u25be", false, MUTED, () -> cardFolded = !cardFolded);
        if (cardFolded) return;
        g.m_280056_(f_96547_, Tr.t("pm_size", p.width(), p.depth(), p.minY(), p.maxY(), p.priority()),
                x + 5, y + 17, MUTED, false);
        g.m_280056_(f_96547_, p.owner().isEmpty() ? Tr.t("type." + p.type()) : Tr.t("pm_owner", p.owner()),
                x + 5, y + 29, MUTED, false);
        if (!edit) return;
        int ry = y + 42;
        // The renameable name. Loaded once per plot, not every frame, so typing
        // is not fought by the redraw.
        if (!p.id().equals(cardNameFor)) {
            cardName.m_94144_(p.name());
            cardNameFor = p.id();
        }
        cardName.m_252865_(x + 5);
        cardName.m_253211_(ry);
        cardName.m_93674_(110);
        cardName.f_93624_ = true;
        // Priority steppers.
        String priority = "P " + p.priority();
        g.m_280056_(f_96547_, priority, Math.max(x + 117, x + 147 - f_96547_.m_92895_(priority)), ry + 2, TEXT, false);
        chip(g, x + 150, ry, 12, 12, "-", false, TEXT, () -> sendPriority(p, p.priority() - 1));
        chip(g, x + 164, ry, 12, 12, "+", false, TEXT, () -> sendPriority(p, p.priority() + 1));
        ry += 16;
        if (rowB && mode == Mode.REGION) {
            String[][] types = {{"protected", Tr.t("filter.prot")}, {"plot_for_sale", Tr.t("filter.sale")},
                    {"open_for_buying", Tr.t("pm_open")}, {"mine", Tr.t("filter.mine")}};
            int tx = x + 5;
            for (String[] t : types) {
                int tw = f_96547_.m_92895_(t[1]) + 10;
                chip(g, tx, ry, tw, 12, t[1], p.type().equals(t[0]), colour(t[0]),
                        p.type().equals(t[0]) ? null : () -> send(new PlotMapActionPacket("type", p.id(), t[0], "", 0, 0, 0, 0, 0, 0, 0, false, false, 0)));
                tx += tw + 3;
            }
            ry += 16;
        } else if (rowB) {
            // Plot actions: copy, lock/unlock, backup and the backup list.
            chip(g, x + 5, ry, 46, 12, Tr.t("pm_copy"), true, GOLD, () -> startCopy(p));
            chip(g, x + 54, ry, 56, 12, p.locked() ? Tr.t("pm_unlock") : Tr.t("pm_lock"), !p.locked(), BAD, () -> {
                if (p.locked()) { unlocking = p.id(); send(PlotMapActionPacket.simple("unlock", p.id(), false)); }
                else send(PlotMapActionPacket.simple("lock", p.id(), false));
            });
            chip(g, x + 113, ry, 44, 12, Tr.t("pm_backup"), false, MUTED,
                    () -> send(PlotMapActionPacket.simple("backup", p.id(), false)));
            chip(g, x + 160, ry, 46, 12, Tr.t("pm_backups"),
                    p.id().equals(state.backupsOf()), TQ, () -> send(PlotMapActionPacket.simple("backups", p.id(), false)));
            ry += 16;
        }
        // Admin tabs for the mode; each opens the region screen on that tab.
        int[] tabs = switch (mode) {
            case REGION -> new int[]{1, 2, 6, 7};
            case PLOT -> new int[]{4, 1, 2, 7};
            case MINE -> new int[]{5, 1, 7};
        };
        String[] names = {"", "tab.flags", "tab.access", "tab.ranks", "tab.sale", "tab.mine", "tab.teleport", "tab.info"};
        int tx = x + 5;
        for (int t : tabs) {
            String label = Tr.t(names[t]);
            int tw = f_96547_.m_92895_(label) + 10;
            chip(g, tx, ry, tw, 12, label, false, TQ, () -> openAdmin(p.id(), t));
            tx += tw + 3;
        }
        // Plots on sale can be looked at from here.
        if (mode == Mode.PLOT && (p.type().equals("plot_for_sale") || p.type().equals("open_for_buying"))) {
            String label = Tr.t("look.button");
            chip(g, tx, ry, f_96547_.m_92895_(label) + 10, 12, label, false, GOLD, () -> {
                if (f_96541_ != null) f_96541_.m_91152_(new PlotLookScreen(p.id(), this));
            });
        }
        ry += 16;
        // Full height for the plot: corners kept, Y opened to the whole build
        // column.
        chip(g, x + 5, ry, 76, 12, Tr.t("vertical_fill"), true, GOLD,
                () -> send(new PlotMapActionPacket("corners", p.id(), "", "",
                        p.minX(), state.bottom(), p.minZ(), p.maxX(), state.top(), p.maxZ(),
                        0, false, false, 0)));
        // Switch to the reshape tool with this plot ready.
        chip(g, x + 84, ry, 60, 12, Tr.t("tool.reshape"), tool == Tool.RESHAPE, TQ,
                () -> setTool(Tool.RESHAPE));
        // Delete takes two clicks.
        chip(g, x + w - 61, ry, 56, 12, deleteArmed ? Tr.t("sure") : Tr.t("delete"),
                deleteArmed, BAD, () -> {
                    if (deleteArmed) {
                        deleteArmed = false;
                        send(PlotMapActionPacket.simple("delete", p.id(), false));
                    } else deleteArmed = true;
                });
        // The backup list folds open under the card rather than replacing it.
        if (rowB && mode == Mode.PLOT && p.id().equals(state.backupsOf())) {
            drawBackups(g, x, y + h + 2, w - 60);
        }
    }

    private void sendPriority(PlotMapStatePacket.Plot p, int priority) {
        send(new PlotMapActionPacket("priority", p.id(), "", "", 0, 0, 0, 0, 0, 0, priority, false, false, 0));
    }

    /** Hand the plot over to the admin screen on the right tab. */
    private void openAdmin(String id, int tab) {
        if (f_96541_ != null) f_96541_.m_91152_(new RegionScreen(id, tab, true));
        RegionNetwork.CHANNEL.sendToServer(RegionActionPacket.of("list", id));
        RegionNetwork.CHANNEL.sendToServer(RegionActionPacket.of("select", id));
    }

    // ===== drawing ==========================================================

    /** The rectangle being drawn; until the second corner is set it follows
     * the cursor. */
    private void drawDraft(GuiGraphics g) {
        int[] other = draw2 != null ? draw2 : new int[]{mouseBX, mouseBZ};
        int x0 = sx(Math.min(draw1[0], other[0])), z0 = sz(Math.min(draw1[1], other[1]));
        int x1 = sx(Math.max(draw1[0], other[0]) + 1), z1 = sz(Math.max(draw1[1], other[1]) + 1);
        int c = mode == Mode.REGION ? TQ : GOLD;
        g.m_280509_(x0, z0, x1, z1, (c & 0xFFFFFF) | 0x40000000);
        frame(g, x0, z0, x1 - x0, z1 - z0, c);
        frame(g, x0 - 1, z0 - 1, x1 - x0 + 2, z1 - z0 + 2, 0x80FFFFFF);
    }

    /** Start a fresh draft from two settled corners — nothing carries over
     * from whatever was being looked at before. */
    private void draftReady(int[] second) {
        draw2 = second;
        drawDragging = false;
        drawSecond = false;
        draftPriority = 0;
        newId.m_94144_("");
        price.m_94144_("");
        // A mine starts in the 16 blocks below the player's feet; everything
        // else spans the whole build column.
        int lo = state.bottom(), hi = state.top();
        if (mode == Mode.MINE && f_96541_ != null && f_96541_.f_91074_ != null) {
            int feet = f_96541_.f_91074_.m_146904_();
            lo = Math.max(state.bottom(), feet - 16);
            hi = Math.max(lo, Math.min(state.top(), feet - 1));
        }
        minY.m_94144_(String.valueOf(lo));
        maxY.m_94144_(String.valueOf(hi));
        m_7522_(newId);
        newId.m_93692_(true);
    }

    /** Why Create is off for the draft, or null when it can be sent. */
    private @Nullable String draftProblem() {
        Integer lo = yValue(minY), hi = yValue(maxY);
        if (lo == null || hi == null || lo > hi || lo < state.bottom() || hi > state.top())
            return Tr.t("pm_heights_run", state.bottom(), state.top());
        if (newId.m_94155_().isBlank()) return Tr.t("pm_type_an_id");
        if (plot(newId.m_94155_().trim().toLowerCase(Locale.ROOT)) != null) return Tr.t("pm_id_taken");
        if (mode == Mode.PLOT && (price.m_94155_().isBlank() || price.m_94155_().equals("0")))
            return Tr.t("pm_needs_price");
        return null;
    }

    private void drawDraftCard(GuiGraphics g) {
        int w = 230, h = mode == Mode.PLOT ? 92 : 76;
        int bx1 = Math.max(draw1[0], draw2[0]) + 1, bz0 = Math.min(draw1[1], draw2[1]);
        int x = Math.max(LIST_W + 16, Math.min(uw - w - 8, ui(sx(bx1)) + 8));
        int y = Math.max(LIST_Y - 2, Math.min(uh - h - 24, ui(sz(bz0))));
        int c = mode == Mode.REGION ? TQ : GOLD;
        card(g, x, y, w, h, c);
        g.m_280056_(f_96547_, Tr.t("pm_new." + mode.name().toLowerCase(Locale.ROOT)), x + 5, y + 5, c, false);
        int wide = Math.abs(draw1[0] - draw2[0]) + 1, deep = Math.abs(draw1[1] - draw2[1]) + 1;
        String size = wide + " x " + deep;
        g.m_280056_(f_96547_, size, x + w - 6 - f_96547_.m_92895_(size), y + 5, MUTED, false);
        int ry = y + 18;
        g.m_280056_(f_96547_, Tr.t("pm_id"), x + 5, ry + 2, MUTED, false);
        newId.m_252865_(x + 50);
        newId.m_253211_(ry);
        newId.f_93624_ = true;
        g.m_280056_(f_96547_, "P " + draftPriority, x + 176, ry + 2, TEXT, false);
        chip(g, x + 200, ry, 12, 12, "-", false, TEXT, () -> draftPriority--);
        chip(g, x + 214, ry, 12, 12, "+", false, TEXT, () -> draftPriority++);
        ry += 16;
        g.m_280056_(f_96547_, "Y", x + 5, ry + 2, MUTED, false);
        minY.m_252865_(x + 50);
        minY.m_253211_(ry);
        minY.f_93624_ = true;
        g.m_280056_(f_96547_, Tr.t("pm_to"), x + 94, ry + 2, MUTED, false);
        maxY.m_252865_(x + 98 + f_96547_.m_92895_(Tr.t("pm_to")));
        maxY.m_253211_(ry);
        maxY.f_93624_ = true;
        chip(g, x + 160, ry, 66, 12, Tr.t("vertical_fill"), true, GOLD, () -> {
            minY.m_94144_(String.valueOf(state.bottom()));
            maxY.m_94144_(String.valueOf(state.top()));
        });
        ry += 16;
        if (mode == Mode.PLOT) {
            g.m_280056_(f_96547_, Tr.t("pm_price"), x + 5, ry + 2, MUTED, false);
            price.m_252865_(x + 50);
            price.m_253211_(ry);
            price.f_93624_ = true;
            ry += 16;
        }
        String problem = draftProblem();
        g.m_280056_(f_96547_, f_96547_.m_92834_(problem != null ? problem
                        : Tr.t("pm_corners_size", Math.min(draw1[0], draw2[0]), Math.min(draw1[1], draw2[1]),
                        Math.max(draw1[0], draw2[0]), Math.max(draw1[1], draw2[1]), wide, deep, yValue(minY), yValue(maxY)), w - 10),
                x + 5, ry + 1, problem == null ? MUTED : BAD, false);
        ry += 13;
        chip(g, x + w - 116, ry, 54, 12, Tr.t("pm_create"), problem == null && createSent == null, TQ,
                problem == null && createSent == null ? this::createDraft : null);
        chip(g, x + w - 58, ry, 52, 12, Tr.t("cancel"), false, BAD, this::resetTools);
    }

    private void createDraft() {
        if (draw1 == null || draw2 == null || draftProblem() != null) return;
        String type = switch (mode) {
            case REGION -> "protected";
            case PLOT -> "plot_for_sale";
            case MINE -> "mine";
        };
        String id = newId.m_94155_().trim().toLowerCase(Locale.ROOT);
        send(new PlotMapActionPacket("create", id, type, price.m_94155_().trim(),
                Math.min(draw1[0], draw2[0]), yValue(minY), Math.min(draw1[1], draw2[1]),
                Math.max(draw1[0], draw2[0]), yValue(maxY), Math.max(draw1[1], draw2[1]),
                draftPriority, false, false, 0));
        createSent = id; // land on the card when the server's state comes back
    }

    // ===== reshape ==========================================================

    /** The plot open to reshape: the picked one, when it is shown in this
     * mode and the world is editable. */
    private @Nullable PlotMapStatePacket.Plot shapeTarget() {
        var p = picked == null ? null : plot(picked);
        return p != null && inMode(p) && state.editable() ? p : null;
    }

    /** The editable shape as {minX, minZ, maxX, maxZ}; reset whenever the
     * picked plot changes, so one selection cannot continue in another's
     * geometry. */
    private @Nullable int[] shape() {
        var p = shapeTarget();
        if (p == null) { shape = null; return null; }
        if (shape == null || !p.id().equals(shapeFor)) {
            shapeFor = p.id();
            shape = new int[]{p.minX(), p.minZ(), p.maxX(), p.maxZ()};
            // Heights load once from the plot and then belong to the fields, so
            // edits while reshaping are not undone by the next frame.
            minY.m_94144_(String.valueOf(p.minY()));
            maxY.m_94144_(String.valueOf(p.maxY()));
        }
        return shape;
    }

    /** The eight handle positions, each with the edges it moves. */
    private int[][] handles(int[] b) {
        int[] xs = {sx(b[0]), sx((b[0] + b[2] + 1) / 2.0), sx(b[2] + 1)};
        int[] zs = {sz(b[1]), sz((b[1] + b[3] + 1) / 2.0), sz(b[3] + 1)};
        List<int[]> out = new ArrayList<>();
        for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) {
            // edge bits: 1 min x, 2 max x, 4 min z, 8 max z
            if (i == 1 && j == 1) continue;
            out.add(new int[]{xs[i], zs[j], (i == 0 ? 1 : i == 2 ? 2 : 0) | (j == 0 ? 4 : j == 2 ? 8 : 0)});
        }
        return out.toArray(new int[0][]);
    }

    private void drawHandles(GuiGraphics g) {
        int[] b = shape();
        if (b == null) return;
        int x0 = sx(b[0]), z0 = sz(b[1]), x1 = sx(b[2] + 1), z1 = sz(b[3] + 1);
        g.m_280509_(x0, z0, x1, z1, 0x30FFFFFF);
        frame(g, x0, z0, x1 - x0, z1 - z0, 0xFFFFFFFF);
        frame(g, x0 + 1, z0 + 1, x1 - x0 - 2, z1 - z0 - 2, 0xFFFFFFFF);
        for (var hd : handles(b)) {
            g.m_280509_(hd[0] - 4, hd[1] - 4, hd[0] + 5, hd[1] + 5, 0xFF000000);
            g.m_280509_(hd[0] - 3, hd[1] - 3, hd[0] + 4, hd[1] + 4, hd[2] == handle ? TQ : 0xFFFFFFFF);
        }
    }

    /** The handle under the cursor, or 0 for none. */
    private int handleAt(double mx, double my) {
        int[] b = shape();
        if (b == null) return 0;
        for (var hd : handles(b))
            if (Math.abs(mx - hd[0]) <= 6 && Math.abs(my - hd[1]) <= 6) return hd[2];
        return 0;
    }

    private boolean shapeChanged(PlotMapStatePacket.Plot p) {
        int[] b = shape();
        Integer lo = yValue(minY), hi = yValue(maxY);
        return b != null && (b[0] != p.minX() || b[1] != p.minZ() || b[2] != p.maxX() || b[3] != p.maxZ()
                || lo == null || hi == null || lo != p.minY() || hi != p.maxY());
    }

    private void drawReshapeBar(GuiGraphics g) {
        var p = shapeTarget();
        int[] b = shape();
        if (p == null || b == null) return;
        // No field lengths here: a drag sets the corner coordinates directly,
        // so the dimensions follow from that instead of being typed.
        int w = 440, h = toolFolded ? 16 : 48, x = 8, y = uh - h - 22;
        // Heights are typed, so they are checked before Done is offered.
        Integer lo = yValue(minY), hi = yValue(maxY);
        boolean heightOk = lo != null && hi != null && lo <= hi
                && lo >= state.bottom() && hi <= state.top();
        boolean changed = shapeChanged(p);
        card(g, x, y, w, h, heightOk ? TQ : BAD);
        String title = Tr.t("pm_reshape_of", p.id());
        g.m_280056_(f_96547_, title, x + 5, y + 4, TEXT, false);
        g.m_280056_(f_96547_, Tr.t("pm_reshape_hint"), x + 12 + f_96547_.m_92895_(title), y + 4, MUTED, false);
        chip(g, x + w - 16, y + 2, 12, 12, toolFolded ? "\u25b8" : "\u25be", false, MUTED, () -> toolFolded = !toolFolded);
        if (toolFolded) return;
        int ry = y + 16;
        g.m_280056_(f_96547_, "Y", x + 5, ry + 3, MUTED, false);
        minY.m_252865_(x + 14);
        minY.m_253211_(ry);
        minY.f_93624_ = true;
        g.m_280056_(f_96547_, Tr.t("pm_to"), x + 59, ry + 3, MUTED, false);
        maxY.m_252865_(x + 59 + f_96547_.m_92895_(Tr.t("pm_to")) + 4);
        maxY.m_253211_(ry);
        maxY.f_93624_ = true;
        int cx = maxY.m_252754_() + 46;
        chip(g, cx, ry, 76, 12, Tr.t("vertical_fill"), true, GOLD, () -> {
            minY.m_94144_(String.valueOf(state.bottom()));
            maxY.m_94144_(String.valueOf(state.top()));
        });
        boolean ready = changed && heightOk && !shapeSent;
        chip(g, x + w - 112, ry, 54, 12, Tr.t("pm_done"), ready, TQ, ready ? this::reshapeDone : null);
        chip(g, x + w - 54, ry, 48, 12, Tr.t("pm_reset_shape"), false, MUTED, () -> shape = null);
        String line = heightOk
                ? Tr.t("pm_corners_size", b[0], b[1], b[2], b[3], b[2] - b[0] + 1, b[3] - b[1] + 1, lo, hi)
                : Tr.t("pm_heights_run", state.bottom(), state.top());
        g.m_280056_(f_96547_, f_96547_.m_92834_(line, w - 10), x + 5, ry + 17, heightOk ? MUTED : BAD, false);
    }

    private void reshapeDone() {
        var p = shapeTarget();
        int[] b = shape();
        Integer lo = yValue(minY), hi = yValue(maxY);
        if (p == null || b == null || lo == null || hi == null) return;
        send(new PlotMapActionPacket("corners", p.id(), "", "", b[0], lo, b[1], b[2], hi, b[3], 0, false, false, 0));
        shapeSent = true;
    }

    private void drawBackups(GuiGraphics g, int x, int y, int w) {
        List<String> files = state.backups();
        int h = 8 + Math.max(1, Math.min(files.size(), 8)) * 12;
        card(g, x, y, w + 60, h, LINE);
        if (files.isEmpty()) {
            g.m_280056_(f_96547_, Tr.t("pm_no_backups"), x + 5, y + 5, MUTED, false);
            return;
        }
        for (int i = 0; i < Math.min(files.size(), 8); i++) {
            String f = files.get(i);
            // Label with the second and third "__"-separated parts of the file name.
            String[] parts = f.replace(".nbt", "").split("__");
            String label = parts.length >= 3 ? parts[1] + "  " + parts[2] : f;
            boolean armed = f.equals(restoreArmed);
            chip(g, x + 4, y + 4 + i * 12, w + 52, 11, armed ? Tr.t("pm_restore_sure", label) : label,
                    armed, BAD, () -> {
                        if (f.equals(restoreArmed)) {
                            restoreArmed = null;
                            send(PlotMapActionPacket.simple("restore", f, false));
                        } else restoreArmed = f;
                    });
        }
    }

    // ===== move/copy ========================================================

    private void startCopy(PlotMapStatePacket.Plot p) {
        ghost = new Ghost();
        ghost.source = p.id();
        ghost.w = p.width();
        ghost.d = p.depth();
        ghost.minY = p.minY();
        ghost.maxY = p.maxY();
        ghost.priority = p.priority();
        ghost.following = true;
        copyId.m_94144_(suggestName(p.id()));
    }

    /** A numbered id that is not taken yet, falling back to "id_copy". */
    private String suggestName(String id) {
        for (int n = 2; n < 1000; n++) {
            String candidate = (id.length() > 28 ? id.substring(0, 28) : id) + "_" + n;
            if (plot(candidate) == null) return candidate;
        }
        return id + "_copy";
    }

    private void drawToolbar(GuiGraphics g) {
        boolean paste = ghost.source != null;
        int w = (paste ? 120 : 0) + 384, h = toolFolded ? 16 : 48, x = Math.max(4, Math.min(uw - w - 4, ui(sx(ghost.x)))),
                y = Math.max(LIST_Y - 2, Math.min(uh - h - 22, ui(sz(ghost.z + ghost.d)) + 6));
        String problem = problem();
        card(g, x, y, w, h, problem == null ? TQ : BAD);
        String title = paste ? Tr.t("pm_copy_of", ghost.source) : Tr.t("pm_moving", ghost.moving);
        g.m_280056_(f_96547_, title, x + 5, y + 4, TEXT, false);
        // Folded, the card still shows where this will land and whether that
        // is legal.
        if (toolFolded) {
            String line = problem == null ? Tr.t("pm_fits", ghost.x, ghost.z, ghost.minY, ghost.maxY) : problem;
            g.m_280056_(f_96547_, f_96547_.m_92834_(line, w - 30 - f_96547_.m_92895_(title)),
                    x + 12 + f_96547_.m_92895_(title), y + 4, problem == null ? MUTED : BAD, false);
        }
        chip(g, x + w - 16, y + 2, 12, 12, toolFolded ? "\u25b8" : "\u25be", false, MUTED, () -> toolFolded = !toolFolded);
        if (toolFolded) return;
        y += 14;
        int cx = x + 5;
        if (paste) {
            copyId.m_252865_(cx);
            copyId.m_253211_(y + 4);
            cx += 116;
        }
        g.m_280056_(f_96547_, "P " + ghost.priority, cx, y + 6, TEXT, false);
        chip(g, cx + 28, y + 4, 12, 12, "-", false, TEXT, () -> ghost.priority = Math.max(0, ghost.priority - 1));
        chip(g, cx + 42, y + 4, 12, 12, "+", false, TEXT, () -> ghost.priority++);
        chip(g, cx + 60, y + 4, 14, 12, "\u25b2", false, TEXT, () -> { ghost.minY++; ghost.maxY++; });
        chip(g, cx + 76, y + 4, 14, 12, "\u25bc", false, TEXT, () -> { ghost.minY--; ghost.maxY--; });
        chip(g, cx + 94, y + 4, 44, 12, Tr.t("pm_rotate"), false, TEXT, this::rotate);
        chip(g, cx + 142, y + 4, 36, 12, Tr.t("pm_snap"), snap, TQ, () -> snap = !snap);
        chip(g, cx + 182, y + 4, 74, 12, paste ? Tr.t("pm_copy_blocks") : Tr.t("pm_move_blocks"), ghost.blocks, GOLD,
                () -> ghost.blocks = !ghost.blocks);
        chip(g, cx + 260, y + 4, 54, 12, Tr.t("pm_confirm"), problem == null, TQ,
                problem == null ? () -> confirm(false) : null);
        chip(g, cx + 318, y + 4, 48, 12, Tr.t("cancel"), false, BAD, this::cancel);
        String line = problem == null ? Tr.t("pm_fits", ghost.x, ghost.z, ghost.minY, ghost.maxY) : problem;
        g.m_280056_(f_96547_, f_96547_.m_92834_(line, w - 10), x + 5, y + 21,
                problem == null ? MUTED : BAD, false);
    }

    /** Turn the ghost 90 degrees about its centre, swapping x and z extents. */
    private void rotate() {
        if (ghost == null) return;
        ghost.turns = (ghost.turns + 1) % 4;
        int cx = ghost.x + ghost.w / 2, cz = ghost.z + ghost.d / 2;
        int t = ghost.w;
        ghost.w = ghost.d;
        ghost.d = t;
        ghost.x = cx - ghost.w / 2;
        ghost.z = cz - ghost.d / 2;
    }

    private void confirm(boolean ownerConfirmed) {
        if (ghost == null) return;
        int x1 = ghost.x + ghost.w - 1, z1 = ghost.z + ghost.d - 1;
        if (ghost.source != null) {
            send(new PlotMapActionPacket("paste", ghost.source, copyId.m_94155_().trim(), "",
                    ghost.x, ghost.minY, ghost.z, x1, ghost.maxY, z1, ghost.priority, false, ghost.blocks, ghost.turns));
        } else {
            send(new PlotMapActionPacket("move", ghost.moving, "", "",
                    ghost.x, ghost.minY, ghost.z, x1, ghost.maxY, z1, ghost.priority, ownerConfirmed, ghost.blocks, ghost.turns));
        }
        // The ghost clears when the server's state confirms it in update().
    }

    private void cancel() {
        if (ghost != null && ghost.moving != null)
            send(PlotMapActionPacket.simple("lock", ghost.moving, false));
        ghost = null;
        askOwner = false;
    }

    private void drawOwnerQuestion(GuiGraphics g) {
        int w = 280, h = 54, x = (uw - w) / 2, y = (uh - h) / 2;
        card(g, x, y, w, h, BAD);
        for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(message), w - 12)) {
            g.m_280649_(f_96547_, line, x + 6, y + 6, TEXT, false);
            y += 10;
        }
        y = (uh - h) / 2;
        chip(g, x + 6, y + h - 18, 80, 13, Tr.t("pm_move_anyway"), true, BAD, () -> {
            askOwner = false;
            confirm(true);
        });
        chip(g, x + 92, y + h - 18, 60, 13, Tr.t("cancel"), false, MUTED, () -> askOwner = false);
    }

    // ===== input ============================================================

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Widgets and chips live in UI pixels; map picks use the block under
        // the cursor.
        double ux = mx / UI, uy = my / UI;
        if (super.m_6375_(ux, uy, button)) return true;
        m_7522_(null);
        for (var b : new EditBox[]{search, copyId, minY, maxY, newId, price, cardName}) b.m_93692_(false);
        for (var h : new ArrayList<>(hits))
            if (h.contains(ux, uy)) { h.action().run(); return true; }
        // Card chrome swallows the press so the map underneath never starts a
        // select or pan.
        for (var h : covers) if (h.contains(ux, uy)) return true;
        if (askOwner) return false;
        if (button == 1 || button == 0 && spaceDown) { panning = true; return true; }
        if (button != 0) return false;
        if (corners != null) {                // sizing owns the primary button
            pressed = true;
            pressX = mx;
            pressY = my;
            panning = true;                   // a drag pans, as everywhere else
            return true;
        }
        if (ghost != null) {
            if (ghost.following) { ghost.following = false; return true; }
            if (mouseBX >= ghost.x && mouseBX < ghost.x + ghost.w
                    && mouseBZ >= ghost.z && mouseBZ < ghost.z + ghost.d) {
                dragDX = mouseBX - ghost.x;
                dragDZ = mouseBZ - ghost.z;
                return true;
            }
        } else {
            // Drawing is decided by the press, not by where the drag ends: a
            // drag draws on release, a click arms the two-click form.
            if (tool == Tool.DRAW && state.editable()) {
                pressed = true;
                pressX = mx;
                pressY = my;
                if (!drawSecond) {
                    draw1 = new int[]{mouseBX, mouseBZ};
                    draw2 = null;
                    drawDragging = true;
                }
                return true;
            }
            // A press on a reshape handle starts a resize.
            if (tool == Tool.RESHAPE) {
                handle = handleAt(mx, my);
                if (handle != 0) return true;
            }
            // Select the smallest plot of this mode under the cursor.
            PlotMapStatePacket.Plot best = null;
            for (var p : all()) {
                if (!inMode(p)) continue;
                if (mouseBX < p.minX() || mouseBX > p.maxX()
                        || mouseBZ < p.minZ() || mouseBZ > p.maxZ()) continue;
                if (best == null || p.width() * p.depth() < best.width() * best.depth()) best = p;
            }
            if (best != null && !best.id().equals(picked)) {
                picked = best.id();
                shape = null;
                deleteArmed = false;
            }
        }
        panning = true;
        return true;
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (m_7222_() != null && super.m_7979_(mx / UI, my / UI, button, dx / UI, dy / UI)) return true;
        int bx = (int) Math.floor(mx / scale + ox), bz = (int) Math.floor(my / scale + oz);
        // Reshape resizes the plot itself: the dragged edges follow the cursor
        // cell without crossing the opposite edge.
        if (handle != 0 && shape != null) {
            if ((handle & 1) != 0) shape[0] = Math.min(bx, shape[2]);
            if ((handle & 2) != 0) shape[2] = Math.max(bx, shape[0]);
            if ((handle & 4) != 0) shape[1] = Math.min(bz, shape[3]);
            if ((handle & 8) != 0) shape[3] = Math.max(bz, shape[1]);
            return true;
        }
        if (drawDragging && pressed) return true; // the live outline follows the cursor on its own
        if (dragDX != Integer.MIN_VALUE && ghost != null) {
            ghost.x = (int) Math.floor(mx / scale + ox) - dragDX;
            ghost.z = (int) Math.floor(my / scale + oz) - dragDZ;
            snapGhost();
            return true;
        }
        if (panning) {
            ox -= dx / scale;
            oz -= dy / scale;
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        dragDX = Integer.MIN_VALUE;
        panning = false;
        boolean click = Math.abs(mx - pressX) < 4 && Math.abs(my - pressY) < 4;
        int bx = (int) Math.floor(mx / scale + ox), bz = (int) Math.floor(my / scale + oz);
        if (pressed && corners != null && click) {
            cornerClick(bx, bz);
        } else if (pressed && tool == Tool.DRAW && draw1 != null && draw2 == null) {
            if (drawSecond && click) draftReady(new int[]{bx, bz});
            // A drag always completes the draw; a short second click completes
            // it too, so both ways can be used interchangeably.
            else if (drawDragging && !click) draftReady(new int[]{bx, bz});
            else if (drawDragging) { drawSecond = true; drawDragging = false; }
        }
        handle = 0;
        pressed = false;
        return super.m_6348_(mx / UI, my / UI, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (!folded && mx / UI >= 8 && mx / UI < 8 + LIST_W && my / UI >= LIST_Y && my / UI < LIST_Y + 262) {
            listScroll -= (int) Math.signum(delta);
            return true;
        }
        // Zoom about the cursor, keeping the world point under it fixed.
        double bx = mx / scale + ox, bz = my / scale + oz;
        scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, delta > 0 ? scale * 1.25f : scale / 1.25f));
        ox = bx - mx / scale;
        oz = bz - my / scale;
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (key == 256) {                 // escape: close tools before the screen
            if (askOwner) { askOwner = false; return true; }
            if (corners != null) { cancelCorners(); return true; }
            if (ghost != null) { cancel(); return true; }
            if (draw1 != null || shape != null || deleteArmed) { resetTools(); return true; }
            m_7379_();
            return true;
        }
        boolean typing = search.m_93696_() || copyId.m_93696_() || minY.m_93696_() || maxY.m_93696_()
                || newId.m_93696_() || price.m_93696_() || cardName.m_93696_();
        if (typing) {
            // Enter submits the card that holds the focused box.
            if (key == 257 || key == 335) {
                if (corners != null && (minY.m_93696_() || maxY.m_93696_())) { confirmCorners(); return true; }
                if (draw2 != null && (newId.m_93696_() || price.m_93696_() || minY.m_93696_() || maxY.m_93696_())) { createDraft(); return true; }
                if (tool == Tool.RESHAPE && shape != null && (minY.m_93696_() || maxY.m_93696_())) { reshapeDone(); return true; }
                if (cardName.m_93696_() && picked != null) {
                    send(new PlotMapActionPacket("rename", picked, cardName.m_94155_().trim(), "", 0, 0, 0, 0, 0, 0, 0, false, false, 0));
                    cardName.m_93692_(false);
                    m_7522_(null);
                    return true;
                }
            }
            return super.m_7933_(key, scan, mods);
        }
        if (key == 32) { spaceDown = true; return true; }
        // R turns the ghost.
        if (key == 82 && ghost != null) { rotate(); return true; }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public boolean m_7920_(int key, int scan, int mods) {
        if (key == 32) { spaceDown = false; panning = false; }
        return super.m_7920_(key, scan, mods);
    }

    private static void send(PlotMapActionPacket p) {
        RegionNetwork.CHANNEL.sendToServer(p);
    }

    // ===== drawing helpers ==================================================

    /** Copy one chunk's captured colours into its cell of the group atlas,
     * using the vanilla map colours. */
    private static void paint(@Nullable NativeImage img, int x, int y, byte[] colours) {
        if (img == null) return;
        for (int i = 0; i < 16 * 16; i++) {
            int packed = colours.length < 16 * 16 ? 0 : colours[i] & 0xFF;
            img.m_84988_(x + i % 16, y + i / 16,
                    packed == 0 ? 0 : MapColor.m_284315_(packed));
        }
    }

    /** Drop every baked group texture. */
    private void releaseTextures() {
        if (f_96541_ != null) groups.values().forEach(grp -> f_96541_.m_91097_().m_118513_(grp.id));
        groups.clear();
    }

    @Override
    public void m_7861_() {
        releaseTextures();
        super.m_7861_();
    }

    private void card(GuiGraphics g, int x, int y, int w, int h, int border) {
        covers.add(new Hit(x, y, w, h, () -> {}));
        g.m_280509_(x, y, x + w, y + h, BG);
        frame(g, x, y, w, h, border);
    }

    /** A 1px outline drawn as four fills, leaving the interior untouched. */
    private static void frame(GuiGraphics g, int x, int y, int w, int h, int c) {
        g.m_280509_(x, y, x + w, y + 1, c);
        g.m_280509_(x, y + h - 1, x + w, y + h, c);
        g.m_280509_(x, y, x + 1, y + h, c);
        g.m_280509_(x + w - 1, y, x + w, y + h, c);
    }

    private void chip(GuiGraphics g, int x, int y, int w, int h, String label, boolean on, int colour, @Nullable Runnable action) {
        g.m_280509_(x, y, x + w, y + h, on ? (colour & 0xFFFFFF) | 0x26000000 : INSET);
        frame(g, x, y, w, h, on ? colour : LINE);
        g.m_280056_(f_96547_, label, x + (w - f_96547_.m_92895_(label)) / 2, y + (h - 8) / 2,
                action == null ? 0xFF4A5060 : (on ? colour : MUTED), false);
        if (action != null) hits.add(new Hit(x, y, w, h, action));
    }
}
