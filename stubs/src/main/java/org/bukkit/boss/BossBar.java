/* Stand-in for the Paper API BossBar (not the real one): a bar with a title, colour, progress and the players who see it (one style here). */
package org.bukkit.boss;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import org.bukkit.entity.Player;

public class BossBar {
    private final Set<Player> players = new CopyOnWriteArraySet<>();
    private volatile String title; private volatile BarColor color; private volatile double progress = 1; private volatile boolean visible = true;
    /**
     * The style argument is ignored and the bar has no getStyle, while a Paper bar keeps its style
     * and reports it.
     */
    public BossBar(String title, BarColor color, BarStyle style) { this.title = title; this.color = color; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public BarColor getColor() { return color; }
    public void setColor(BarColor color) { this.color = color; }
    public double getProgress() { return progress; }
    public void setProgress(double value) { if (value < 0 || value > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + value + ")"); progress = value; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean value) { visible = value; }
    public void addPlayer(Player p) { players.add(p); }
    public void removePlayer(Player p) { players.remove(p); }
    public void removeAll() { players.clear(); }
    public List<Player> getPlayers() { return List.copyOf(players); }
}
