// Stand-in for Minecraft's AbstractWidget: a rectangle on a screen with a message, visibility, hover and focus.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener {
    private int x, y;
    protected int width, height;
    private Component message;
    public boolean f_93624_ = true; // visible
    protected boolean isHovered;
    private boolean focused;
    private Tooltip tooltip;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        isHovered = isMouseOver(mouseX, mouseY);
        m_87963_(g, mouseX, mouseY, partialTick);
        // The tooltip is drawn at once beside the pointer, where Minecraft instead hands it to the
        // screen for a later render pass.
        if (isHovered && tooltip != null)
            g.m_280557_(Minecraft.m_91087_().f_91062_, tooltip.message, mouseX, mouseY);
    }

    protected abstract void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    public int m_252754_() { return x; }

    public int m_252907_() { return y; }

    public void m_252865_(int x) { this.x = x; }

    public void m_253211_(int y) { this.y = y; }

    public int m_5711_() { return width; }

    public int m_93694_() { return height; }

    public void m_93674_(int width) { this.width = width; }

    public Component m_6035_() { return message; }

    public void m_257544_(Tooltip tooltip) { this.tooltip = tooltip; }

    // isHoveredOrFocused
    public boolean m_198029_() { return isHovered || focused; }

    @Override public void m_93692_(boolean focused) { this.focused = focused; }

    @Override public boolean m_93696_() { return focused; }

    @Override
    public boolean isMouseOver(double mx, double my) {
        // Unlike Minecraft's AbstractWidget, this stub has no active flag, so only visibility and
        // bounds decide; the real check also requires the widget to be active.
        return f_93624_ && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // No click sound is played here, unlike Minecraft, which plays the button-down sound
        // before onClick.
        if (button != 0 || !isMouseOver(mx, my)) return false;
        onClick(mx, my);
        return true;
    }

    public void onClick(double mx, double my) { }
}
