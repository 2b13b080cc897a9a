// Stand-in for Forge's ForgeConfigSpec: typed values defined by a Builder, held in a TOML config
// (night-config). Until the host calls load(path) the values answer their defaults; load reads the file
// (missing or invalid entries take their defaults) and save writes it back.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> comments;
    private CommentedConfig config;
    private Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> comments) {
        this.values = values;
        this.comments = comments;
        this.config = corrected(TomlFormat.newConfig());
    }

    /** Every value as `from` holds it when valid, else its default; with the comments. */
    private CommentedConfig corrected(UnmodifiableConfig from) {
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> value : values) {
            Object raw = from.get(value.path);
            out.set(value.path, raw != null && value.validator.test(raw) ? raw : value.defaultValue);
        }
        comments.forEach((path, text) -> { if (out.contains(path)) out.setComment(path, text); });
        return out;
    }

    /** Host: reads the file (a missing file gives the defaults), writes it back corrected, and saves there from now on. */
    public synchronized void load(Path path) {
        // Forge's ForgeConfigSpec has no load(Path); there the mod loader opens and corrects each
        // config file and hands it to the spec.
        CommentedConfig read = Files.exists(path)
                ? new TomlParser().parse(path, FileNotFoundAction.THROW_ERROR) : TomlFormat.newConfig();
        file = path;
        config = corrected(read);
        save();
    }

    /** Writes the values to the loaded file; nothing before load. */
    public synchronized void save() {
        // Forge's ForgeConfigSpec throws here when a spec that has no config yet is saved; this
        // stub just returns.
        if (file == null) return;
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        new TomlWriter().write(config, file, WritingMode.REPLACE);
    }

    private synchronized Object read(List<String> path) {
        return config.get(path);
    }

    private synchronized void write(List<String> path, Object value) {
        config.set(path, value);
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private ForgeConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        public T get() {
            Object raw = spec == null ? null : spec.read(path);
            return raw == null ? defaultValue : convert(raw);
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            spec.write(path, value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, o -> o instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue, o -> (o instanceof Integer || o instanceof Long)
                    && ((Number) o).longValue() >= min && ((Number) o).longValue() <= max);
        }

        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max);
        }

        @Override
        Double convert(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }

    public static class Builder {
        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> comments = new LinkedHashMap<>();
        private String comment;

        /** The comment of the next section or value. */
        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            section.add(name);
            takeComment(List.copyOf(section), null);
            return this;
        }

        public Builder pop() {
            section.remove(section.size() - 1);
            return this;
        }

        private void takeComment(List<String> path, String extra) {
            String text = comment == null ? extra : extra == null ? comment : comment + "\n" + extra;
            if (text != null) comments.put(path, text);
            comment = null;
        }

        private <V extends ConfigValue<?>> V add(V value, String extra) {
            takeComment(((ConfigValue<?>) value).path, extra);
            values.add(value);
            return value;
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(section);
            path.addAll(Arrays.asList(name.split("\\.")));
            return List.copyOf(path);
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return define(name, defaultValue, o -> defaultValue.getClass().isInstance(o));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(path(name), defaultValue, validator), null);
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue), null);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            // Forge writes > min when max is Integer.MAX_VALUE and < max when min is
            // Integer.MIN_VALUE; this stub always writes min ~ max.
            return add(new IntValue(path(name), defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        /** A list whose every element passes elementValidator; may be empty. */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return define(name, defaultValue, o -> o instanceof List<?> list && list.stream().allMatch(elementValidator));
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(List.copyOf(values), Map.copyOf(comments));
            values.forEach(value -> value.spec = spec);
            return spec;
        }
    }
}
