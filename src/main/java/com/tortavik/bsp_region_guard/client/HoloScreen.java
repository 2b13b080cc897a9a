package com.tortavik.bsp_region_guard.client;

import com.tortavik.bsp_region_guard.RegionGuardClientConfig;
import com.tortavik.bsp_region_guard.RegionGuardConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Base for screens laid out in a fixed base size: the whole screen, mouse
 * input included, is scaled by one factor computed from the UI scale setting
 * and the window size, keeping {@code MARGIN} px off the window edge.
 */
abstract class HoloScreen extends Screen {
    private static final float MARGIN = 8f;

    private final int baseW;
    private final int baseH;
    private float scale = 1f;
    private int windowW;
    private int windowH;
    private int unitsW = -1; // scaled size last written back, to tell a real resize from a re-init
    private int unitsH = -1;

    protected HoloScreen(Component title, int baseW, int baseH) {
        super(title);
        this.baseW = baseW;
        this.baseH = baseH;
    }

    static float scaleFor(int w, int h, int baseW, int baseH) {
        return scaleFor(w, h, baseW, baseH, 1f);
    }

    /** The configured UI scale (2.0 when unset) times {@code factor}, fitted to the window. */
    static float scaleFor(int w, int h, int baseW, int baseH, float factor) {
        return RegionGuardClientConfig.screenScale(
                RegionGuardConfig.getOr(RegionGuardClientConfig.UI_SCALE, 2.0) * factor,
                w, h, baseW, baseH, MARGIN);
    }

    /** Extra size multiplier for subclasses. */
    protected float sizeFactor() {
        return 1f;
    }

    @Override
    protected final void m_7856_() {
        // Take the size as real window pixels only when it is not the scaled
        // size written back last time, so re-scaling never feeds the
        // already-scaled width back in.
        if (this.f_96543_ != unitsW || this.f_96544_ != unitsH) {
            windowW = this.f_96543_;
            windowH = this.f_96544_;
        }
        scale = scaleFor(windowW, windowH, baseW, baseH, sizeFactor());
        unitsW = (int) (windowW / scale);
        unitsH = (int) (windowH / scale);
        f_96543_ = unitsW;
        f_96544_ = unitsH;
        layout();
    }

    /** (Re)build the screen's widgets after the scale has been fitted. */
    protected void layout() {
    }

    @Override
    public final void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale, scale, 1f);
        draw(g, (int) (mouseX / scale), (int) (mouseY / scale), partial);
        g.m_280168_().m_85849_();
    }

    protected void draw(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    // Mouse input is mapped into the scaled space so hit-testing stays in one
    // coordinate system.
    @Override
    public final boolean m_6375_(double mx, double my, int button) {
        return onClick(mx / scale, my / scale, button);
    }

    protected boolean onClick(double mx, double my, int button) {
        return super.m_6375_(mx, my, button);
    }

    @Override
    public final boolean m_6050_(double mx, double my, double delta) {
        return onScroll(mx / scale, my / scale, delta);
    }

    protected boolean onScroll(double mx, double my, double delta) {
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public final boolean m_6348_(double mx, double my, int button) {
        return onRelease(mx / scale, my / scale, button);
    }

    protected boolean onRelease(double mx, double my, int button) {
        return super.m_6348_(mx, my, button);
    }

    // Drags: position and movement both scaled.
    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        return super.m_7979_(mx / scale, my / scale, button, dx / scale, dy / scale);
    }

    // Mouse movement in scaled coordinates.
    @Override
    public void m_94757_(double mx, double my) {
        super.m_94757_(mx / scale, my / scale);
    }

    /**
     * Scissor rect in scaled coordinates, mapped through the live pose so the
     * rect lands right at fractional scales too.
     */
    static void scissor(GuiGraphics g, int x1, int y1, int x2, int y2) {
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        Vector4f a = pose.transform(new Vector4f(x1, y1, 0, 1));
        Vector4f b = pose.transform(new Vector4f(x2, y2, 0, 1));
        g.m_280588_((int) Math.floor(a.x()), (int) Math.floor(a.y()),
                (int) Math.ceil(b.x()), (int) Math.ceil(b.y()));
    }
}
