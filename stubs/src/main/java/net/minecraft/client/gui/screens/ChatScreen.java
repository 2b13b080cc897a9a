// Stand-in for Minecraft's ChatScreen: the open chat line (the mod only checks for it).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    public ChatScreen() { super(Component.m_237113_("")); }
}
