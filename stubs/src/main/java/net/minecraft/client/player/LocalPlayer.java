// Stand-in for Minecraft's LocalPlayer: the client's own player; messages shown to it are recorded in `received` and printed.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener f_108617_; // connection
    /** What the client showed this player: "chat: <text>" or "actionbar: <text>". */
    public final List<String> received = new ArrayList<>();

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.f_108617_ = connection;
    }

    // the block row the feet are in
    public int m_146904_() { return (int) Math.floor(m_20186_()); }

    // displayClientMessage: to the action bar or the chat
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        String line = (actionBar ? "actionbar: " : "chat: ") + message.getString();
        received.add(line);
        System.out.println("[" + m_36316_().getName() + "] " + line);
    }

    // closeContainer: also closes the open screen
    @Override
    public void m_6915_() {
        super.m_6915_();
        Minecraft.m_91087_().m_91152_(null);
    }
}
