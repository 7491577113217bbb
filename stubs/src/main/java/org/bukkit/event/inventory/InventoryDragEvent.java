/* Stand-in for the Paper API InventoryDragEvent (not the real one): the cursor's item spread over raw slots. */
package org.bukkit.event.inventory;

import java.util.Set;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends Event implements Cancellable {
    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    private final InventoryView view; private final Set<Integer> raw;
    public InventoryDragEvent(InventoryView view, Set<Integer> rawSlots) { this.view = view; raw = Set.copyOf(rawSlots); }
    public InventoryView getView() { return view; }
    public Set<Integer> getRawSlots() { return raw; }
}
