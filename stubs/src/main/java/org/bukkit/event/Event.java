/* Stand-in for the Paper API Event (not the real one): something the server tells listeners about. */
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
