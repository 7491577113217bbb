/*
 * Removes two fixed resource packs from Java Edition players in the guild_lobby world. Bedrock
 * players, offline players and players in other worlds are left alone.
 */
package com.welvelio.gui;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

final class EcologyArtwork implements Listener {
    private static final UUID ITEMS = UUID.fromString("d41ca73d-9fa0-51f1-8a71-74b2cf3ea001");
    private static final UUID CREATURES = UUID.fromString("d41ca73d-9fa0-51f1-8a71-74b2cf3ea002");
    private final Plugin plugin;

    EcologyArtwork(Plugin plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // The 40-tick delay runs offer once for every player already online when the object is
        // built.
        Bukkit.getScheduler().runTaskLater(plugin, () -> Bukkit.getOnlinePlayers().forEach(this::offer), 40L);
    }

    void offer(Player player) {
        if (player.isOnline() && !BedrockForms.isBedrock(player) && player.getWorld().getName().equals("guild_lobby")) {
            player.removeResourcePack(ITEMS);
            player.removeResourcePack(CREATURES);
        }
    }
}
