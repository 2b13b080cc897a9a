// Stand-in for the game's start: plays Forge's dedicated server, with the single-player client in
// the same process, loading the mod as Forge does; main() takes typed lines (see README).
package standin;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_region_guard.BSPRegionGuard;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class Start {
    /** The mod is loaded once per process, as Forge loads it; servers come and go. */
    private static FMLJavaModLoadingContext mod;

    public final Path run;
    public final MinecraftServer server;
    public final Commands commands = new Commands();
    public final ServerPlayer player;
    /** The client's screen last printed, so that a screen is printed once as it opens. */
    private Screen shown;

    /** Loads the mod (once), starts a server playing from {@code run} and logs {@code name} in. */
    public Start(Path run, String name, boolean operator) {
        this.run = run;
        loadMod(run);
        server = new MinecraftServer(run);
        ServerLifecycleHooks.setCurrentServer(server);
        for (ModConfig config : mod.configs) {
            if (config.type() == ModConfig.Type.SERVER) {
                config.spec().load(server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_)
                        .resolve("serverconfig").resolve(config.fileName()));
            }
        }
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        for (ServerLevel level : server.m_129785_()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));

        ServerLevel overworld = server.m_129783_();
        player = new ServerPlayer(server, overworld,
                new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name));
        new ServerGamePacketListenerImpl(server, new Connection(PacketFlow.SERVERBOUND), player);
        // Operators get level 2 here. A dedicated server gives its operators level 4 unless
        // op-permission-level in server.properties sets another.
        player.permissionLevel = operator ? 2 : 0;
        // The player always appears at x 0.5, z 0.5, 128 blocks above the level's lowest y. The
        // game places a joining player at the world spawn or at its saved position.
        player.m_6021_(0.5, overworld.m_141937_() + 128, 0.5);
        SimpleChannel.setClientPlayer(player);
        server.m_6846_().join(player);
        ClientLevel clientLevel = new ClientLevel(overworld.m_46472_());
        Minecraft.m_91087_().join(new LocalPlayer(clientLevel, player.m_36316_(), new ClientPacketListener()), clientLevel);
    }

    private static void loadMod(Path run) {
        if (mod != null) return;
        ModList.get().add(BSPRegionGuard.MODID, "BSP Region Guard", "1.0.0");
        ModList.get().add("bsp_core", "BSP-Core", "1.0.0");
        FMLJavaModLoadingContext core = new FMLJavaModLoadingContext("bsp_core");
        new BSPCore(core);
        mod = new FMLJavaModLoadingContext(BSPRegionGuard.MODID);
        new BSPRegionGuard(mod);
        try {
            mod.subscribeAll(BSPRegionGuard.class);
        } catch (Exception e) {
            throw new IllegalStateException("cannot list the mod's classes", e);
        }
        for (FMLJavaModLoadingContext context : new FMLJavaModLoadingContext[] {core, mod}) {
            for (ModConfig config : context.configs) {
                if (config.type() != ModConfig.Type.SERVER) {
                    config.spec().load(run.resolve("config").resolve(config.fileName()));
                }
            }
            // One RegisterEvent is posted per mod bus, and it names no registry. Forge posts one
            // RegisterEvent per registry.
            context.getModEventBus().post(new RegisterEvent());
        }
        // Key mappings and client setup go to this mod's bus only, not the core mod's. Forge posts
        // both to every mod.
        mod.getModEventBus().post(new RegisterKeyMappingsEvent(Minecraft.m_91087_().f_91066_));
        mod.getModEventBus().post(new FMLClientSetupEvent());
    }

    /**
     * One game tick: the server's (its queued work and the messages sent to it), the players', then the client's
     * (the messages sent to it; its player moved to where the server's stands; a screen that opened printed).
     */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        server.tick();
        for (ServerPlayer p : server.m_6846_().m_11314_()) p.f_8906_.m_9933_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        Minecraft client = Minecraft.m_91087_();
        client.runTasks();
        client.f_91074_.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        if (client.f_91080_ != null && client.f_91080_ != shown) System.out.println("[client] screen: " + client.f_91080_.getClass().getSimpleName());
        shown = client.f_91080_;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        // Both client phases are posted after the client's work. In the game, START comes before
        // the client tick and END after it.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    public void tick(int times) {
        for (int i = 0; i < times; i++) tick();
    }

    /**
     * One typed line, as the player: a command, {@code move x y z}, {@code break x y z},
     * {@code place x y z <block id>}, {@code use x y z}, {@code sneak}, {@code unsneak}, else chat.
     * Answers false for {@code stop}.
     */
    public boolean line(String line) {
        String[] w = line.trim().split("\\s+");
        BlockPos pos = w.length >= 4 && w[0].matches("move|break|place|use") ? pos(w) : null;
        ServerLevel level = player.m_284548_();
        if (line.startsWith("/")) {
            commands.run(player.m_20203_(), line);
        } else if (w[0].equals("stop")) {
            stop();
            return false;
        } else if (w[0].matches("sneak|unsneak")) {
            player.setShiftKeyDown(w[0].equals("sneak"));
        } else if (pos != null && w[0].equals("move")) {
            player.m_6021_(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
        } else if (pos != null && w[0].equals("break")) {
            PlayerInteractEvent.LeftClickBlock click = new PlayerInteractEvent.LeftClickBlock(player, pos);
            if (!post(click) && !post(new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), player))) {
                level.m_46953_(pos, true, player);
            }
        } else if (pos != null && w[0].equals("place") && w.length == 5) {
            Block block = BuiltInRegistries.f_256975_.get(new ResourceLocation(w[4]));
            BlockState before = level.m_8055_(pos);
            level.m_46597_(pos, block.m_49966_());
            BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, pos);
            // The block is placed whatever the player holds, and the event names air as the block
            // placed against. In the game, a held block item does the placing, and the event
            // carries the clicked block's state.
            if (post(new BlockEvent.EntityPlaceEvent(snapshot, Blocks.f_50016_.m_49966_(), player))) {
                level.m_46597_(pos, before);
            }
        } else if (pos != null && w[0].equals("use")) {
            PlayerInteractEvent.RightClickBlock use = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos);
            // Only the held item's useOn runs. The game would first let the clicked block react,
            // unless the event denies that.
            if (!post(use) && use.getUseItem() != Event.Result.DENY) {
                player.m_21120_(InteractionHand.MAIN_HAND).m_41720_()
                        .m_6225_(new UseOnContext(level, player, InteractionHand.MAIN_HAND, pos));
            }
        } else {
            ServerChatEvent chat = new ServerChatEvent(player, line);
            if (!post(chat)) {
                for (ServerPlayer p : server.m_6846_().m_11314_()) p.record("chat: <" + player.m_36316_().getName() + "> " + line);
            }
        }
        return true;
    }

    private static BlockPos pos(String[] w) {
        return BlockPos.m_274561_(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
    }

    private static boolean post(Event event) {
        return MinecraftForge.EVENT_BUS.post(event);
    }

    /** Stops the server: ServerStoppingEvent while the player is still on, the player out, the saved data written, ServerStoppedEvent. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        Minecraft.m_91087_().leave();
        server.m_6846_().leave(player);
        server.saveAll();
        // No LevelEvent.Unload is posted. A stopping Forge server posts one for each level.
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /**
     * {@code Start [name] [op] [luckperms]}: starts in ./run (with the LuckPerms stand-in registered where
     * asked), ticks 20 times a second and runs the lines typed on standard input, one a tick.
     */
    public static void main(String[] args) throws Exception {
        java.util.List<String> words = java.util.List.of(args);
        if (words.contains("luckperms")) standin.luckperms.LuckPermsStandIn.register();
        Start start = new Start(Path.of("run"), args.length > 0 ? args[0] : "Player", words.contains("op"));
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("Started. Type /commands, move|break|use x y z, place x y z <block>, sneak, unsneak, chat, or stop.");
        while (true) {
            long next = System.currentTimeMillis() + 50;
            start.tick();
            String l = lines.poll(); // a line a tick, so that what a line sends has arrived before the next
            if (l != null && !l.isBlank() && !start.line(l)) return;
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }
}
