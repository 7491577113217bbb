/* Stand-in for the Paper API PlayerInventory (not the real one): 36 storage slots (0-8 the hotbar), 36-39 armour, 40 the off hand. */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    private volatile int held;
    public PlayerInventory(Player owner) { super(owner, InventoryType.PLAYER, 41, Component.text("Inventory")); }
    @Override protected int storageSize() { return 36; }
    public int getHeldItemSlot() { return held; }
    public void setHeldItemSlot(int slot) { if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive"); held = slot; }
    /** An AIR stack when the hand is empty. */
    public ItemStack getItemInMainHand() { ItemStack item = getItem(held); return item == null ? new ItemStack(Material.AIR) : item; }
    public void setItemInMainHand(ItemStack item) { setItem(held, item); }
}
