/* Stand-in for the Paper API Listener (not the real one): an object whose @EventHandler methods get events. */
package org.bukkit.event;

public interface Listener {
}
