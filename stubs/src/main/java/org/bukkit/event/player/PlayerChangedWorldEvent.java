/* Stand-in for the Paper API PlayerChangedWorldEvent (not the real one): a player arrived in another world. */
package org.bukkit.event.player;

import org.bukkit.World;
import org.bukkit.entity.Player;

public class PlayerChangedWorldEvent extends PlayerEvent {
    private final World from;
    public PlayerChangedWorldEvent(Player player, World from) { super(player); this.from = from; }
    public World getFrom() { return from; }
}
