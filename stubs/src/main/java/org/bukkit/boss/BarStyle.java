/* Stand-in for the Paper API BarStyle (not the real one): boss bar styles. */
package org.bukkit.boss;

public enum BarStyle { SOLID }
