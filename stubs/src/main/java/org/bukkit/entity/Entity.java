/* Stand-in for the Paper API Entity (not the real one): an entity of the stand-in server with a place, a name and data. */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import standin.StandInServer;

public class Entity {
    private final UUID uuid; private final PersistentDataContainer data = new PersistentDataContainer();
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    private volatile Location location; private volatile boolean removed;
    private Component customName; private boolean customNameVisible, invulnerable, persistent, silent;

    public Entity() { this(UUID.randomUUID()); }
    protected Entity(UUID uuid) { this.uuid = uuid; }

    public UUID getUniqueId() { return uuid; }
    public World getWorld() { return location == null ? null : location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public boolean teleport(Location to) { location = to.clone(); return true; }
    /**
     * Every entity reports a fixed 1.8 here, whereas a real entity's height depends on its type
     * and pose.
     */
    public double getHeight() { return 1.8; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    /** The custom name's plain text, else the kind of entity. */
    public String getName() { return customName == null ? getClass().getSimpleName() : PlainTextComponentSerializer.plainText().serialize(customName); }
    public Component customName() { return customName; }
    public void customName(Component name) { customName = name; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean value) { invulnerable = value; }
    public void setPersistent(boolean value) { persistent = value; }
    public void setSilent(boolean value) { silent = value; }
    public boolean isValid() { return !removed && !isDead(); }
    public boolean isDead() { return removed; }
    public void remove() { removed = true; StandInServer.current().entities().remove(this); }
    /** Other entities of this world within the box around this one. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> near = new ArrayList<>(getWorld().getNearbyEntities(location, x, y, z)); near.remove(this); return near;
    }
    public List<MetadataValue> getMetadata(String key) { return List.copyOf(metadata.getOrDefault(key, List.of())); }
    /**
     * Values are appended, so repeated calls pile up, while Bukkit keeps one value for each owning
     * plugin and replaces it.
     */
    public void setMetadata(String key, MetadataValue value) { metadata.computeIfAbsent(key, k -> new ArrayList<>()).add(value); }
    @Override public String toString() { return getName(); }
}
