package eu.decentsoftware.holograms.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;

/**
 * Stand-in for DecentHolograms' static API, which can't be had here. Holograms are kept in memory
 * by name for the running server (nothing is saved to a file); a name is taken once until removed.
 */
public final class DHAPI {
    private static final Map<String, Hologram> HOLOGRAMS = new LinkedHashMap<>();

    private DHAPI() {}

    public static synchronized Hologram createHologram(String name, Location location, boolean saveToFile, List<String> lines) {
        if (HOLOGRAMS.containsKey(name)) throw new IllegalArgumentException("Hologram " + name + " already exists");
        Hologram h = new Hologram(name, location, lines);
        HOLOGRAMS.put(name, h);
        return h;
    }
    public static void moveHologram(Hologram hologram, Location location) { hologram.location = location.clone(); }
    public static void setHologramLines(Hologram hologram, List<String> lines) { hologram.lines = List.copyOf(lines); }
    public static synchronized void removeHologram(String name) { HOLOGRAMS.remove(name); }

    /** For the stand-in plugin: the holograms that exist now, in the order they were made. */
    public static synchronized List<Hologram> holograms() { return List.copyOf(HOLOGRAMS.values()); }
    /** For the stand-in plugin: a new server starts with none. */
    public static synchronized void clear() { HOLOGRAMS.clear(); }
}
