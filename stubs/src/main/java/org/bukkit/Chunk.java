/* Stand-in for the Paper API Chunk (not the real one): a column of a stand-in world, all of which is generated at start. */
package org.bukkit;

import org.bukkit.entity.Entity;

public class Chunk {
    private final World world; private final int x, z;
    public Chunk(World world, int x, int z) { this.world = world; this.x = x; this.z = z; }
    /** Every chunk and entity of a stand-in world is there from the start, so this only picks the entities standing in the chunk. */
    public Entity[] getEntities() { return world.getEntities().stream().filter(e -> e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z).toArray(Entity[]::new); }
}
