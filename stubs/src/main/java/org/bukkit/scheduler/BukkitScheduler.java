/*
 * Stand-in for the Paper API BukkitScheduler (not the real one). Time moves only when the server
 * is told: tick() advances one tick. Sync tasks run on the server thread when due (runTask is due
 * at once, so the next settle runs it); async tasks run on their own threads, and settle() waits
 * for them before running what is due, so a caller sees their effects. A task for a plugin that is
 * not enabled is refused, and a disabled plugin's tasks are dropped.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>(); private final Consumer<String> out;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in async"); t.setDaemon(true); return t; });
    private long now; private int ids, running;

    public BukkitScheduler(Consumer<String> out) { this.out = out; }
    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, 0); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, 0); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period)); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask t = task(plugin, task, 0, 0);
        synchronized (this) { running++; }
        pool.execute(() -> {
            try { if (!t.isCancelled()) task.run(); } catch (RuntimeException | Error e) { out.accept("[Server] Async task of " + plugin.getName() + " failed: " + PluginManager.trace(e)); }
            finally { synchronized (this) { running--; notifyAll(); } }
        });
        return t;
    }
    private synchronized BukkitTask task(Plugin plugin, Runnable body, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled: " + plugin.getName());
        return new BukkitTask(++ids, plugin, body, now + Math.max(0, delay), period);
    }
    private synchronized BukkitTask add(Plugin plugin, Runnable body, long delay, long period) { BukkitTask t = task(plugin, body, delay, period); tasks.add(t); return t; }

    /** The current tick. */
    public synchronized long now() { return now; }
    /** Advances one tick and runs what becomes due. */
    public void tick() { settle(); synchronized (this) { now++; } settle(); }
    /** Waits for async work and runs the due tasks, and what they make due, until nothing is left. */
    public void settle() {
        for (int round = 0; round < 10_000; round++) {
            List<BukkitTask> due = new ArrayList<>();
            synchronized (this) {
                long deadline = System.currentTimeMillis() + 30_000;
                while (running > 0 && System.currentTimeMillis() < deadline) try { wait(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
                tasks.removeIf(t -> t.isCancelled() || !t.getOwner().isEnabled());
                for (BukkitTask t : tasks) if (t.due <= now) due.add(t);
                if (due.isEmpty()) return;
                due.sort(Comparator.comparingLong((BukkitTask t) -> t.due).thenComparingInt(BukkitTask::getTaskId));
                for (BukkitTask t : due) if (t.period > 0) t.due = now + t.period; else tasks.remove(t);
            }
            for (BukkitTask t : due) if (!t.isCancelled() && t.getOwner().isEnabled()) {
                try { t.body.run(); } catch (RuntimeException | Error e) { out.accept("[Server] Task of " + t.getOwner().getName() + " failed: " + PluginManager.trace(e)); }
            }
        }
        out.accept("[Server] settle stopped after 10000 rounds of tasks");
    }
    /** Waits for the async work still running, then stops the threads. */
    public void shutdown() { settle(); pool.shutdown(); }
}
