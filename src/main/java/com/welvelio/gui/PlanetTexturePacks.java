/*
 * Loads planet-textures.yml, checks every pack pin, and builds a map from lowercase world names to
 * pack keys. Each player is offered at most one material pack under a fixed ID, chosen by their
 * world, on join, on world change and once for players online at start. offered records the last
 * choice per player ("none" for no pack) so nothing is resent while it stays the same. Quitting or
 * a failed download clears that record, so the next trigger offers again. Any invalid entry
 * disables the feature.
 */
package com.welvelio.gui;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.plugin.java.JavaPlugin;

final class PlanetTexturePacks implements Listener {
    static final UUID PACK_ID = PlanetMaterialPolicy.PACK_ID;
    record Pack(String url, String hash, String name) {}

    private final JavaPlugin plugin;
    private final Map<String, Pack> packs = new HashMap<>();
    private final Map<String, String> worlds = new HashMap<>();
    private final Map<UUID, String> offered = new HashMap<>();
    private final boolean enabled;

    PlanetTexturePacks(JavaPlugin plugin) {
        this.plugin = plugin;
        File file = new File(plugin.getDataFolder(), "planet-textures.yml");
        // saveResource with false writes the bundled default only when no file exists and never
        // overwrites an edited one.
        if (!file.exists()) plugin.saveResource("planet-textures.yml", false);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // The bundled copy is read from the plugin jar and supplies upgrade pins; requireNonNull
        // throws outside the try below if it is missing.
        YamlConfiguration bundled = YamlConfiguration.loadConfiguration(new InputStreamReader(Objects.requireNonNull(plugin.getResource("planet-textures.yml")), StandardCharsets.UTF_8));
        boolean valid = true;
        try {
            ConfigurationSection section = config.getConfigurationSection("packs");
            if (section == null) throw new IllegalArgumentException("Missing packs");
            for (String key : section.getKeys(false)) {
                String url = section.getString(key + ".url", ""), hash = section.getString(key + ".sha1", "");
                String name = section.getString(key + ".name", key);
                PlanetMaterialPolicy.validate(key, url, hash);
                String prefix = "packs." + key + ".";
                // Outdated pins in the saved config are upgraded to the bundled pin
                if (bundled.getStringList(prefix + "previous-pins").contains(url + "|" + hash)) {
                    url = bundled.getString(prefix + "url", "");
                    hash = bundled.getString(prefix + "sha1", "");
                    PlanetMaterialPolicy.validate(key, url, hash);
                }
                packs.put(key, new Pack(url, hash, name));
                for (String alias : section.getStringList(key + ".worlds")) {
                    String previous = worlds.put(alias.toLowerCase(Locale.ROOT), key);
                    // The same alias listed twice under one pack is accepted; under two different
                    // packs it throws.
                    if (previous != null && !previous.equals(key)) throw new IllegalArgumentException("Duplicate world alias");
                }
            }
            ConfigurationSection aliases = config.getConfigurationSection("worlds");
            if (aliases != null) for (String name : aliases.getKeys(false)) {
                String key = aliases.getString(name, "");
                if (!packs.containsKey(key)) throw new IllegalArgumentException("Unknown planet alias");
                // Entries here overwrite any alias set from a pack's worlds list, without the
                // duplicate check.
                worlds.put(name.toLowerCase(Locale.ROOT), key);
            }
        } catch (IllegalArgumentException invalid) {
            valid = false;
            plugin.getLogger().warning("Planet material packs disabled: invalid planet-textures.yml");
        }
        // Needs both a valid file and enabled: true; a missing flag leaves packs off.
        enabled = valid && config.getBoolean("enabled", false);
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // 40 ticks is about two seconds at the normal 20 ticks per second.
        Bukkit.getScheduler().runTaskLater(plugin, () -> Bukkit.getOnlinePlayers().forEach(this::offer), 40L);
    }

    private void offer(Player player) {
        // Delayed tasks may run after the player has left, hence the online check.
        if (!player.isOnline() || BedrockForms.isBedrock(player)) return;
        String profile = enabled ? PlanetMaterialPolicy.profile(player.getWorld().getName(), worlds) : null;
        String desired = profile == null ? "none" : profile;
        // Moving between two worlds mapped to the same key finds the same value here and sends
        // nothing.
        if (desired.equals(offered.get(player.getUniqueId()))) return;
        // The old pack is removed first, so a world with no profile leaves the player with no pack
        // at all.
        player.removeResourcePack(PACK_ID);
        if (profile != null) {
            Pack pack = packs.get(profile);
            // The 40 hex characters become the 20-byte SHA-1 the client checks; false means the
            // pack is not required.
            player.addResourcePack(PACK_ID, pack.url(), HexFormat.of().parseHex(pack.hash()), "Mirage · " + pack.name() + " materials", false);
        }
        offered.put(player.getUniqueId(), desired);
    }

    @EventHandler public void join(PlayerJoinEvent event) { Player player = event.getPlayer(); Bukkit.getScheduler().runTaskLater(plugin, () -> offer(player), 40L); }
    @EventHandler public void world(PlayerChangedWorldEvent event) { offer(event.getPlayer()); }
    @EventHandler public void quit(PlayerQuitEvent event) { offered.remove(event.getPlayer().getUniqueId()); }

    /**
     * Only download, reload and URL failures clear the record; other statuses leave it in place.
     */
    @EventHandler public void status(PlayerResourcePackStatusEvent event) {
        if (!PACK_ID.equals(event.getID())) return;
        if (event.getStatus() == PlayerResourcePackStatusEvent.Status.FAILED_DOWNLOAD
                || event.getStatus() == PlayerResourcePackStatusEvent.Status.FAILED_RELOAD
                || event.getStatus() == PlayerResourcePackStatusEvent.Status.INVALID_URL) {
            offered.remove(event.getPlayer().getUniqueId());
            plugin.getLogger().warning("Planet material pack failed for " + event.getPlayer().getUniqueId() + ": " + event.getStatus());
        }
    }
}
