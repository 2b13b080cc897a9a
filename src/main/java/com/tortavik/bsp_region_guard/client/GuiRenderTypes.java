/*
 * Builds one LINES render type for GUI drawing with the position-colour-normal vertex format and a
 * 1024 buffer size. It is exposed as a static field, and the class is never constructed.
 */
package com.tortavik.bsp_region_guard.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.OptionalDouble;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

/**
 * A LINES render type for drawing on GUI screens. The class only extends
 * RenderType to reach its protected factory and state shards.
 */
final class GuiRenderTypes extends RenderType {
    /**
     * The composite state sets a shader, a line state with no fixed width, and the transparency,
     * layering and culling shards taken from RenderType.
     */
    static final RenderType LINES = RenderType.m_173215_(
            "bsp_region_guard_gui_lines", DefaultVertexFormat.f_166851_, VertexFormat.Mode.LINES,
            1024, false, false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(RenderStateShard.f_173095_)
                    .m_110673_(new RenderStateShard.LineStateShard(OptionalDouble.empty()))
                    .m_110685_(RenderType.f_110139_)
                    .m_110687_(RenderType.f_110114_)
                    .m_110661_(RenderType.f_110110_)
                    .m_110691_(false));

    /**
     * The constructor is private and only satisfies RenderType's constructor, passing empty setup
     * and clear actions.
     */
    private GuiRenderTypes() {
        super("bsp_region_guard_unused", DefaultVertexFormat.f_85814_, VertexFormat.Mode.LINES, 0,
                false, false, () -> { }, () -> { });
    }
}
