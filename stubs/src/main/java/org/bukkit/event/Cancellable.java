/* Stand-in for the Paper API Cancellable (not the real one): an event a listener may cancel. */
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
