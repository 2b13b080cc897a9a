// Stand-in for Forge's ModList: the loaded mods, as the host lists them with add.
package net.minecraftforge.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.forgespi.language.IModInfo;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    private ModList() {}

    public static ModList get() {
        return INSTANCE;
    }

    /** Host: marks a mod as loaded. */
    public void add(String modId, String displayName, String version) {
        mods.put(modId, new ModContainer(new IModInfo(displayName, version)));
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }
}
