/* Stand-in for the Paper API PlayerToggleSneakEvent (not the real one): a player starts or stops sneaking. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerToggleSneakEvent extends PlayerEvent implements Cancellable {
    private final boolean sneaking;
    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    public PlayerToggleSneakEvent(Player player, boolean sneaking) { super(player); this.sneaking = sneaking; }
    public boolean isSneaking() { return sneaking; }
}
