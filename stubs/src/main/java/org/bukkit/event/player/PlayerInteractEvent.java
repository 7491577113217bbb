/* Stand-in for the Paper API PlayerInteractEvent (not the real one): a click with the item in a hand. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action; private final ItemStack item; private final EquipmentSlot hand;
    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    public PlayerInteractEvent(Player player, Action action, ItemStack item, EquipmentSlot hand) { super(player); this.action = action; this.item = item; this.hand = hand; }
    public Action getAction() { return action; }
    /** Null when the hand is empty. */
    public ItemStack getItem() { return item; }
    public EquipmentSlot getHand() { return hand; }
}
