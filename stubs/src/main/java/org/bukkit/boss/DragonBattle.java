/* Stand-in for the Paper API DragonBattle (not the real one): an End world's dragon fight and its boss bar. */
package org.bukkit.boss;

public class DragonBattle {
    private final BossBar bar;
    public DragonBattle(BossBar bar) { this.bar = bar; }
    public BossBar getBossBar() { return bar; }
}
