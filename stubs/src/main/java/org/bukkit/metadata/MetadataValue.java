/* Stand-in for the Paper API MetadataValue (not the real one): a value another plugin attached to an entity. */
package org.bukkit.metadata;

public interface MetadataValue {
    Object value();
    default boolean asBoolean() { return value() instanceof Boolean b ? b : value() != null && Boolean.parseBoolean(value().toString()); }
}
