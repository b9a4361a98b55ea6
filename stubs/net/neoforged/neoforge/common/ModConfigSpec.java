// Stand-in for the host's net.neoforged.neoforge.common.ModConfigSpec (NeoForge): only what evvovan_lite_map calls.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Function;
import net.neoforged.fml.config.IConfigSpec;

/**
 * Values go to and from a small hand-parsed key = value file with [section] headers rather than
 * full TOML, and get returns the default until acceptConfig loads it, where NeoForge refuses reads
 * before the config is loaded.
 */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        values.forEach(v -> v.owner = this);
    }

    public synchronized void acceptConfig(Path file) {
        this.file = file;
        if (!Files.exists(file)) { save(); return; }
        Map<String, String> raw = new HashMap<>();
        String section = "";
        try {
            for (String line : Files.readAllLines(file)) {
                line = line.trim();
                if (line.startsWith("[")) section = line.substring(1, line.lastIndexOf(']')).trim();
                else if (!line.startsWith("#") && line.contains("="))
                    raw.put(section + "\n" + line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).replaceAll("#.*", "").trim());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (ConfigValue<?> v : values) v.load(raw.get(v.section + "\n" + v.key));
    }

    synchronized void save() {
        if (file == null) throw new IllegalStateException("Cannot save config value without assigned Config object present");
        Map<String, List<ConfigValue<?>>> bySection = new LinkedHashMap<>();
        bySection.put("", new ArrayList<>());
        values.forEach(v -> bySection.computeIfAbsent(v.section, s -> new ArrayList<>()).add(v));
        StringBuilder out = new StringBuilder();
        bySection.forEach((section, list) -> {
            if (!section.isEmpty()) out.append(out.length() > 0 ? "\n[" : "[").append(section).append("]\n");
            for (ConfigValue<?> v : list) {
                if (v.comment != null) for (String c : v.comment.split("\n")) out.append("#").append(c).append('\n');
                out.append(v.key).append(" = ").append(v.get()).append('\n');
            }
        });
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> path = new ArrayList<>();
        private String comment;

        public Builder push(String name) { path.addAll(Arrays.asList(name.split("\\."))); return this; }
        public Builder pop() { path.remove(path.size() - 1); return this; }
        public Builder comment(String comment) { this.comment = comment; return this; }
        public IntValue defineInRange(String key, int def, int min, int max) { return add(new IntValue(section(), key, comment, def, min, max)); }
        public DoubleValue defineInRange(String key, double def, double min, double max) { return add(new DoubleValue(section(), key, comment, def, min, max)); }
        public ModConfigSpec build() { return new ModConfigSpec(new ArrayList<>(values)); }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }

        private String section() {
            StringJoiner j = new StringJoiner(".");
            for (String p : path) j.add(p.matches("[A-Za-z0-9_-]+") ? p : '"' + p + '"');
            return j.toString();
        }
    }

    public static class ConfigValue<T extends Comparable<T>> {
        final String section, key, comment;
        private final T def, min, max;
        private final Function<String, T> parser;
        private volatile T value;
        ModConfigSpec owner;

        ConfigValue(String section, String key, String comment, T def, T min, T max, Function<String, T> parser) {
            this.section = section;
            this.key = key;
            this.comment = comment;
            this.def = this.value = def;
            this.min = min;
            this.max = max;
            this.parser = parser;
        }

        void load(String raw) {
            T v = def;
            try {
                if (raw != null) v = parser.apply(raw);
            } catch (NumberFormatException ignored) {}
            // A missing, unparsable or out-of-range entry silently becomes the default here;
            // NeoForge corrects such entries and also rewrites the file, which this stub does not.
            value = v.compareTo(min) < 0 || v.compareTo(max) > 0 ? def : v;
        }

        public T get() { return value; }
        public void set(T value) { this.value = Objects.requireNonNull(value); }
        public void save() { owner.save(); }
        public ValueSpec getSpec() { return new ValueSpec(comment); }
    }

    public record ValueSpec(String getComment) {}

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String section, String key, String comment, int def, int min, int max) { super(section, key, comment, def, min, max, Integer::valueOf); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String section, String key, String comment, double def, double min, double max) { super(section, key, comment, def, min, max, Double::valueOf); }
    }
}
