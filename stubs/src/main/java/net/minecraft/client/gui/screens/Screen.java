// Stand-in for Minecraft's Screen: a GUI screen with widgets; passes mouse and key input to them and closes on Esc.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Handles clicks, drags, focus and Esc as Minecraft's screen does, but posts fewer init events and
 * has no keyboard focus navigation.
 */
public abstract class Screen {
    protected final Component title;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_; // width
    public int f_96544_; // height
    public final List<AbstractWidget> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) { this.title = title; }

    /** Called by Minecraft.setScreen with the window size: clears the widgets, runs init, posts ScreenEvent.Init.Post. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        renderables.clear();
        children.clear();
        focused = null;
        m_7856_();
        // Only Init.Post is posted here; Minecraft's Forge build also posts a cancellable
        // ScreenEvent.Init.Pre before init runs, which listeners here never see.
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this));
    }

    protected void m_7856_() { }

    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : List.copyOf(renderables)) w.m_88315_(g, mouseX, mouseY, partialTick);
    }

    // renderBackground: a dark fill over the whole screen.
    public void m_280273_(GuiGraphics g) { g.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010); }

    public boolean m_7043_() { return true; }

    public boolean m_6913_() { return true; }

    public void m_7379_() { Minecraft.m_91087_().m_91152_(null); }

    public void m_7861_() { }

    /** addRenderableWidget: drawn each frame and given input. Public so that ScreenEvent listeners can add too. */
    public <T extends AbstractWidget> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    public List<? extends GuiEventListener> m_6702_() { return children; }

    public GuiEventListener m_7222_() { return focused; }

    public void m_7522_(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.m_93692_(false);
        focused = listener;
        if (listener != null) listener.m_93692_(true);
    }

    public static boolean m_96638_() { return InputConstants.isDown(340) || InputConstants.isDown(344); }

    public boolean m_6375_(double mx, double my, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_6375_(mx, my, button)) {
                m_7522_(child);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    public boolean m_6348_(double mx, double my, int button) {
        dragging = false;
        for (GuiEventListener child : List.copyOf(children))
            if (child.isMouseOver(mx, my) && child.m_6348_(mx, my, button)) return true;
        return false;
    }

    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        return focused != null && dragging && button == 0 && focused.m_7979_(mx, my, button, dx, dy);
    }

    public boolean m_6050_(double mx, double my, double delta) {
        for (GuiEventListener child : List.copyOf(children))
            if (child.isMouseOver(mx, my) && child.m_6050_(mx, my, delta)) return true;
        return false;
    }

    public void m_94757_(double mx, double my) { }

    // keyPressed: Esc (256) closes when allowed, other keys go to the focused widget.
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        // Other keys only reach the focused widget; Minecraft's screen also moves focus with Tab
        // and the arrow keys when no widget takes the key.
        return focused != null && focused.m_7933_(key, scanCode, modifiers);
    }

    public boolean m_7920_(int key, int scanCode, int modifiers) {
        return focused != null && focused.m_7920_(key, scanCode, modifiers);
    }

    /** A typed character goes to the focused widget. */
    public boolean charTyped(char c, int modifiers) {
        return focused != null && focused.charTyped(c, modifiers);
    }
}
