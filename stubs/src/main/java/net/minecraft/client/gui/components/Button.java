// Stand-in for Minecraft's Button: a widget that runs its action when clicked and draws its label.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    protected static final CreateNarration f_252438_ = message -> message; // the default narration: the label itself
    private final OnPress onPress;

    /**
     * The narration argument is dropped here, unlike Minecraft's Button, which keeps it for
     * narration.
     */
    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    @Override
    public void onClick(double mx, double my) { onPress.onPress(this); }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.m_91087_().f_91062_;
        String label = m_6035_().getString();
        // A flat grey fill stands in for Minecraft's textured button background.
        g.m_280509_(m_252754_(), m_252907_(), m_252754_() + width, m_252907_() + height, 0xFF555555);
        g.m_280056_(font, label, m_252754_() + (width - font.m_92895_(label)) / 2, m_252907_() + (height - 8) / 2, 0xFFFFFF, true);
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public interface CreateNarration {
        Component create(Component message);
    }
}
