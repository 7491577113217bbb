/* Stand-in for the Paper API FixedMetadataValue (not the real one): a fixed value set by a plugin. */
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Object value;
    public FixedMetadataValue(Plugin owner, Object value) { this.value = value; }
    @Override public Object value() { return value; }
}
