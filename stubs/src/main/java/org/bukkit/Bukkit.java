/* Stand-in for the Paper API Bukkit (not the real one): a static facade over the running stand-in server. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import standin.StandInServer;

/**
 * Each call looks up StandInServer.current() anew, so a server started after this class loaded is
 * used; Bukkit instead keeps the one server set once by setServer.
 */
public final class Bukkit {
    private Bukkit() {}
    private static StandInServer server() { return StandInServer.current(); }
    public static StandInServer getServer() { return server(); }
    public static PluginManager getPluginManager() { return server().getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server().getScheduler(); }
    public static ScoreboardManager getScoreboardManager() { return server().getScoreboardManager(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server().getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server().getPlayer(id); }
    /** The online player of exactly that name. */
    public static Player getPlayerExact(String name) { return server().getOnlinePlayers().stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null); }
    public static Entity getEntity(UUID id) { return server().getEntity(id); }
    public static World getWorld(String name) { return server().getWorld(name); }
    public static List<World> getWorlds() { return server().getWorlds(); }
    public static Inventory createInventory(InventoryHolder holder, int size, Component title) { return server().createInventory(holder, size, title); }
    /**
     * Takes no BarFlag varargs, unlike Bukkit's createBossBar.
     */
    public static BossBar createBossBar(String title, BarColor color, BarStyle style) { return server().createBossBar(title, color, style); }
    public static PluginCommand getPluginCommand(String name) { return server().getPluginCommand(name); }
    public static boolean isPrimaryThread() { return server().isPrimaryThread(); }
}
