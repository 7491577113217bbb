/* Stand-in for the Paper API ItemStack (not the real one): a material, an amount and item meta. */
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private final Material type; private int amount; private ItemMeta meta;
    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }
    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }
    /** A copy of the meta, a new one when the stack has none; null for air. */
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta == null ? new ItemMeta() : meta.clone(); }
    public boolean hasItemMeta() { return meta != null; }
    public boolean setItemMeta(ItemMeta value) { meta = value == null ? null : value.clone(); return true; }
    /** Same material and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) { return other != null && other.type == type && Objects.equals(meta, other.meta); }
    @Override public boolean equals(Object o) { return o instanceof ItemStack s && isSimilar(s) && s.amount == amount; }
    @Override public int hashCode() { return Objects.hash(type, amount, meta); }
    @Override public ItemStack clone() { ItemStack copy = new ItemStack(type, amount); copy.meta = meta == null ? null : meta.clone(); return copy; }
    @Override public String toString() { return type + " x " + amount; }
}
