// Stand-in for Minecraft's RenderType: a named kind of geometry (lines, quads ...); nothing is rendered.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Each type keeps only its name; Minecraft's also keeps the vertex format, draw mode, buffer size,
 * sort flag and composite state, and sets that state up when drawing.
 */
public abstract class RenderType extends RenderStateShard {
    private static final RenderType LINES = m_173215_("lines", DefaultVertexFormat.f_166851_, VertexFormat.Mode.LINES, 256, false, false, CompositeState.m_110628_().m_110691_(false));
    private static final RenderType QUADS = m_173215_("quads", DefaultVertexFormat.f_85814_, VertexFormat.Mode.QUADS, 256, false, true, CompositeState.m_110628_().m_110691_(false));
    private static final RenderType FILLED_BOX = m_173215_("filled_box", DefaultVertexFormat.f_85814_, VertexFormat.Mode.TRIANGLE_STRIP, 256, false, true, CompositeState.m_110628_().m_110691_(false));

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean crumbling,
            boolean sort, Runnable setup, Runnable clear) {
        super(name, setup, clear);
    }

    // create
    protected static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean crumbling, boolean sort, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, crumbling, sort, () -> { }, () -> { }) { };
    }

    // lines
    public static RenderType m_110504_() { return LINES; }

    // translucent coloured quads
    public static RenderType m_269166_() { return QUADS; }

    // filled boxes, as LevelRenderer.m_269208_ writes them
    public static RenderType m_269313_() { return FILLED_BOX; }

    public static final class CompositeState {
        public final List<RenderStateShard> shards;

        private CompositeState(List<RenderStateShard> shards) { this.shards = shards; }

        public static Builder m_110628_() { return new Builder(); }

        public static final class Builder {
            private final List<RenderStateShard> shards = new ArrayList<>();

            private Builder with(RenderStateShard shard) { shards.add(shard); return this; }

            public Builder m_173292_(RenderStateShard shader) { return with(shader); }

            public Builder m_110673_(RenderStateShard line) { return with(line); }

            public Builder m_110685_(RenderStateShard transparency) { return with(transparency); }

            public Builder m_110687_(RenderStateShard writeMask) { return with(writeMask); }

            public Builder m_110661_(RenderStateShard cull) { return with(cull); }

            /**
             * The outline flag is ignored here; Minecraft's records it on the state.
             */
            public CompositeState m_110691_(boolean outline) { return new CompositeState(List.copyOf(shards)); }
        }
    }
}
