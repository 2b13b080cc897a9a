/*
 * Draws one plot's floating marker into the caller's buffers, animated by a millisecond clock.
 * draw unpacks the look's 0xRRGGBB colour into 0–1 floats and dispatches on look.marker() to one
 * of four shape builders, or to a bare name tag for any other value. Each builder emits
 * translucent quads into the m_269166_ buffer and, for the arrow and sign, outlines into the
 * caller's line type, then labels the marker through tag or text. The only shared state is the
 * unit-sphere and shade tables, filled once by the static initialiser and only read after that.
 * Every m_85836_ here is matched by an m_85849_ in the same method, so the caller's pose is
 * unchanged on return.
 */
package com.tortavik.bsp_region_guard.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.tortavik.bsp_region_guard.claim.PlotLook;


import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/**
 * Renders plot markers as world geometry: an arrow, a sphere, a beacon, a sign
 * or a plain name tag, chosen by the plot's look.
 */
final class PlotMarkers {

    /**
     * The sphere has 10 latitude bands of 18° by 16 longitude sectors of 22.5°, giving 160 quads;
     * quad (i, j) is stored at index i * 16 + j.
     */
    private static final int SPHERE_LAT = 10;
    private static final int SPHERE_LON = 16;
    /** Four corners per quad, x,y,z on the unit sphere so they can be scaled in place. */
    private static final float[] SPHERE = new float[SPHERE_LAT * SPHERE_LON * 4 * 3];
    /** Fixed light factor per quad, so the fill reads as lit rather than flat. */
    private static final float[] SPHERE_SHADE = new float[SPHERE_LAT * SPHERE_LON];

    static {
        // Fixed light direction, normalised through llen below, used only to precompute per-quad
        // shading.
        float lx = -0.35F;
        float ly = 0.8F;
        float lz = 0.5F;
        float llen = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);
        int quad = 0;
        for (int i = 0; i < SPHERE_LAT; i++) {
            // Latitude runs from -π/2 at i = 0 to +π/2 at i = 10, so band 0 touches the bottom
            // pole.
            double lat0 = Math.PI * i / SPHERE_LAT - Math.PI / 2;
            double lat1 = Math.PI * (i + 1) / SPHERE_LAT - Math.PI / 2;
            for (int j = 0; j < SPHERE_LON; j++) {
                double lon0 = 2 * Math.PI * j / SPHERE_LON;
                double lon1 = 2 * Math.PI * (j + 1) / SPHERE_LON;
                // Corners go (lat0, lon0), (lat0, lon1), (lat1, lon1), (lat1, lon0), one
                // consistent winding for every quad.
                double[][] ll = {{lat0, lon0}, {lat0, lon1}, {lat1, lon1}, {lat1, lon0}};
                for (int c = 0; c < 4; c++) {
                    double lat = ll[c][0];
                    double lon = ll[c][1];
                    SPHERE[quad * 12 + c * 3] = (float) (Math.cos(lat) * Math.cos(lon));
                    SPHERE[quad * 12 + c * 3 + 1] = (float) Math.sin(lat);
                    SPHERE[quad * 12 + c * 3 + 2] = (float) (Math.cos(lat) * Math.sin(lon));
                }
                // The quad's centre direction on the unit sphere stands in for its normal.
                double midLat = (lat0 + lat1) / 2;
                double midLon = (lon0 + lon1) / 2;
                float nx = (float) (Math.cos(midLat) * Math.cos(midLon));
                float ny = (float) Math.sin(midLat);
                float nz = (float) (Math.cos(midLat) * Math.sin(midLon));
                // Clamping the dot product at zero keeps quads facing away at 0.55, so shade
                // ranges from 0.55 to 1.0 and no face goes black.
                SPHERE_SHADE[quad] = 0.55F + 0.45F * Math.max(0F, (nx * lx + ny * ly + nz * lz) / llen);
                quad++;
            }
        }
    }

    private static final int WOOD = 0x6E4F2F;
    /**
     * Passed as the last argument of every text draw in this class.
     */
    private static final int LIGHT = 0x00F000F0;
    /**
     * 160, the number of 12-float quads in SPHERE.
     */
    private static final int SPHERE_QUADS = SPHERE_LAT * SPHERE_LON;

    private PlotMarkers() {
    }

    /** Draws one plot's marker, turned by the given yaw. */
    static void draw(PoseStack pose, MultiBufferSource buffers, Font font,
            PlotLook look, String owner, String price, float foot, float yaw, long ms, RenderType lines) {
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252961_(yaw));
        // Example: colour 0x6E4F2F gives r = 110/255 ≈ 0.43, g = 79/255 ≈ 0.31, b = 47/255 ≈ 0.18.
        float r = (look.colour() >> 16 & 0xFF) / 255F;
        float g = (look.colour() >> 8 & 0xFF) / 255F;
        float b = (look.colour() & 0xFF) / 255F;
        switch (look.marker()) {
            case "arrow" -> arrow(pose, buffers, font, look, owner, foot, ms, r, g, b, lines);
            case "sphere" -> sphere(pose, buffers, font, look, owner, foot, ms, r, g, b);
            case "beacon" -> beacon(pose, buffers, font, look, owner, foot, ms, r, g, b);
            case "sign" -> sign(pose, buffers, font, look, owner, price, foot, ms, r, g, b, lines);
            // An unknown marker string falls back to a white (-1, all bits set) name half a block
            // above the foot, with no shape.
            default -> tag(pose, buffers, font, owner, foot + 0.5F, look.text(), -1);
        }
        pose.m_85849_();
    }

    /** A bobbing arrow pointing down at the plot, with the name above it. */
    private static void arrow(PoseStack pose, MultiBufferSource buffers, Font font, PlotLook look,
            String owner, float foot, long ms, float r, float g, float b, RenderType lineType) {
        float s = look.size();
        // Swings ±0.25 blocks; one full cycle takes 2π × 700 ms, about 4.4 seconds.
        float bob = (float) Math.sin(ms / 700D) * 0.25F;
        float y0 = foot + 0.25F + bob;
        // At size 1 the arrow is 4 blocks tall, the head spans 3.2 blocks and starts 1.5 above the
        // tip, and the shaft is 1.1 wide.
        float top = 4.0F * s;
        float head = 1.6F * s;
        float shaft = 0.55F * s;
        float headStart = 1.5F * s;

        Matrix4f m = pose.m_85850_().m_252922_();
        VertexConsumer fill = buffers.m_6299_(RenderType.m_269166_());
        quad(fill, m, -shaft, y0 + headStart, 0, shaft, y0 + headStart, 0, shaft, y0 + top, 0, -shaft, y0 + top, 0, r, g, b, 0.2F);
        // The last two corners coincide at the tip, so this quad draws as the triangular head.
        quad(fill, m, -head, y0 + headStart, 0, head, y0 + headStart, 0, 0, y0, 0, 0, y0, 0, r, g, b, 0.2F);

        // Seven points walk the arrow's outline; the modulo below joins the last back to the first
        // to close it.
        float[][] edge = {{-shaft, y0 + top}, {shaft, y0 + top}, {shaft, y0 + headStart},
                {head, y0 + headStart}, {0, y0}, {-head, y0 + headStart}, {-shaft, y0 + headStart}};
        VertexConsumer lines = buffers.m_6299_(lineType);
        for (int i = 0; i < edge.length; i++) {
            float[] p = edge[i];
            float[] q = edge[(i + 1) % edge.length];
            line(lines, pose.m_85850_(), p[0], p[1], 0, q[0], q[1], 0, r, g, b, 0.55F);
        }
        tag(pose, buffers, font, owner, y0 + top + 0.3F, look.text(), -1);
    }

    /**
     * A shaded translucent sphere with the name orbiting it letter by letter;
     * letters on the far side are dimmed in the plot's colour.
     */
    private static void sphere(PoseStack pose, MultiBufferSource buffers, Font font, PlotLook look,
            String owner, float foot, long ms, float r, float g, float b) {
        float rad = 1.3F * look.size();
        // Centring at foot + rad puts the sphere's bottom on the foot, give or take the ±0.1 bob.
        float cy = foot + rad + (float) Math.sin(ms / 900D) * 0.1F;

        Matrix4f m = pose.m_85850_().m_252922_();
        VertexConsumer fill = buffers.m_6299_(RenderType.m_269166_());
        for (int q = 0; q < SPHERE_QUADS; q++) {
            float shade = SPHERE_SHADE[q];
            int o = q * 12;
            quad(fill, m,
                    SPHERE[o] * rad, cy + SPHERE[o + 1] * rad, SPHERE[o + 2] * rad,
                    SPHERE[o + 3] * rad, cy + SPHERE[o + 4] * rad, SPHERE[o + 5] * rad,
                    SPHERE[o + 6] * rad, cy + SPHERE[o + 7] * rad, SPHERE[o + 8] * rad,
                    SPHERE[o + 9] * rad, cy + SPHERE[o + 10] * rad, SPHERE[o + 11] * rad,
                    r * shade, g * shade, b * shade, 0.28F);
        }
        // Names over 24 characters are cut to 23 plus a dot; the three trailing spaces leave a gap
        // so the ring's start and end do not run together.
        String ring = (owner.length() > 24 ? owner.substring(0, 23) + "." : owner) + "   ";
        double spin = ms / 1600D;
        // The orbit uses the larger of size and text scale, so big letters stay clear of the
        // sphere.
        double reach = 2.08D * Math.max(look.size(), look.text());
        // Same RGB as the plot colour with alpha 0x59, roughly 35% opaque, for letters on the z ≤
        // 0 side.
        int dim = 0x59000000 | ((int) (r * 255) << 16) | ((int) (g * 255) << 8) | (int) (b * 255);
        for (int i = 0; i < ring.length(); i++) {
            // Each character gets an equal slice of the circle, 2π / ring.length(); blank
            // characters are skipped below but keep their slot, which is what makes the gap.
            double yaw = spin + 2 * Math.PI * i / ring.length();
            float x = (float) (Math.cos(yaw) * reach);
            float z = (float) (Math.sin(yaw) * reach);
            String glyph = String.valueOf(ring.charAt(i));
            if (glyph.isBlank()) {
                continue;
            }
            pose.m_85836_();
            pose.m_252880_(x, cy, z);
            // Letters with z ≤ 0 are drawn at 85% size as well as dimmed, so the two halves of the
            // ring read as near and far.
            float k = 0.07F * look.text() * (z > 0 ? 1.0F : 0.85F);
            pose.m_85841_(k, -k, k);
            float centre = -font.m_92895_(glyph) / 2.0F;
            font.m_271703_(glyph, centre, -font.f_92710_ / 2.0F, z > 0 ? 0xFFFFFFFF : dim, false,
                    pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0, LIGHT);
            pose.m_85849_();
        }
    }

    /** Two fading light columns with a spinning diamond near the foot. */
    private static void beacon(PoseStack pose, MultiBufferSource buffers, Font font, PlotLook look,
            String owner, float foot, long ms, float r, float g, float b) {
        float s = look.size();
        // Maps sine from -1..1 to 0..1; a cycle takes about 2.8 seconds.
        float pulse = (float) (Math.sin(ms / 450D) + 1.0) / 2.0F;
        float top = foot + 48.0F;
        float radius = 0.25F * s;

        Matrix4f m = pose.m_85850_().m_252922_();
        VertexConsumer fill = buffers.m_6299_(RenderType.m_269166_());
        // Both columns run from y = 0 up to 48 blocks above the foot, fading to transparent at the
        // top; outer alpha pulses 0.15–0.45, the inner white core (a third of the width) 0.25–0.6.
        gradient(fill, m, -radius, 0, radius, top, r, g, b, 0.15F + 0.3F * pulse);
        gradient(fill, m, -radius / 3.0F, 0, radius / 3.0F, top, 1, 1, 1, 0.25F + 0.35F * pulse);

        // A small spinning diamond just above the foot, marking the spot.
        float k = 0.9F * s;
        float cy = foot + k;
        pose.m_85836_();
        pose.m_252880_(0, cy, 0);
        // Turns about one radian per second, independent of the outer yaw.
        pose.m_252781_(Axis.f_252436_.m_252961_((float) (ms / 1000D)));
        Matrix4f c = pose.m_85850_().m_252922_();
        // Four equator corners at 0.7 k from the centre; each face below pairs two of them with an
        // apex at +k or -k.
        float[][] ring = {{k * 0.7F, 0.0F}, {0.0F, k * 0.7F}, {-k * 0.7F, 0.0F}, {0.0F, -k * 0.7F}};
        float a = 0.5F + 0.3F * pulse;
        // Alternate faces get two shades; the lower half is darker still.
        for (int i = 0; i < 4; i++) {
            float[] p = ring[i];
            float[] q = ring[(i + 1) % 4];
            float shade = i % 2 == 0 ? 1.0F : 0.75F;
            // The two apex corners coincide, so each quad draws as a triangle; the lower face uses
            // 70% of the upper face's shade.
            quad(fill, c, p[0], 0.0F, p[1], q[0], 0.0F, q[1], 0.0F, k, 0.0F, 0.0F, k, 0.0F,
                    r * shade, g * shade, b * shade, a);
            quad(fill, c, p[0], 0.0F, p[1], q[0], 0.0F, q[1], 0.0F, -k, 0.0F, 0.0F, -k, 0.0F,
                    r * shade * 0.7F, g * shade * 0.7F, b * shade * 0.7F, a);
        }
        pose.m_85849_();
        // The name sits 0.3 above the diamond's top apex.
        tag(pose, buffers, font, owner, cy + k + 0.3F, look.text(), -1);
    }

    /** A wooden board outlined in the plot's colour, with a for-sale line, the name and the price. */
    private static void sign(PoseStack pose, MultiBufferSource buffers, Font font, PlotLook look,
            String owner, String priceLine, float foot, long ms, float r, float g, float b, RenderType lineType) {
        float s = look.size();
        float w = 5.2F * s;
        // Board height grows with text scale above 1 but never shrinks below 2.8 × size.
        float h = 2.8F * s * Math.max(1.0F, look.text());
        float bob = (float) Math.sin(ms / 1100D) * 0.05F;
        // The bob shifts the board sideways, not up and down.
        float x0 = -w / 2.0F + bob;

        Matrix4f m = pose.m_85850_().m_252922_();
        // Translucent wood-coloured backing.
        float woodR = (WOOD >> 16 & 0xFF) / 255F;
        float woodG = (WOOD >> 8 & 0xFF) / 255F;
        float woodB = (WOOD & 0xFF) / 255F;
        quad(buffers.m_6299_(RenderType.m_269166_()), m, x0, foot, 0, x0 + w, foot, 0, x0 + w, foot + h, 0, x0, foot + h, 0,
                woodR, woodG, woodB, 0.4F);

        VertexConsumer lines = buffers.m_6299_(lineType);
        line(lines, pose.m_85850_(), x0, foot, 0, x0 + w, foot, 0, r, g, b, 1);
        line(lines, pose.m_85850_(), x0 + w, foot, 0, x0 + w, foot + h, 0, r, g, b, 1);
        line(lines, pose.m_85850_(), x0 + w, foot + h, 0, x0, foot + h, 0, r, g, b, 1);
        line(lines, pose.m_85850_(), x0, foot + h, 0, x0, foot, 0, r, g, b, 1);

        float t = look.text();
        float cx = x0 + w / 2.0F;
        // Keep every line inside the board, so no scale setting can spill over the edge.
        float room = w * 0.92F;
        int tinted = 0xFF000000 | ((int) (r * 255) << 16) | ((int) (g * 255) << 8) | (int) (b * 255);
        // Lines sit at 72%, 45% and 20% of the board's height, each centred on cx and shrinking in
        // scale from title to price.
        text(pose, buffers, font, fit(font, Tr.t("look.for_sale"), room, 0.055F * s * t), cx, foot + h * 0.72F, 0.055F * s * t, tinted);
        text(pose, buffers, font, fit(font, owner, room, 0.040F * s * t), cx, foot + h * 0.45F, 0.040F * s * t, 0xFFFFFFFF);
        text(pose, buffers, font, fit(font, priceLine, room, 0.033F * s * t), cx, foot + h * 0.20F, 0.033F * s * t, 0xFFE9D9B4);
    }

    /** Trims text to the width it will be drawn at, two dots marking the cut. */
    private static String fit(Font font, String text, float room, float k) {
        // Converts the world-space room into font units at this scale.
        int px = (int) (room / k);
        if (font.m_92895_(text) <= px) {
            return text;
        }
        // The cut leaves room for the two dots, so the result plus ".." stays within px.
        return font.m_92834_(text, px - font.m_92895_("..")) + "..";
    }

    private static void text(PoseStack pose, MultiBufferSource buffers, Font font, String line,
            float cx, float y, float k, int colour) {
        pose.m_85836_();
        // The small z offset keeps the text just in front of the backing quad at z = 0.
        pose.m_252880_(cx, y, 0.02F);
        pose.m_85841_(k, -k, k);
        // Centred both ways on (cx, y), unlike tag, which sits on y.
        font.m_271703_(line, -font.m_92895_(line) / 2.0F, -font.f_92710_ / 2.0F,
                colour, false, pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0, LIGHT);
        pose.m_85849_();
    }

    private static void tag(PoseStack pose, MultiBufferSource buffers, Font font, String name,
            float y, float size, int colour) {
        pose.m_85836_();
        pose.m_252880_(0, y, 0);
        // Scaled by the look's text size; y is flipped so the text stands upright.
        float k = 0.06F * size;
        pose.m_85841_(k, -k, k);
        float centre = -font.m_92895_(name) / 2.0F;
        // Offsetting by the full line height puts the whole label above y once the y axis is
        // flipped; it also passes 0x40000000 where sign and sphere text pass 0.
        font.m_271703_(name, centre, -font.f_92710_, colour, false,
                pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0x40000000, LIGHT);
        pose.m_85849_();
    }

    /**
     * Emits the four corners in the order given, so callers control winding and can repeat a
     * corner to make a triangle.
     */
    private static void quad(VertexConsumer vc, Matrix4f m, float ax, float ay, float az,
            float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz,
            float r, float g, float b, float a) {
        vc.m_252986_(m, ax, ay, az).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(m, bx, by, bz).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(m, cx, cy, cz).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(m, dx, dy, dz).m_85950_(r, g, b, a).m_5752_();
    }

    /** Corners are interpolated alpha, which is what makes the column fade out. */
    private static void gradient(VertexConsumer vc, Matrix4f m, float x1, float y1, float x2, float y2,
            float r, float g, float b, float a) {
        vc.m_252986_(m, x1, y1, 0).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(m, x2, y1, 0).m_85950_(r, g, b, a).m_5752_();
        // The top edge (y2) gets alpha 0, so the colour fades from a at y1 to nothing at y2.
        vc.m_252986_(m, x2, y2, 0).m_85950_(r, g, b, 0).m_5752_();
        vc.m_252986_(m, x1, y2, 0).m_85950_(r, g, b, 0).m_5752_();
    }

    /** Position, colour and normal per vertex, as the line render type expects. */
    static void line(VertexConsumer vc, PoseStack.Pose p, float x1, float y1, float z1,
            float x2, float y2, float z2, float r, float g, float b, float a) {
        // The normal is the segment's unit direction, the same for both ends.
        float nx = x2 - x1;
        float ny = y2 - y1;
        float nz = z2 - z1;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Zero-length segments are dropped rather than divided by a near-zero length.
        if (len < 1.0E-6) {
            return;
        }
        nx /= len;
        ny /= len;
        nz /= len;
        vc.m_252986_(p.m_252922_(), x1, y1, z1).m_85950_(r, g, b, a).m_252939_(p.m_252943_(), nx, ny, nz).m_5752_();
        vc.m_252986_(p.m_252922_(), x2, y2, z2).m_85950_(r, g, b, a).m_252939_(p.m_252943_(), nx, ny, nz).m_5752_();
    }

}
