/* Stand-in for the Paper API InventoryType (not the real one): a chest screen, the player's crafting grid, the player's inventory. */
package org.bukkit.event.inventory;

public enum InventoryType { CHEST, CRAFTING, PLAYER }
