// Stand-in for Minecraft's AbstractContainerScreen: a screen with a centred inventory panel.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Unlike Minecraft's, this stub holds no menu or player inventory, and it neither draws slots nor
 * handles clicks on them.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected int imageWidth = 176, imageHeight = 166;
    protected int leftPos, topPos;

    protected AbstractContainerScreen(Component title) { super(title); }

    @Override
    protected void m_7856_() {
        leftPos = (f_96543_ - imageWidth) / 2;
        topPos = (f_96544_ - imageHeight) / 2;
    }

    public int getGuiLeft() { return leftPos; }

    public int getGuiTop() { return topPos; }

    public int getXSize() { return imageWidth; }

    public int getYSize() { return imageHeight; }
}
