/* Stand-in for the Paper API CommandSender (not the real one): who typed a command. */
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    String getName();
    void sendMessage(String message);
    void sendMessage(Component message);
    boolean hasPermission(String permission);
    boolean isOp();
}
