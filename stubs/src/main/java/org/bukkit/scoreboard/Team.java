/* Stand-in for the Paper API Team (not the real one): entries with a prefix, suffix, colour and options. */
package org.bukkit.scoreboard;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.ChatColor;

public class Team {
    public enum Option { NAME_TAG_VISIBILITY, DEATH_MESSAGE_VISIBILITY, COLLISION_RULE }
    public enum OptionStatus { ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM }
    private final Scoreboard board; private final String name; private final Set<String> entries = new LinkedHashSet<>();
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
    /**
     * Prefix, suffix, colour and the options are only stored in this stub. On a real server they
     * change how the team's entries show and behave.
     */
    private Component prefix = Component.empty(), suffix = Component.empty(); private ChatColor color = ChatColor.RESET;
    private boolean friendlyFire = true, seeInvisibles = true, registered = true;

    Team(Scoreboard board, String name) { this.board = board; this.name = name; }
    private void check() { if (!registered) throw new IllegalStateException("Unregistered scoreboard component"); }
    public String getName() { check(); return name; }
    public Component prefix() { check(); return prefix; }
    public void prefix(Component value) { check(); prefix = value; }
    public Component suffix() { check(); return suffix; }
    public void suffix(Component value) { check(); suffix = value; }
    public ChatColor getColor() { check(); return color; }
    public void setColor(ChatColor value) { check(); color = value; }
    public boolean allowFriendlyFire() { check(); return friendlyFire; }
    public void setAllowFriendlyFire(boolean value) { check(); friendlyFire = value; }
    public boolean canSeeFriendlyInvisibles() { check(); return seeInvisibles; }
    public void setCanSeeFriendlyInvisibles(boolean value) { check(); seeInvisibles = value; }
    public OptionStatus getOption(Option option) { check(); return options.getOrDefault(option, OptionStatus.ALWAYS); }
    public void setOption(Option option, OptionStatus status) { check(); options.put(option, status); }
    /** An entry is in one team of a board: adding moves it here. */
    public void addEntry(String entry) { check(); synchronized (board) { for (Team t : board.teams.values()) t.entries.remove(entry); entries.add(entry); } }
    public boolean removeEntry(String entry) { check(); synchronized (board) { return entries.remove(entry); } }
    public boolean hasEntry(String entry) { check(); synchronized (board) { return entries.contains(entry); } }
    public Set<String> getEntries() { check(); synchronized (board) { return Set.copyOf(entries); } }
    public void unregister() { check(); synchronized (board) { board.teams.remove(name); registered = false; } }
}
