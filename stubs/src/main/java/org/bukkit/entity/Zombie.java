/* Stand-in for the Paper API Zombie (not the real one): the hostile mob the console's "mob" line spawns. */
package org.bukkit.entity;

public class Zombie extends Mob {
    @Override public double getHeight() { return 1.95; }
}
