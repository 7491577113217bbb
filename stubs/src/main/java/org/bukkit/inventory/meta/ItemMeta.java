/* Stand-in for the Paper API ItemMeta (not the real one): Paper's component display name and lore, item model and persistent data. */
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Only the display name, lore, item model and persistent data are kept here, and they alone decide
 * equals; Paper's ItemMeta also carries enchantments, item flags and other data.
 */
public class ItemMeta implements Cloneable {
    private Component displayName; private List<Component> lore; private NamespacedKey itemModel;
    private PersistentDataContainer data = new PersistentDataContainer();
    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    public boolean hasDisplayName() { return displayName != null; }
    public List<Component> lore() { return lore; }
    public void lore(List<? extends Component> lines) { lore = lines == null ? null : List.copyOf(lines); }
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public NamespacedKey getItemModel() { return itemModel; }
    public void setItemModel(NamespacedKey model) { itemModel = model; }
    public boolean hasItemModel() { return itemModel != null; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    @Override public ItemMeta clone() {
        try { ItemMeta copy = (ItemMeta) super.clone(); copy.data = new PersistentDataContainer(); data.copyTo(copy.data, true); return copy; }
        catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public boolean equals(Object o) { return o instanceof ItemMeta m && Objects.equals(m.displayName, displayName) && Objects.equals(m.lore, lore) && Objects.equals(m.itemModel, itemModel) && m.data.equals(data); }
    @Override public int hashCode() { return Objects.hash(displayName, lore, itemModel, data); }
}
