/* Stand-in for the Paper API Score (not the real one): one entry's score in an objective. */
package org.bukkit.scoreboard;

public class Score {
    private final Objective objective; private final String entry;
    Score(Objective objective, String entry) { this.objective = objective; this.entry = entry; }
    public int getScore() { synchronized (objective.lock()) { return objective.scores.getOrDefault(entry, 0); } }
    public void setScore(int value) { synchronized (objective.lock()) { objective.scores.put(entry, value); } }
}
