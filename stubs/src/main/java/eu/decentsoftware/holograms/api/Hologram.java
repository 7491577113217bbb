package eu.decentsoftware.holograms.api;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Stand-in for a DecentHolograms hologram, which can't be had here: its name, location, lines and
 * the players it is hidden from.
 */
public final class Hologram {
    private final String name; Location location; List<String> lines;
    private final Set<UUID> hidden = new HashSet<>();

    Hologram(String name, Location location, List<String> lines) { this.name = name; this.location = location.clone(); this.lines = List.copyOf(lines); }

    public void setHidePlayer(Player player) { hidden.add(player.getUniqueId()); }
    public void removeHidePlayer(Player player) { hidden.remove(player.getUniqueId()); }

    public String name() { return name; }
    public Location location() { return location.clone(); }
    public List<String> lines() { return lines; }
    public boolean hiddenFrom(Player player) { return hidden.contains(player.getUniqueId()); }
}
