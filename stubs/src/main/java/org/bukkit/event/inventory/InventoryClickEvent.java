/* Stand-in for the Paper API InventoryClickEvent (not the real one): a click on a raw slot of a view. */
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends Event implements Cancellable {
    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    private final InventoryView view; private final int raw; private final ClickType click;
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) { this.view = view; raw = rawSlot; this.click = click; }
    public InventoryView getView() { return view; }
    public Player getWhoClicked() { return view.getPlayer(); }
    public int getRawSlot() { return raw; }
    /** Null for a click outside the screen. */
    public Inventory getClickedInventory() { return view.getInventory(raw); }
    public Inventory getInventory() { return view.getTopInventory(); }
    public ClickType getClick() { return click; }
}
