/* Stand-in for the Paper API Mob (not the real one): a living entity the server moves itself. */
package org.bukkit.entity;

public class Mob extends LivingEntity {
}
