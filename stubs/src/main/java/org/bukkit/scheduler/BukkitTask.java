/* Stand-in for the Paper API BukkitTask (not the real one): a scheduled task that can be cancelled. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    private final int id; private final Plugin owner; final Runnable body; final long period; volatile long due; private volatile boolean cancelled;
    BukkitTask(int id, Plugin owner, Runnable body, long due, long period) { this.id = id; this.owner = owner; this.body = body; this.due = due; this.period = period; }
    public int getTaskId() { return id; }
    public Plugin getOwner() { return owner; }
    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
