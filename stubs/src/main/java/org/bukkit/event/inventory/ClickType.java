/* Stand-in for the Paper API ClickType (not the real one): the clicks the console can make. */
package org.bukkit.event.inventory;

public enum ClickType { LEFT, RIGHT, SHIFT_LEFT }
