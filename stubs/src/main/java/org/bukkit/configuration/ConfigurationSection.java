/* Stand-in for the Paper API ConfigurationSection (not the real one): a map of values reached by dotted paths. */
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map;
    public ConfigurationSection(Map<String, Object> map) { this.map = map; }

    @SuppressWarnings("unchecked")
    public Object get(String path) {
        // No defaults are consulted, so a missing path gives null here, while Bukkit falls back to
        // the section's default values.
        Object at = map;
        for (String part : path.split("\\.")) { if (!(at instanceof Map<?, ?> m)) return null; at = ((Map<String, Object>) m).get(part); }
        return at;
    }
    public Object get(String path, Object fallback) { Object v = get(path); return v == null ? fallback : v; }
    public boolean contains(String path) { return get(path) != null; }
    /** Makes the sections on the way; a null value removes the entry. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\."); Map<String, Object> at = map;
        for (int i = 0; i < parts.length - 1; i++) { Object next = at.get(parts[i]); if (!(next instanceof Map)) at.put(parts[i], next = new LinkedHashMap<String, Object>()); at = (Map<String, Object>) next; }
        if (value == null) at.remove(parts[parts.length - 1]); else at.put(parts[parts.length - 1], value instanceof ConfigurationSection s ? s.map : value);
    }
    public String getString(String path) { return getString(path, null); }
    /**
     * A list or section here gives the fallback, whereas Bukkit's MemorySection returns toString()
     * of any value that is not null.
     */
    public String getString(String path, String fallback) { Object v = get(path); return v == null || v instanceof Map || v instanceof List ? fallback : v.toString(); }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean fallback) { return get(path) instanceof Boolean b ? b : fallback; }
    /** The list's entries as text; empty when there is no list. */
    public List<String> getStringList(String path) { return get(path) instanceof List<?> l ? l.stream().filter(o -> o != null).map(Object::toString).toList() : List.of(); }
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof Map<?, ?> m ? new ConfigurationSection((Map<String, Object>) m) : null; }
    /** Top-level keys, or with deep every dotted path below. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && getConfigurationSection(e.getKey()) instanceof ConfigurationSection inner) for (String k : inner.getKeys(true)) keys.add(e.getKey() + "." + k);
        }
        return keys;
    }
}
