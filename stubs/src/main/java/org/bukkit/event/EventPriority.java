/* Stand-in for the Paper API EventPriority (not the real one): handlers run from LOWEST to MONITOR. */
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
