// Stand-in for Minecraft's Minecraft: the one in-process client (player, level, screen, font, options, textures).
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    public final Font f_91062_ = new Font();
    public final Options f_91066_ = new Options();
    private final TextureManager textures = new TextureManager();
    private final RenderBuffers buffers = new RenderBuffers();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** The window's size in GUI-scaled pixels; screens are initialised with it. */
    public int guiWidth = 640, guiHeight = 360;

    public static Minecraft m_91087_() { return INSTANCE; }

    /** Closes the current screen (removed()) and opens the given one, initialised to the window size; null closes. */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (old != null && old != screen) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.init(this, guiWidth, guiHeight);
    }

    public TextureManager m_91097_() { return textures; }

    public RenderBuffers m_91269_() { return buffers; }

    public ClientPacketListener m_91403_() { return f_91074_ == null ? null : f_91074_.f_108617_; }

    // ---- host plumbing ----

    /** Queues the task for the client thread; it runs at the client's next tick (runTasks). */
    public void execute(Runnable task) { tasks.add(task); }

    /** Host: runs the queued tasks, those they queue included. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** The host joins the client to a world: sets player and level and posts LoggingIn. */
    public void join(LocalPlayer player, ClientLevel level) {
        f_91074_ = player;
        f_91073_ = level;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
    }

    /** The host leaves the world: posts LoggingOut, closes the screen, clears player and level. */
    public void leave() {
        if (f_91074_ != null) MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(f_91074_));
        m_91152_(null);
        tasks.clear();
        f_91074_ = null;
        f_91073_ = null;
    }

    /** One frame: clears GuiGraphics.drawn, posts every world render stage, then renders the open screen. */
    public void renderFrame(int mouseX, int mouseY) {
        GuiGraphics.drawn.clear();
        if (f_91074_ != null && f_91073_ != null) {
            Camera camera = new Camera(new Vec3(f_91074_.m_20185_(), f_91074_.m_20186_() + 1.62, f_91074_.m_20189_()));
            Frustum frustum = new Frustum(camera.m_90583_(), 16 * 12); // a view distance of 12 chunks
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values())
                MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), camera, frustum));
        }
        if (f_91080_ != null) f_91080_.m_88315_(new GuiGraphics(), mouseX, mouseY, 0f);
    }
}
