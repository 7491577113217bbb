/* Stand-in for the Paper API CommandExecutor (not the real one): runs a command; false asks for the usage line. */
package org.bukkit.command;

@FunctionalInterface
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
