/* Stand-in for the Paper API Chunk (not the real one): a 16 by 16 column that its world remembers as loaded. */
package org.bukkit;

public class Chunk {
    private final World world; private final int x, z;
    public Chunk(World world, int x, int z) { this.world = world; this.x = x; this.z = z; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public World getWorld() { return world; }
    public boolean load() { world.loaded(x, z, true); return true; }
    public boolean isLoaded() { return world.loaded(x, z, false); }
}
