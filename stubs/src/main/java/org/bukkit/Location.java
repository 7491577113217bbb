/* Stand-in for the Paper API Location (not the real one): a world and a position. */
package org.bukkit;

import org.bukkit.block.Block;

public class Location implements Cloneable {
    /**
     * No yaw or pitch, unlike Bukkit's Location; clone copies world and position only.
     */
    private final World world; private double x, y, z;
    public Location(World world, double x, double y, double z) { this.world = world; this.x = x; this.y = y; this.z = z; }
    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    /** Moves this location and answers it. */
    public Location add(double dx, double dy, double dz) { x += dx; y += dy; z += dz; return this; }
    public Block getBlock() { return new Block(world, getBlockX(), getBlockY(), getBlockZ()); }
    public Chunk getChunk() { return new Chunk(world, getBlockX() >> 4, getBlockZ() >> 4); }
    public double distanceSquared(Location o) {
        if (o.world != world) throw new IllegalArgumentException("Cannot measure distance between " + world.getName() + " and " + o.world.getName());
        return (x - o.x) * (x - o.x) + (y - o.y) * (y - o.y) + (z - o.z) * (z - o.z);
    }
    @Override public Location clone() { return new Location(world, x, y, z); }
    /**
     * Block coordinates only, unlike Bukkit's Location{world=...} text of exact doubles.
     */
    @Override public String toString() { return world.getName() + " " + getBlockX() + "," + getBlockY() + "," + getBlockZ(); }
}
