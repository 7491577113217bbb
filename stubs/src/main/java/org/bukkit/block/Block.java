/* Stand-in for the Paper API Block (not the real one): the stand-in worlds are solid stone below y 64 and air above. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world; private final int x, y, z;
    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }
    public Material getType() { return y < 64 ? Material.STONE : Material.AIR; }
    public boolean isPassable() { return !getType().isSolid(); }
    public Location getLocation() { return new Location(world, x, y, z); }
}
