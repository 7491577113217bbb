/* Stand-in for the Paper API PlayerCommandPreprocessEvent (not the real one): a typed command line, "/" included, before it runs. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {
    private final String message;
    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    public PlayerCommandPreprocessEvent(Player player, String message) { super(player); this.message = message; }
    public String getMessage() { return message; }
}
