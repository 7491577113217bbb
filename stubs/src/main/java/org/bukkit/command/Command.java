/* Stand-in for the Paper API Command (not the real one): a named command with a usage line. */
package org.bukkit.command;

public abstract class Command {
    private final String name; private String usage = "";
    protected Command(String name) { this.name = name; }
    public String getName() { return name; }
    public String getUsage() { return usage; }
    public Command setUsage(String usage) { this.usage = usage == null ? "" : usage; return this; }
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
