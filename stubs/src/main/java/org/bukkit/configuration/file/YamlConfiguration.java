/* Stand-in for the Paper API YamlConfiguration (not the real one): a configuration read and written with SnakeYAML. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends ConfigurationSection {
    public YamlConfiguration() { super(new LinkedHashMap<>()); }

    /** An empty configuration when the file is missing or not valid YAML, as the real loader logs and goes on. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) return new YamlConfiguration();
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) { return loadConfiguration(in); }
        catch (IOException e) { return new YamlConfiguration(); }
    }
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(Reader in) {
        YamlConfiguration config = new YamlConfiguration();
        try { if (new Yaml().load(in) instanceof Map<?, ?> m) config.map.putAll((Map<String, Object>) m); }
        catch (RuntimeException invalid) { return config; }
        return config;
    }
    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        DumperOptions o = new DumperOptions(); o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), map.isEmpty() ? "" : new Yaml(o).dump(map), StandardCharsets.UTF_8);
    }
}
