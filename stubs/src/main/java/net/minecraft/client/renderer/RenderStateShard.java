// Stand-in for Minecraft's RenderStateShard: a named piece of render state (nothing is set up here).
package net.minecraft.client.renderer;

import java.util.OptionalDouble;

/**
 * Keeps only the name; Minecraft's also keeps the setup and clear actions and runs them.
 */
public abstract class RenderStateShard {
    protected final String name;

    protected static final RenderStateShard f_173095_ = new RenderStateShard("lines_shader", () -> { }, () -> { }) { };
    protected static final RenderStateShard f_110139_ = new RenderStateShard("translucent_transparency", () -> { }, () -> { }) { };
    protected static final RenderStateShard f_110114_ = new RenderStateShard("colour_write", () -> { }, () -> { }) { };
    protected static final RenderStateShard f_110110_ = new RenderStateShard("no_cull", () -> { }, () -> { }) { };

    public RenderStateShard(String name, Runnable setup, Runnable clear) { this.name = name; }

    public static class LineStateShard extends RenderStateShard {
        public LineStateShard(OptionalDouble width) { super("line_width", () -> { }, () -> { }); }
    }
}
