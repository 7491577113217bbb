/* Stand-in for the Paper API BarColor (not the real one): boss bar colours. */
package org.bukkit.boss;

public enum BarColor { PINK, GREEN, YELLOW }
