/* Stand-in for the Paper API Objective (not the real one): named scores shown in a display slot. */
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import net.kyori.adventure.text.Component;

public class Objective {
    private final Scoreboard board; private final String name; private Component displayName; private DisplaySlot slot; private NumberFormat format;
    final Map<String, Integer> scores = new LinkedHashMap<>();
    Objective(Scoreboard board, String name, Component displayName) { this.board = board; this.name = name; this.displayName = displayName; }
    public String getName() { return name; }
    public Component displayName() { return displayName; }
    public void displayName(Component value) { displayName = value; }
    public DisplaySlot getDisplaySlot() { return slot; }
    /** A slot shows one objective: another one there leaves it. */
    public void setDisplaySlot(DisplaySlot value) { synchronized (board) { for (Objective o : board.objectives.values()) if (o.slot == value && value != null) o.slot = null; slot = value; } }
    public NumberFormat numberFormat() { return format; }
    public void numberFormat(NumberFormat value) { format = value; }
    public Score getScore(String entry) { return new Score(this, entry); }
    /** Entries and scores, highest first, for printing. */
    public Map<String, Integer> scores() { synchronized (board) { Map<String, Integer> out = new LinkedHashMap<>(); scores.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).forEach(e -> out.put(e.getKey(), e.getValue())); return out; } }
    Object lock() { return board; }
}
