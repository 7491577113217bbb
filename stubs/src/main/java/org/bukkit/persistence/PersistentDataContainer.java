/* Stand-in for the Paper API PersistentDataContainer (not the real one): values kept under namespaced keys. */
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();
    /**
     * The value object itself is stored, checked only against the type's complex class; Paper
     * instead turns it into its primitive form with the type's toPrimitive and rebuilds it with
     * fromPrimitive on get.
     */
    public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, type.getComplexType().cast(java.util.Objects.requireNonNull(value))); }
    public synchronized <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return type.getComplexType().isInstance(values.get(key)); }
    public synchronized boolean has(NamespacedKey key) { return values.containsKey(key); }
    /** Null when absent; a value of another type is refused. */
    public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key); if (value == null) return null;
        if (!type.getComplexType().isInstance(value)) throw new IllegalArgumentException("The value under " + key + " is not a " + type.getComplexType().getSimpleName());
        return type.getComplexType().cast(value);
    }
    public synchronized void remove(NamespacedKey key) { values.remove(key); }
    public synchronized Set<NamespacedKey> getKeys() { return Set.copyOf(values.keySet()); }
    public synchronized boolean isEmpty() { return values.isEmpty(); }
    public synchronized void copyTo(PersistentDataContainer other, boolean replace) { values.forEach((k, v) -> { synchronized (other) { if (replace || !other.values.containsKey(k)) other.values.put(k, v); } }); }
    @Override public synchronized boolean equals(Object o) { return o instanceof PersistentDataContainer c && c.snapshot().equals(values); }
    private synchronized Map<NamespacedKey, Object> snapshot() { return Map.copyOf(values); }
    @Override public synchronized int hashCode() { return values.hashCode(); }
}
