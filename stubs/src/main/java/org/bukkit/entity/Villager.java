/* Stand-in for the Paper API Villager (not the real one): a mob with a profession. */
package org.bukkit.entity;

public class Villager extends Mob {
    public enum Profession { NONE, ARMORER, LIBRARIAN }
    private Profession profession = Profession.NONE;
    public void setProfession(Profession value) { profession = value; }
    @Override public double getHeight() { return 1.95; }
}
