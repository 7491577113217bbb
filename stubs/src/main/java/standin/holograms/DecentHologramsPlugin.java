package standin.holograms;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.api.Hologram;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

/**
 * Stand-in for the DecentHolograms plugin, which can't be had here. It owns the holograms DHAPI
 * keeps, and `show <player>` lists those within 48 blocks of the player that are not hidden from
 * them, with their position and lines (colour codes as written).
 */
public final class DecentHologramsPlugin extends JavaPlugin {
    @Override public void onEnable() {
        DHAPI.clear();
        StandInServer.current().addShowSection(DecentHologramsPlugin::near);
    }

    @Override public void onDisable() { DHAPI.clear(); }

    private static List<String> near(Player viewer) {
        List<String> out = new ArrayList<>(); Location eye = viewer.getLocation();
        for (Hologram h : DHAPI.holograms()) {
            Location at = h.location();
            if (at.getWorld() != eye.getWorld() || at.distanceSquared(eye) > 48 * 48 || h.hiddenFrom(viewer)) continue;
            out.add(String.format(Locale.ROOT, "hologram at %.1f %.1f %.1f: %s", at.getX(), at.getY(), at.getZ(), String.join(" | ", h.lines())));
        }
        return out;
    }
}
