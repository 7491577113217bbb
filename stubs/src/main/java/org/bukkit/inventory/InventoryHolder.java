/* Stand-in for the Paper API InventoryHolder (not the real one): who an inventory belongs to. */
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
