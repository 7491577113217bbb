/*
 * Stand-in for the Paper API PluginManager (not the real one): the plugins by name and the
 * listeners. A listener's @EventHandler methods get every event of their parameter's type, in
 * priority order LOWEST to MONITOR; ignoreCancelled skips cancelled events. A handler that throws
 * is reported and the others still run.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {}
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Consumer<String> out;

    /** out receives the reports of failing handlers and plugins. */
    public PluginManager(Consumer<String> out) { this.out = out; }
    public synchronized void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }
    public synchronized Plugin getPlugin(String name) { return plugins.get(name); }
    public boolean isPluginEnabled(String name) { Plugin p = getPlugin(name); return p != null && p.isEnabled(); }

    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        for (Class<?> at = listener.getClass(); at != null; at = at.getSuperclass()) for (Method m : at.getDeclaredMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true); handlers.add(new Handler(plugin, listener, m, h.priority(), h.ignoreCancelled()));
        }
    }

    public void callEvent(Event event) {
        List<Handler> due = new ArrayList<>();
        for (Handler h : handlers) if (h.method.getParameterTypes()[0].isInstance(event)) due.add(h);
        due.sort(Comparator.comparing(Handler::priority));
        for (Handler h : due) {
            if (!h.plugin.isEnabled() || h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try { h.method.invoke(h.listener, event); }
            catch (InvocationTargetException e) { out.accept("[Server] Could not pass " + event.getEventName() + " to " + h.plugin.getName() + ": " + trace(e.getCause())); }
            catch (IllegalAccessException e) { out.accept("[Server] Could not pass " + event.getEventName() + " to " + h.plugin.getName() + ": " + e); }
        }
    }

    /** Enables the plugin; one whose onEnable throws is reported and disabled again. */
    public void enablePlugin(Plugin plugin) {
        try { ((JavaPlugin) plugin).setEnabled(true); }
        catch (RuntimeException | LinkageError e) { out.accept("[Server] Error occurred while enabling " + plugin.getName() + ": " + trace(e)); disablePlugin(plugin); }
    }
    /** Runs onDisable and forgets the plugin's listeners; the server drops its tasks. */
    public void disablePlugin(Plugin plugin) {
        try { ((JavaPlugin) plugin).setEnabled(false); }
        catch (RuntimeException | LinkageError e) { out.accept("[Server] Error occurred while disabling " + plugin.getName() + ": " + trace(e)); }
        handlers.removeIf(h -> h.plugin == plugin);
    }

    /** The exception and where it was thrown from. */
    public static String trace(Throwable e) {
        StackTraceElement[] at = e.getStackTrace();
        return e + (at.length == 0 ? "" : " at " + at[0]) + (e.getCause() != null && e.getCause() != e ? " caused by " + trace(e.getCause()) : "");
    }
}
