/* Stand-in for the Paper API EquipmentSlot (not the real one): the two hands. */
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND }
