// Stand-in for Minecraft's DimensionDataStorage: a level's saved data by name, read from and written to <folder>/<name>.dat.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path folder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) { this.folder = folder; }

    private File file(String name) { return folder.resolve(name + ".dat").toFile(); }

    /** computeIfAbsent: the data already in memory, else the one in its file, else a new one. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData known = cache.get(name);
        if (known != null) return (T) known;
        File f = file(name);
        T data;
        if (f.exists()) {
            try {
                data = load.apply(NbtIo.m_128937_(f).m_128469_("data"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else {
            data = create.get();
        }
        cache.put(name, data);
        return data;
    }

    /** Writes every piece of data that changed since it was last written. */
    public void save() {
        cache.forEach((name, data) -> data.save(file(name)));
    }
}
