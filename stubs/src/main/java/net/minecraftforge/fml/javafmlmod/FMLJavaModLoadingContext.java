// Stand-in for Forge's FMLJavaModLoadingContext: what a mod's constructor gets: its mod bus and the
// configs it registers (kept in `configs` for the host to load).
package net.minecraftforge.fml.javafmlmod;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

public class FMLJavaModLoadingContext {
    private final String modId;
    private final IEventBus modEventBus = new EventBus();
    public final List<ModConfig> configs = new ArrayList<>();

    public FMLJavaModLoadingContext(String modId) {
        this.modId = modId;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }

    /** Named <modid>-<type>.toml, e.g. mymod-server.toml. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, fileName));
    }

    /**
     * Host: puts every class marked @Mod.EventBusSubscriber for this mod, found beside the mod class (its
     * package and below, in its folder or jar), on the bus it names. The process is both sides, so any Dist.
     */
    public void subscribeAll(Class<?> modClass) throws IOException, URISyntaxException {
        String prefix = modClass.getPackageName().replace('.', '/') + "/";
        Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(root)) {
            try (Stream<Path> files = Files.walk(root.resolve(prefix))) {
                files.map(f -> root.relativize(f).toString().replace('\\', '/')).forEach(names::add);
            }
        } else {
            try (JarFile jar = new JarFile(root.toFile())) {
                jar.stream().map(JarEntry::getName).filter(n -> n.startsWith(prefix)).forEach(names::add);
            }
        }
        for (String name : names) {
            if (!name.endsWith(".class")) continue;
            Class<?> type;
            try {
                type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, modClass.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            Mod.EventBusSubscriber mark = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (mark == null || !mark.modid().isEmpty() && !mark.modid().equals(modId)) continue;
            (mark.bus() == Mod.EventBusSubscriber.Bus.MOD ? modEventBus : MinecraftForge.EVENT_BUS).register(type);
        }
    }
}
