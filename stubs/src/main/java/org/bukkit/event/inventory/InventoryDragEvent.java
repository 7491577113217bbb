/* Stand-in for the Paper API InventoryDragEvent (not the real one): the cursor's item dragged over a view. */
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends Event implements Cancellable {
    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    private final InventoryView view;
    public InventoryDragEvent(InventoryView view) { this.view = view; }
    public InventoryView getView() { return view; }
}
