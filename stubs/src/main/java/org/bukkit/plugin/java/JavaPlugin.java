/*
 * Stand-in for the Paper API JavaPlugin (not the real one): a plugin the stand-in server made from
 * its description. Data folder root/plugins/<name>/, config.yml there, resources from the class
 * path, a logger printing through the server.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import standin.StandInServer;

public abstract class JavaPlugin implements Plugin, CommandExecutor {
    private final StandInServer server = StandInServer.current();
    private final String name = server.description(getClass()).name();
    private final File dataFolder = server.root().resolve("plugins").resolve(name).toFile();
    private final Logger logger = new Logger(name, null) {
        @Override public void log(LogRecord r) {
            server.print("[" + name + "] " + (r.getLevel() == Level.INFO ? "" : r.getLevel() + ": ") + r.getMessage() + (r.getThrown() == null ? "" : " " + r.getThrown()));
        }
    };
    private volatile boolean enabled; private YamlConfiguration config;

    public void onEnable() {}
    public void onDisable() {}
    /** Plugins answer no command of their own unless they override this. */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    @Override public final String getName() { return name; }
    @Override public final boolean isEnabled() { return enabled; }
    /** Called by the plugin manager: marks the plugin, then runs onEnable or onDisable. */
    public final void setEnabled(boolean value) { if (enabled == value) return; enabled = value; if (value) onEnable(); else onDisable(); }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Logger getLogger() { return logger; }
    public final StandInServer getServer() { return server; }
    /** config.yml from the data folder, read once. */
    @Override public YamlConfiguration getConfig() { if (config == null) config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); return config; }
    public final InputStream getResource(String file) { return getClass().getClassLoader().getResourceAsStream(file); }
    /** Copies a class-path resource into the data folder, keeping an existing file unless replace. */
    public void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            if (out.exists() && !replace) return;
            out.getParentFile().mkdirs(); Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) { logger.severe("Could not save " + out.getName() + ": " + e); }
    }
    /** This plugin's command of that name, or null when its plugin.yml does not declare it. */
    public PluginCommand getCommand(String label) {
        PluginCommand command = server.getPluginCommand(name.toLowerCase(Locale.ROOT) + ":" + label.toLowerCase(Locale.ROOT));
        return command != null && command.getPlugin() == this ? command : null;
    }
}
