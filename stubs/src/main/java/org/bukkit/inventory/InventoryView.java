/*
 * Stand-in for the Paper API InventoryView (not the real one): the screen a player looks at, a top
 * inventory over the player's own. Raw slots count the top first; with the crafting grid on top
 * they follow the player's screen: 0-4 grid, 5-8 armour, 9-35 storage, 36-44 hotbar, 45 off hand.
 */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

public class InventoryView {
    private final Inventory top; private final Player player;
    public InventoryView(Inventory top, Player player) { this.top = top; this.player = player; }
    public Inventory getTopInventory() { return top; }
    public PlayerInventory getBottomInventory() { return player.getInventory(); }
    public Player getPlayer() { return player; }
    public InventoryType getType() { return top.getType(); }
    public Component title() { return top.title(); }
    private boolean crafting() { return top.getType() == InventoryType.CRAFTING; }
    public int countSlots() { return crafting() ? 46 : top.getSize() + 36; }
    /** The inventory a raw slot lies in, or null outside the screen. */
    public Inventory getInventory(int raw) { return raw < 0 || raw >= countSlots() ? null : raw < top.getSize() ? top : getBottomInventory(); }
    /** The slot number inside the inventory that the raw slot lies in. */
    public int convertSlot(int raw) {
        if (raw < top.getSize()) return raw;
        if (crafting() && raw <= 8) return 44 - raw;
        if (crafting() && raw == 45) return 40;
        int below = raw - (crafting() ? 9 : top.getSize());
        return below < 27 ? below + 9 : below - 27;
    }
}
