/* Stand-in for the Paper API Scoreboard (not the real one): teams and objectives with their scores. */
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;

public class Scoreboard {
    final Map<String, Team> teams = new LinkedHashMap<>(); final Map<String, Objective> objectives = new LinkedHashMap<>();
    Scoreboard() {}
    public synchronized Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Team t = new Team(this, name); teams.put(name, t); return t;
    }
    public synchronized Team getTeam(String name) { return teams.get(name); }
    public synchronized Set<Team> getTeams() { return new LinkedHashSet<>(teams.values()); }
    public synchronized Team getEntryTeam(String entry) { for (Team t : teams.values()) if (t.hasEntry(entry)) return t; return null; }
    /**
     * The criteria argument is ignored in this stub. A real objective keeps it and gives it back
     * through getTrackedCriteria.
     */
    public synchronized Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Objective o = new Objective(this, name, displayName); objectives.put(name, o); return o;
    }
    public synchronized Objective getObjective(String name) { return objectives.get(name); }
    public synchronized Objective getObjective(DisplaySlot slot) { for (Objective o : objectives.values()) if (o.getDisplaySlot() == slot) return o; return null; }
    /** Removes the entry's score from every objective. */
    public synchronized void resetScores(String entry) { for (Objective o : objectives.values()) o.scores.remove(entry); }
}
