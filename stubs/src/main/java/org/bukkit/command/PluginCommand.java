/* Stand-in for the Paper API PluginCommand (not the real one): a plugin.yml command; its executor is the owning plugin until set. */
package org.bukkit.command;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginCommand extends Command {
    private final Plugin owner; private CommandExecutor executor;
    public PluginCommand(String name, Plugin owner) { super(name); this.owner = owner; }
    public Plugin getPlugin() { return owner; }
    public CommandExecutor getExecutor() { return executor != null ? executor : (JavaPlugin) owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    /** Refused while the plugin is disabled; a false result sends the usage line, with <command> as the label. */
    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) { sender.sendMessage("Cannot execute command '" + label + "' in plugin " + owner.getName() + " - plugin is disabled."); return true; }
        boolean done = getExecutor().onCommand(sender, this, label, args);
        if (!done && !getUsage().isEmpty()) for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        return done;
    }
}
