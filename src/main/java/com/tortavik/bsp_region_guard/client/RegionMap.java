package com.tortavik.bsp_region_guard.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.network.RegionListPacket;
import com.tortavik.bsp_region_guard.region.Region;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

import org.jetbrains.annotations.Nullable;

/**
 * A north-up block map of the client level around a centre block, with regions drawn over it. Each texel takes the
 * map colour of the top block there with a one-block hillshade, so the map shows relief. The map is baked into a
 * texture and blitted at its own resolution.
 * <p>
 * The zoom IS the texel size ({@code bpp}), a whole number of blocks per texel.
 */
public final class RegionMap {

    /** Default map resolution, in texels. */
    static final int W = 262;
    static final int H = 118;

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("bsp_region_guard", "region_map");
    /** Neutral slate under chunks the client has not loaded yet. */
    private static final int UNLOADED = 0x1A1E26;

    private static @Nullable DynamicTexture texture;
    private static long builtAt = Long.MIN_VALUE;
    private static int builtCx;
    private static int builtCz;
    private static int builtBpp;
    private static int texW;
    private static int texH;

    /** Block at the map's centre. */
    int cx;
    int cz;
    /** Blocks per texel. Frame and zoom change only this. */
    int bpp = 1;
    /** Map resolution, in texels; {@link #W}x{@link #H} unless {@link #size} changes it. */
    int w = W;
    int h = H;

    private RegionMap() { }

    static RegionMap create() { return new RegionMap(); }

    /** Set the map resolution in texels, at least 16 on each side. */
    void size(final int w, final int h) {
        this.w = Math.max(16, w);
        this.h = Math.max(16, h);
    }

    /** Centre on the selection — or, with none selected, on the player — and choose where to spend the bitmap.
     *  {@code keepZoom} leaves the scale alone. */
    void frame(final @Nullable Cuboid bounds, final BlockPos player, final boolean keepZoom) {
        if (bounds == null || Region.noCorners(bounds)) {
            this.cx = player.m_123341_();
            this.cz = player.m_123343_();
            if (!keepZoom) {
                // No region in view: 2 blocks a texel.
                this.bpp = 2;
            }
            return;
        }
        this.cx = (bounds.minX() + bounds.maxX() + 1) / 2;
        this.cz = (bounds.minZ() + bounds.maxZ() + 1) / 2;
        if (!keepZoom) {
            // Leave a margin so the region stands clear of the rim instead of touching it.
            final double margin = 1.4;
            final int fit = Math.max((int) Math.ceil(bounds.sizeX() * margin / this.w),
                    (int) Math.ceil(bounds.sizeZ() * margin / this.h));
            this.bpp = Math.max(1, Math.min(64, fit));
        }
    }

    /** Step to the next finer or coarser scale. Fixed steps rather than a multiplier, so it always lands on a whole
     *  number of blocks per texel and never drifts. */
    void zoom(final int steps) {
        final int[] ladder = {1, 2, 3, 4, 6, 8, 12, 16, 24, 32, 48, 64};
        int i = 0;
        for (int k = 0; k < ladder.length; k++) if (ladder[k] <= this.bpp) i = k;
        i = Math.max(0, Math.min(ladder.length - 1, i + steps));
        this.bpp = ladder[i];
    }

    /** World x at render-space pixel {@code px}, for a map originating at {@code x} — the inverse of the drawing, which
     *  lets the caller map a cursor position to the block under it. */
    int blockX(final int x, final int px) {
        return this.cx + (px - x - this.w / 2) * this.bpp;
    }

    /** World z at render-space pixel {@code py}, for a map originating at {@code y}. */
    int blockZ(final int y, final int py) {
        return this.cz + (py - y - this.h / 2) * this.bpp;
    }

    private int pixelX(final int x, final int bx) {
        return x + this.w / 2 + Math.floorDiv(bx - this.cx, this.bpp);
    }

    private int pixelZ(final int y, final int bz) {
        return y + this.h / 2 + Math.floorDiv(bz - this.cz, this.bpp);
    }

    /** Bake the map into the texture. It is rebuilt when the view changes, and otherwise only every 40 game ticks
     *  (longer for bigger maps). */
    private void ensure(final Level level) {
        final Minecraft mc = Minecraft.m_91087_();
        if (texture == null || texW != this.w || texH != this.h) {
            if (texture != null) mc.m_91097_().m_118513_(TEXTURE);
            texture = new DynamicTexture(this.w, this.h, false);
            texW = this.w;
            texH = this.h;
            builtAt = Long.MAX_VALUE;
            mc.m_91097_().m_118495_(TEXTURE, texture);
        }
        final long now = level.m_46467_();
        // Bigger maps rebuild less often.
        final long every = 40L * Math.max(1L, (long) this.w * this.h / (W * H));
        if (this.cx == builtCx && this.cz == builtCz && this.bpp == builtBpp
                && now - builtAt < every && now >= builtAt) return;
        builtCx = this.cx;
        builtCz = this.cz;
        builtBpp = this.bpp;
        builtAt = now;

        final NativeImage image = texture.m_117991_();
        if (image == null) return;
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Leftmost texel's world x.
        final int x0 = this.cx - (this.w / 2) * this.bpp;
        final int z0 = this.cz - (this.h / 2) * this.bpp;
        for (int px = 0; px < this.w; px++) {
            for (int pz = 0; pz < this.h; pz++) {
                final int wx = x0 + px * this.bpp;
                final int wz = z0 + pz * this.bpp;
                int rgb = UNLOADED;
                if (level.m_7232_(wx >> 4, wz >> 4)) {
                    final int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, wx, wz);
                    // First block with a map colour, looking at most eight blocks down from the surface.
                    MapColor colour = MapColor.f_283808_;
                    int y = top - 1;
                    while (y >= Math.max(level.m_141937_(), top - 8) && colour == MapColor.f_283808_) {
                        colour = level.m_8055_(pos.m_122178_(wx, y, wz)).m_284242_(level, pos);
                        y--;
                    }
                    if (colour != MapColor.f_283808_) {
                        final int north = level.m_7232_((wx) >> 4, (wz - this.bpp) >> 4)
                                ? level.m_6924_(Heightmap.Types.WORLD_SURFACE, wx, wz - this.bpp) : top;
                        // Hillshade against the texel to the north, the way vanilla maps fake relief.
                        final int shade = top > north ? 255 : (top < north ? 180 : 220);
                        final int r = (colour.f_283871_ >> 16 & 0xFF) * shade / 255;
                        final int g = (colour.f_283871_ >> 8 & 0xFF) * shade / 255;
                        final int b = (colour.f_283871_ & 0xFF) * shade / 255;
                        rgb = r << 16 | g << 8 | b;
                    }
                }
                // Texel rows run along +z so screen-up is north; the image stores ABGR, so red and blue swap.
                image.m_84988_(px, pz, 0xFF000000 | (rgb & 0xFF) << 16 | (rgb & 0xFF00) | (rgb >> 16 & 0xFF));
            }
        }
        texture.m_117985_();
    }

    /**
     * Draw the map and every region laid over it. Returns the region under {@code (mouseX, mouseY)}, if any, so the
     * caller can offer to select it.
     *
     * @param x          left edge, render space
     * @param y          top edge, render space
     * @param regions    regions to lay out
     * @param selected   id of the selected region, drawn with more fill and a thicker border
     * @param player     where the player is
     * @param mouseX     cursor x, render space
     * @param mouseY     cursor y, render space
     */
    @Nullable RegionListPacket.Summary draw(final GuiGraphics g, final Font font,
            final int x, final int y,
            final List<RegionListPacket.Summary> regions, final @Nullable String selected,
            final BlockPos player, final int mouseX, final int mouseY) {
        final ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return null;
        ensure(level);
        // One blit instead of a fill call per texel: the entire reason this is a bitmap.
        g.m_280411_(TEXTURE, x, y, this.w, this.h, 0.0F, 0.0F, this.w, this.h, this.w, this.h);
        HoloScreen.scissor(g, x, y, x + this.w, y + this.h);

        RegionListPacket.Summary hovered = null;
        // Track the smallest hit so a region nested inside another can be picked.
        int hoveredArea = Integer.MAX_VALUE;
        for (final RegionListPacket.Summary r : regions) {
            final Cuboid b = r.bounds();
            if (b == null || Region.noCorners(b)) continue;
            int x1 = pixelX(x, b.minX());
            int x2 = pixelX(x, b.maxX() + 1);
            int z1 = pixelZ(y, b.minZ());
            int z2 = pixelZ(y, b.maxZ() + 1);
            if (x2 <= x || x1 >= x + this.w || z2 <= y || z1 >= y + this.h) continue;
            x2 = Math.max(x2, x1 + 1);
            z2 = Math.max(z2, z1 + 1);
            final int colour = RegionScreen.typeColour(r.type());
            final boolean sel = r.id().equals(selected);
            g.m_280509_(x1, z1, x2, z2, (sel ? 0x55000000 : 0x33000000) | (colour & 0x00FFFFFF));
            final int thick = sel ? 2 : 1;
            g.m_280509_(x1, z1, x2, z1 + thick, 0xFF000000 | colour);
            g.m_280509_(x1, z2 - thick, x2, z2, 0xFF000000 | colour);
            g.m_280509_(x1, z1, x1 + thick, z2, 0xFF000000 | colour);
            g.m_280509_(x2 - thick, z1, x2, z2, 0xFF000000 | colour);
            if (x2 - x1 > 24 && z2 - z1 > 8) {
                // Name only where the box has room for it, at half scale.
                RegionScreen.text(g, font, r.id(), x1 + 3, z1 + 2, 0xFF000000 | colour, 0.5f);
            }
            if (mouseX >= x1 && mouseX < x2 && mouseY >= z1 && mouseY < z2) {
                final int area = (x2 - x1) * (z2 - z1);
                if (area < hoveredArea) {
                    hoveredArea = area;
                    hovered = r;
                }
            }
        }

        // The player, drawn last so it is never hidden under a region fill.
        final int px = pixelX(x, player.m_123341_());
        final int pz = pixelZ(y, player.m_123343_());
        if (px >= x && px < x + this.w && pz >= y && pz < y + this.h) {
            g.m_280509_(px - 2, pz - 2, px + 3, pz + 3, 0xFF000000);
            g.m_280509_(px - 1, pz - 1, px + 2, pz + 2, 0xFFFFD23A);
        }

        g.m_280618_();
        return hovered;
    }
}
