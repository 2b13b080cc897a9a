// Stand-in for Minecraft's GuiGraphics: GUI drawing; text draws are recorded in `drawn` (at their screen position), the rest does nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;
import org.joml.Vector4f;

public class GuiGraphics {
    /** One piece of text drawn, at its position and width in screen pixels (after the pose). */
    public record Drawn(String text, int x, int y, int colour, int width) { }

    /** Every text drawn since Minecraft.renderFrame cleared it (a test may clear it too). */
    public static final List<Drawn> drawn = new ArrayList<>();

    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();

    static void record(String text, float x, float y, Matrix4f matrix, int colour) {
        Vector4f at = matrix.transform(new Vector4f(x, y, 0, 1));
        Vector4f end = matrix.transform(new Vector4f(x + text.codePointCount(0, text.length()) * Font.CHAR_WIDTH, y, 0, 1));
        drawn.add(new Drawn(text, Math.round(at.x()), Math.round(at.y()), colour, Math.round(end.x() - at.x())));
    }

    public PoseStack m_280168_() { return pose; }

    public MultiBufferSource.BufferSource m_280091_() { return buffers; }

    // flush
    public void m_280262_() { buffers.m_109911_(); }

    // fill(x1, y1, x2, y2, argb)
    public void m_280509_(int x1, int y1, int x2, int y2, int colour) { }

    // drawString: returns the x after the text
    public int m_280056_(Font font, String text, int x, int y, int colour, boolean shadow) {
        record(text, x, y, pose.m_85850_().m_252922_(), colour);
        return x + font.m_92895_(text);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int colour, boolean shadow) {
        return m_280056_(font, Font.plain(text), x, y, colour, shadow);
    }

    // renderItem
    public void m_280480_(ItemStack stack, int x, int y) { }

    // renderTooltip of an item: its name
    public void m_280153_(Font font, ItemStack stack, int x, int y) {
        m_280557_(font, stack.m_41786_(), x, y);
    }

    public void m_280557_(Font font, Component text, int x, int y) {
        m_280666_(font, List.of(text), x, y);
    }

    // renderComponentTooltip: one line per component, beside the pointer
    public void m_280666_(Font font, List<Component> lines, int x, int y) {
        int ty = y - 12;
        for (Component line : lines) {
            m_280056_(font, line.getString(), x + 12, ty, 0xFFFFFFFF, true);
            ty += 10;
        }
    }

    // blit(texture, x, y, w, h, u, v, uWidth, vHeight, textureWidth, textureHeight)
    public void m_280411_(ResourceLocation texture, int x, int y, int w, int h, float u, float v, int uw, int vh, int tw, int th) { }

    public void m_280588_(int x1, int y1, int x2, int y2) { }

    public void m_280618_() { }
}
