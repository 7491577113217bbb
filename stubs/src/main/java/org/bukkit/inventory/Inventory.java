/* Stand-in for the Paper API Inventory (not the real one): numbered slots of item stacks, with a holder, type and title. */
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final InventoryHolder holder; private final InventoryType type; private final Component title; private final ItemStack[] items;

    public Inventory(InventoryHolder holder, InventoryType type, int size, Component title) {
        this.holder = holder; this.type = type; this.title = title; items = new ItemStack[size];
    }
    public InventoryHolder getHolder() { return holder; }
    public InventoryType getType() { return type; }
    public Component title() { return title; }
    public int getSize() { return items.length; }
    /** The stack in the slot itself (changing it changes the slot), or null for an empty slot. */
    public synchronized ItemStack getItem(int slot) { return items[slot]; }
    public synchronized void setItem(int slot, ItemStack item) { items[slot] = item == null || item.isEmpty() ? null : item; }
    public synchronized ItemStack[] getContents() { return items.clone(); }
    /** The slots addItem and firstEmpty use: all of them here. */
    protected int storageSize() { return items.length; }
    public synchronized int firstEmpty() { for (int i = 0; i < storageSize(); i++) if (items[i] == null) return i; return -1; }
    /** Fills similar stacks first, then empty slots; answers what did not fit, by argument index. */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < stacks.length; n++) {
            ItemStack add = stacks[n].clone(); int max = add.getMaxStackSize();
            for (int i = 0; i < storageSize() && add.getAmount() > 0; i++) if (items[i] != null && items[i].isSimilar(add) && items[i].getAmount() < max) {
                int moved = Math.min(add.getAmount(), max - items[i].getAmount()); items[i].setAmount(items[i].getAmount() + moved); add.setAmount(add.getAmount() - moved);
            }
            for (int i = 0; i < storageSize() && add.getAmount() > 0; i++) if (items[i] == null) {
                ItemStack part = add.clone(); part.setAmount(Math.min(max, add.getAmount())); items[i] = part; add.setAmount(add.getAmount() - part.getAmount());
            }
            if (add.getAmount() > 0) left.put(n, add);
        }
        return left;
    }
    /** Filled slots by number, for printing. */
    public synchronized Map<Integer, ItemStack> filled() { Map<Integer, ItemStack> out = new java.util.TreeMap<>(); for (int i = 0; i < items.length; i++) if (items[i] != null) out.put(i, items[i]); return out; }
}
