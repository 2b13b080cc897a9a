// Stand-in for Minecraft's MinecraftServer: the levels by dimension, the player list, the tick count,
// the run folder (the world is its "world" folder) and a queue of tasks run on the server thread.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer implements Executor {
    private final Path runFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    private int tickCount;

    /** A server with an overworld and a nether, playing from {@code runFolder}; the thread that makes it is the server thread. */
    public MinecraftServer(Path runFolder) {
        this.runFolder = runFolder;
        Blocks.bootstrap(); // the vanilla blocks are registered before anything looks one up
        for (ResourceKey<Level> key : List.of(Level.f_46428_, Level.f_46429_)) {
            String dim = key == Level.f_46428_ ? "." : "dimensions/" + key.m_135782_().m_135827_() + "/" + key.m_135782_().m_135815_();
            levels.put(key, new ServerLevel(this, key, m_129843_(LevelResource.f_78182_).resolve(dim).normalize()));
        }
    }

    /** getWorldPath: a path inside the world folder. */
    public Path m_129843_(LevelResource resource) { return runFolder.resolve("world").resolve(resource.id()).normalize(); }

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }

    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> m_129785_() { return levels.values(); }

    public Set<ResourceKey<Level>> m_129784_() { return levels.keySet(); }

    public PlayerList m_6846_() { return playerList; }
    public PlayerList getPlayerList() { return m_6846_(); }

    public GameProfileCache m_129927_() { return profileCache; }
    public GameProfileCache getProfileCache() { return m_129927_(); }

    public int m_129921_() { return tickCount; }

    /** isSameThread: called on the server thread. */
    public boolean m_18695_() { return Thread.currentThread() == thread; }

    /** Queues the task for the server thread; it runs at the next tick (or {@link #runTasks}). */
    @Override
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks, those they queue included. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** One server tick: the count goes up, queued tasks run, then every level ticks. */
    public void tick() {
        tickCount++;
        runTasks();
        for (ServerLevel level : levels.values()) level.tick();
    }

    /** Writes every level's changed saved data. */
    public void saveAll() {
        for (ServerLevel level : levels.values()) level.save();
    }
}
