/*
 * Draws region boxes into the world once per frame, after translucent blocks, from the state kept
 * in RegionClient. onRenderLevel picks the list to draw (the own list if the current one is
 * remote) and collects the visible indices into SHOWN. It then draws in batches: plot signs
 * through marker, translucent fills, edge lines with the wand selection and its corner frames, and
 * finally floating ID labels through label. Each packet's cuboids are turned into boxes only once
 * per packet instance and cached in static arrays. Boxes farther than 256 blocks are skipped, and
 * signs and labels have a 96-block limit.
 */
package com.tortavik.bsp_region_guard.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.network.RegionListPacket;
import com.tortavik.bsp_region_guard.network.SelectionPacket;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Zeichnet die eigenen Regionen als farbige Kisten (durchscheinende Flaeche, Kantenlinien und ein
 * schwebender Schriftzug), solange man den Region-Stab haelt oder die Dauer-Anzeige an ist.
 *
 * Regionen mit Look (Plots) zeigen ihr Schild in ihrer eigenen Farbe immer; mit dem Stab in der
 * Hand wird zusaetzlich die aktuelle Auswahl gezeichnet.
 */
public final class RegionRenderer {

    /** Ab dieser Entfernung wird keine Kiste mehr gezeichnet. */
    private static final double MAX_DISTANCE = 256.0;

    /**
     * Horizontal limit for plot signs and straight-line limit for ID labels.
     */
    private static final double MARKER_DISTANCE = 96.0;

    private static final int TQ = 0x19D3B0;            // tuerkis: sonstige Typen
    private static final int VIO = 0xB58CFF;           // violett: claim
    private static final int GOLD = 0xFFD23A;          // gold: Auswahl, Minen + Plots
    private static final int MUTED = 0x9AA3B5;         // grau: global

    /** Boxen je (identischer) ListPacket-Instanz cachen - der Renderer laeuft jeden Frame. */
    @Nullable
    private static RegionListPacket boxesFor;
    /**
     * Indexed like list.regions(); a null entry marks a region with no drawable bounds.
     */
    private static AABB[] boxes = new AABB[0];
    /** Wie boxes, fuer Regionen mit Schild aber rundum 4 Bloecke groesser und 52 Bloecke nach oben
     *  verlaengert - fuer den Frustum-Test. */
    private static AABB[] reach = new AABB[0];

    /**
     * The identity check means a new packet object always rebuilds both arrays, even if its
     * contents are equal, while the same object reuses them every frame. reach is only filled
     * here, so it matches the list of the last boxesOf call.
     */
    private static AABB[] boxesOf(RegionListPacket list) {
        if (list != boxesFor) {
            boxes = new AABB[list.regions().size()];
            reach = new AABB[boxes.length];
            for (int i = 0; i < boxes.length; i++) {
                RegionListPacket.Summary s = list.regions().get(i);
                Cuboid b = s.bounds();
                // Block corners are inclusive, so one is added to each max: a cuboid from x 0 to 2
                // becomes a box from 0 to 3, three blocks wide. Regions with null bounds or
                // noCorners get null and are skipped later.
                boxes[i] = b == null || Region.noCorners(b) ? null : new AABB(
                        b.minX(), b.minY(), b.minZ(), b.maxX() + 1, b.maxY() + 1, b.maxZ() + 1);
                // Regionen mit Schild: vergroesserte Kiste, damit das Schild darueber mitzaehlt
                reach[i] = boxes[i] == null || s.look() == null ? boxes[i]
                        : boxes[i].m_82400_(4.0).m_82363_(0.0, 52.0, 0.0);
            }
            // Recorded only after both arrays are filled, so a later call with the same list
            // reuses them.
            boxesFor = list;
        }
        return boxes;
    }

    /**
     * Checks both hands; assumes a player exists, which onRenderLevel checks before calling.
     */
    private static boolean holdingWand(Minecraft mc) {
        Item wand = ModItems.REGION_WAND.get();
        return mc.f_91074_.m_21205_().m_150930_(wand) || mc.f_91074_.m_21206_().m_150930_(wand);
    }

    /**
     * Extracts one 8-bit channel as 0 to 1: for GOLD 0xFFD23A, red is 255/255 = 1.0, green 0xD2 =
     * 210 gives 0.82 and blue 0x3A = 58 gives 0.23.
     */
    private static float red(int rgb) { return ((rgb >> 16) & 0xFF) / 255f; }

    private static float green(int rgb) { return ((rgb >> 8) & 0xFF) / 255f; }

    private static float blue(int rgb) { return (rgb & 0xFF) / 255f; }

    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages each frame; only this one draws, so nothing is drawn
        // twice.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        boolean wand = holdingWand(mc);
        boolean show = wand || RegionClient.showRegions();
        // Ist die Liste remote (fremde Regionen), werden stattdessen die EIGENEN gezeichnet.
        RegionListPacket list = RegionClient.list();
        // If the list is remote and no own list has arrived yet, list becomes null and no regions
        // are drawn.
        if (list != null && list.remote()) list = RegionClient.ownList();
        SelectionPacket sel = RegionClient.selection();
        // Auch ohne Regionen zeichnen, solange der Stab eine Auswahl in dieser Dimension hat.
        boolean anyRegion = list != null && list.dimension().equals(mc.f_91073_.m_46472_().m_135782_());
        // The selection counts only while the wand is held, and one set corner is enough.
        boolean anySelection = wand && sel != null && sel.dimension() != null
                && sel.dimension().equals(mc.f_91073_.m_46472_().m_135782_())
                && (sel.pos1() != null || sel.pos2() != null);
        // Returns before the pose is pushed, so no pop is needed on this path.
        if (!anyRegion && !anySelection) return;

        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        pose.m_85836_();
        // Moving by the negative camera position lets every box use plain world coordinates; the
        // push must be matched by the pop at the end.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        // Erst die sichtbaren Regionen sammeln, dann zeichnen.
        AABB[] all = anyRegion ? boxesOf(list) : new AABB[0];
        // Cleared every frame; it holds indices that are valid for both list.regions() and all.
        SHOWN.clear();
        for (int i = 0; i < all.length; i++) {
            RegionListPacket.Summary s = list.regions().get(i);
            AABB box = all[i];
            boolean sale = s.look() != null;
            // Regions with a look are drawn even without the wand or permanent display; the others
            // need one of them. The distance is to the nearest box point, so standing inside gives
            // 0.
            if (box == null || (!sale && !show) || distanceTo(box, cam) > MAX_DISTANCE) continue;
            // Frustum-Test ueber reach, damit das Schild ueber der Region mitzaehlt
            if (!event.getFrustum().m_113029_(reach[i])) continue;
            SHOWN.add(i);
        }
        AABB selectionBox = null;
        // A box needs both corners; a single corner only gets its corner frame.
        if (anySelection && sel.pos1() != null && sel.pos2() != null) {
            Cuboid c = Cuboid.of(sel.pos1(), sel.pos2());
            selectionBox = new AABB(c.minX(), c.minY(), c.minZ(), c.maxX() + 1, c.maxY() + 1, c.maxZ() + 1);
        }

        // Schilder fuer Regionen mit Look (PlotMarkers).
        for (int i : SHOWN) {
            RegionListPacket.Summary s = list.regions().get(i);
            if (s.look() == null) continue;
            marker(pose, buffers, mc, s, all[i], cam);
        }

        // Die Batches der Schilder abschliessen, bevor die Flaechen kommen.
        buffers.m_109912_(RenderType.m_269166_());
        buffers.m_109912_(RenderType.m_110504_());
        // The call without a render type then ends every batch still pending, including any the
        // sign drawing left behind.
        buffers.m_109911_();
        // Durchscheinende Flaechen der Kisten.
        VertexConsumer fill = buffers.m_6299_(RenderType.m_269313_());
        for (int i : SHOWN) {
            RegionListPacket.Summary s = list.regions().get(i);
            AABB b = all[i];
            // A look colour replaces the type colour.
            int c = s.look() != null ? s.look().colour() : colourOf(s.type());
            // Innen flacher, damit man nicht im eigenen Grundstueck erblindet
            boolean inside = cam.f_82479_ > b.f_82288_ - 0.1 && cam.f_82479_ < b.f_82291_ + 0.1
                    && cam.f_82480_ > b.f_82289_ - 0.1 && cam.f_82480_ < b.f_82292_ + 0.1
                    && cam.f_82481_ > b.f_82290_ - 0.1 && cam.f_82481_ < b.f_82293_ + 0.1;
            // The camera counts as inside with 0.1 blocks of slack on each side, which lowers the
            // alpha from 0.18 to 0.10.
            LevelRenderer.m_269208_(pose, fill, b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_,
                    red(c), green(c), blue(c), inside ? 0.10f : 0.18f);
        }
        if (selectionBox != null) {
            // The selection fill uses 0.12 alpha, between the inside and outside values for
            // regions.
            LevelRenderer.m_269208_(pose, fill, selectionBox.f_82288_, selectionBox.f_82289_, selectionBox.f_82290_,
                    selectionBox.f_82291_, selectionBox.f_82292_, selectionBox.f_82293_,
                    red(GOLD), green(GOLD), blue(GOLD), 0.12f);
        }

        // Dann die Kantenlinien.
        buffers.m_109912_(RenderType.m_269313_());
        // The line buffer is fetched only after the fill batch has ended.
        VertexConsumer line = buffers.m_6299_(RenderType.m_110504_());
        for (int i : SHOWN) {
            RegionListPacket.Summary s = list.regions().get(i);
            int c = s.look() != null ? s.look().colour() : colourOf(s.type());
            LevelRenderer.m_109646_(pose, line, all[i], red(c), green(c), blue(c), 1f);
        }
        // Corner frames are drawn for each corner that is set, even when there is no selection
        // box.
        if (anySelection) {
            if (selectionBox != null) LevelRenderer.m_109646_(pose, line, selectionBox, red(GOLD), green(GOLD), blue(GOLD), 1f);
            corner(pose, line, sel.pos1());
            corner(pose, line, sel.pos2());
        }
        // Lines are finished before any text is queued.
        buffers.m_109912_(RenderType.m_110504_());

        // Schliesslich die Region-ID als 3D-Text ueber jeder Region ohne Schild.
        for (int i : SHOWN) {
            RegionListPacket.Summary s = list.regions().get(i);
            if (s.look() != null) continue;   // Regionen mit Look haben ihr Schild
            AABB b = all[i];
            // The label sits at the centre of the top face, 0.6 blocks above it, always in the
            // type colour.
            label(pose, buffers, camera, mc.f_91062_, s.id(),
                    new Vec3(b.m_82399_().f_82479_, b.f_82292_ + 0.6, b.m_82399_().f_82481_), colourOf(s.type()), cam);
        }
        buffers.m_109911_();

        // Matches the push made before the camera translation.
        pose.m_85849_();
    }

    /** Schild einer Region mit Look: mittig auf Bodenhoehe, zum Betrachter gedreht. */
    private static void marker(PoseStack pose, MultiBufferSource buffers, Minecraft mc,
                               RegionListPacket.Summary s, AABB box, Vec3 cam) {
        // Only the horizontal distance counts here; height is ignored.
        double cx = box.m_82399_().f_82479_, cz = box.m_82399_().f_82481_;
        if (Math.hypot(cx - cam.f_82479_, cz - cam.f_82481_) > MARKER_DISTANCE) return;
        // Flooring gives the block column under the centre; shifting by 4 gives the chunk
        // coordinates for the loaded-chunk check.
        int fx = (int) Math.floor(cx), fz = (int) Math.floor(cz);
        // Bodenhoehe aus der Heightmap, falls der Chunk geladen ist, sonst die Unterkante
        double ground = mc.f_91073_.m_7232_(fx >> 4, fz >> 4)
                ? mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING, fx, fz) : box.f_82289_;
        // Nie unter die Plot-Unterkante, nie ueber die Plot-Oberkante
        ground = Math.max(box.f_82289_, Math.min(box.f_82292_ - 1, ground));
        // The free height is the room between the ground and the top block, capped by the look
        // height and never negative: a box from y 64 to 74 with ground at 66 gives 74 - 1 - 66 =
        // 7, so a look height of 10 is cut to 7.
        float freeHeight = (float) Math.max(0, Math.min(s.look().height(), box.f_82292_ - 1 - ground));
        pose.m_85836_();
        pose.m_85837_(cx, ground, cz);
        // Schild dreht sich zum Betrachter
        float yaw = (float) Math.atan2(cam.f_82479_ - cx, cam.f_82481_ - cz);
        // The current clock value from Util is passed on to PlotMarkers.
        PlotMarkers.draw(pose, buffers, mc.f_91062_, s.look(),
                s.name(), s.price(), freeHeight, yaw, Util.m_137550_(), RenderType.m_110504_());
        pose.m_85849_();
    }

    /**
     * Unknown types fall back to turquoise; as with any switch on a string, a null type throws
     * NullPointerException.
     */
    static int colourOf(String type) {
        return switch (type) {
            case "claim" -> VIO;
            case "mine", "plot_for_sale", "open_for_buying" -> GOLD;
            case "global" -> MUTED;
            default -> TQ;
        };
    }

    /**
     * Per axis, the gap is zero while the point lies within the box range: for a box with x from 0
     * to 3 and a point at x 5, dx = max(max(-5, 0), 2) = 2.
     */
    private static double distanceTo(AABB box, Vec3 p) {
        double dx = Math.max(Math.max(box.f_82288_ - p.f_82479_, 0), p.f_82479_ - box.f_82291_);
        double dy = Math.max(Math.max(box.f_82289_ - p.f_82480_, 0), p.f_82480_ - box.f_82292_);
        double dz = Math.max(Math.max(box.f_82290_ - p.f_82481_, 0), p.f_82481_ - box.f_82293_);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * A null corner is skipped; the block box is grown by 0.02 on every side, so the frame lies
     * just outside the block, in the same colour values as GOLD.
     */
    private static void corner(PoseStack pose, VertexConsumer line, @Nullable BlockPos p) {
        if (p == null) return;
        // kleiner Rahmen um den Eckblock der Auswahl
        AABB marker = new AABB(p).m_82400_(0.02);
        LevelRenderer.m_109646_(pose, line, marker, 1f, 0.82f, 0.23f, 1f);
    }

    // Reused across renderLevel ticks - clearing avoids re-allocation in the hot path
    private static final List<Integer> SHOWN = new ArrayList<>();

    /**
     * Skips labels beyond 96 blocks in straight-line distance; the camera rotation turns the text
     * to face the viewer.
     */
    private static void label(PoseStack pose, MultiBufferSource buffers, Camera camera, Font font,
                              String text, Vec3 at, int rgb, Vec3 cam) {
        if (at.m_82554_(cam) > MARKER_DISTANCE) return;
        pose.m_85836_();
        pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
        pose.m_252781_(camera.m_253121_());
        // entfernungsabhaengig skalieren, damit die Schrift von ferne lesbar bleibt
        float s = 0.025f * (float) Math.max(1.0, at.m_82554_(cam) / 12.0);
        // The negative x and y factors flip the font's screen axes into world space so the text
        // reads upright.
        pose.m_85841_(-s, -s, s);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // Half the text width to the left centres the label on its point.
        float x = -font.m_92895_(text) / 2f;
        // Full alpha is forced, since the colours carry only RGB.
        int argb = 0xFF000000 | rgb;
        // See-through mode keeps the label visible through blocks.
        font.m_271703_(text, x, 0, argb, false, matrix, buffers,
                Font.DisplayMode.SEE_THROUGH, 0x60000000, 0xF000F0);
        pose.m_85849_();
    }
}
