/*
 * Shows each player a private sidebar built from a JSON briefing, unless the player has opted out
 * through a flag in their persistent data. The first update moves the player onto a new scoreboard
 * that copies the teams of their current one, and records the previous board in views. Later
 * updates rewrite the sixteen sidebar lines in place. hide restores the recorded board and forgets
 * the view, and update gives up on a player whose board was replaced by other code. The static
 * helpers turn missing or null JSON fields into "—".
 */
package com.welvelio.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

final class PersonalSidebar {
    /**
     * before is the board to restore, board is the private one, and lines holds the exact score
     * entries written last time so they can be reset.
     */
    private record View(Scoreboard before, Scoreboard board, Set<String> lines) {}

    private final Map<UUID, View> views = new HashMap<>();
    private final NamespacedKey hidden;

    PersonalSidebar(JavaPlugin plugin) {
        this.hidden = new NamespacedKey(plugin, "scoreboard_hidden");
    }

    /**
     * Only the key's presence matters; the stored byte is never read.
     */
    boolean enabled(Player p) { return !p.getPersistentDataContainer().has(hidden, PersistentDataType.BYTE); }

    /**
     * Turning the sidebar back on only clears the flag, so nothing appears until the next update
     * call.
     */
    void toggle(Player p) {
        if (enabled(p)) {
            p.getPersistentDataContainer().set(hidden, PersistentDataType.BYTE, (byte) 1);
            hide(p);
        } else p.getPersistentDataContainer().remove(hidden);
    }

    void hide(Player p) {
        View view = views.remove(p.getUniqueId());
        // The old board is restored only if the player still shows ours, so a board set since by
        // other code is left alone.
        if (view != null && p.getScoreboard() == view.board()) p.setScoreboard(view.before());
    }

    void clear() { for (Player p : Bukkit.getOnlinePlayers()) hide(p); }

    void update(Player p, JsonObject data, String house) {
        if (!enabled(p)) { hide(p); return; }
        View view = views.get(p.getUniqueId());
        // Another board replaced ours since the last update, so the view is dropped and nothing is
        // drawn; the next call starts over from that board.
        if (view != null && p.getScoreboard() != view.board()) { views.remove(p.getUniqueId()); return; }
        if (view == null) {
            Scoreboard old = p.getScoreboard();
            // Another plugin already owns the sidebar
            if (old.getObjective(DisplaySlot.SIDEBAR) != null) return;
            Scoreboard board = Objects.requireNonNull(Bukkit.getScoreboardManager()).getNewScoreboard();
            // Teams are copied so name-tag prefixes, suffixes, colours and options keep working
            // while the player looks at the new board.
            for (Team original : old.getTeams()) {
                Team copy = board.registerNewTeam(original.getName());
                copy.prefix(original.prefix()); copy.suffix(original.suffix()); copy.setColor(original.getColor());
                copy.setAllowFriendlyFire(original.allowFriendlyFire());
                copy.setCanSeeFriendlyInvisibles(original.canSeeFriendlyInvisibles());
                for (Team.Option option : Team.Option.values()) copy.setOption(option, original.getOption(option));
                for (String entry : original.getEntries()) copy.addEntry(entry);
            }
            Objective objective = board.registerNewObjective("dr_personal", Criteria.DUMMY, Component.text("Mirage", NamedTextColor.GOLD));
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
            objective.numberFormat(NumberFormat.blank());
            view = new View(old, board, new HashSet<>());
            views.put(p.getUniqueId(), view);
            p.setScoreboard(board);
        }
        JsonObject briefing = object(data, "briefing");
        JsonObject personal = object(briefing, "personal");
        JsonObject reputation = object(briefing, "reputation");
        JsonObject bank = object(briefing, "bank");
        JsonObject wars = briefing != null && briefing.has("wars") && briefing.get("wars").isJsonObject() ? briefing.getAsJsonObject("wars") : null;
        List<String> lines = List.of(
            "§6Personal level: §f" + value(personal, "level"),
            "§7XP: §f" + xp(personal),
            "§6Reputation level: §f" + value(reputation, "level"),
            "§7Rep XP: §f" + xp(reputation),
            " ",
            "§6Bank: §f" + amount(bank),
            "§6House: §f" + clean(house),
            "§6Clan: §f" + organisation(briefing, "clans"),
            "§6Company: §f" + organisation(briefing, "companies"),
            "  ",
            "§7Quest: §f" + clean(string(personal, "quest")),
            "§7Progress: §f" + progress(personal),
                "§7POL: §f" + clean(string(reputation, "quest")),
                "§7Progress: §f" + progress(reputation),
                "§6Wars Won: §f" + value(wars, "won"),
                "§6Wars Lost: §f" + value(wars, "lost")
        );
        // Every line text is its own score entry, so old entries must be reset or a changed value
        // would leave its stale line on the sidebar.
        for (String old : view.lines()) view.board().resetScores(old);
        view.lines().clear();
        Objective objective = view.board().getObjective("dr_personal");
        for (int i = 0; i < lines.size(); i++) {
            // A hidden colour-code suffix keeps identical line texts as distinct score entries
            String line = lines.get(i) + "§" + Integer.toHexString(i);
            // Scores run from 16 for the first line down to 1, and the sidebar sorts high to low,
            // so lines appear in list order; with 16 lines the suffix stays a single hex digit, 0
            // to f.
            objective.getScore(line).setScore(lines.size() - i);
            view.lines().add(line);
        }
    }

    private static JsonObject object(JsonObject object, String name) {
        return object != null && object.has(name) && object.get(name).isJsonObject() ? object.getAsJsonObject(name) : null;
    }

    private static String string(JsonObject data, String key) {
        return data != null && data.has(key) && !data.get(key).isJsonNull() ? data.get(key).getAsString() : null;
    }

    private static String value(JsonObject data, String key) { String value = string(data, key); return value == null ? "—" : value; }

    private static String xp(JsonObject data) {
        String xp = string(data, "xp");
        if (xp == null) return "—";
        String next = string(data, "nextXP");
        return xp + (next == null ? "" : " / " + next);
    }

    private static String progress(JsonObject data) {
        if (data == null || string(data, "quest") == null) return "—";
        // A ready quest shows "Ready to claim" in place of its progress numbers.
        if (data.has("questReady") && data.get("questReady").getAsBoolean()) return "Ready to claim";
        String progress = string(data, "questProgress"), target = string(data, "questTarget");
        return progress == null || target == null ? "—" : progress + " / " + target;
    }

    private static String amount(JsonObject bank) {
        String balance = string(bank, "balance");
        if (balance == null) return "—";
        // The balance is padded or cut to two decimals, so "1234.5" becomes "1234.50 DM" and
        // "1234.567" "1234.56 DM". toPlainString avoids exponent form: "1E+3" shows as "1000.00 DM".
        try { return new BigDecimal(balance).setScale(2, RoundingMode.DOWN).toPlainString() + " DM"; } catch (NumberFormatException invalid) { return "—"; }
    }

    private static String organisation(JsonObject data, String key) {
        if (data == null || !data.has(key) || !data.get(key).isJsonArray()) return "—";
        JsonArray names = data.getAsJsonArray(key);
        if (names.isEmpty()) return "—";
        // Only the first name is shown, with a count of the rest: ["A","B","C"] gives "A (+2)".
        return clean(names.get(0).getAsString()) + (names.size() > 1 ? " (+" + (names.size() - 1) + ")" : "");
    }

    private static String clean(String value) {
        if (value == null || value.isBlank()) return "—";
        String safe = ChatColor.stripColor(value).replaceAll("[\\p{Cntrl}]", "");
        // Colour codes and control characters are removed first, and the result is at most 28
        // characters: a 30-character name becomes its first 27 characters plus "…".
        return safe.length() > 28 ? safe.substring(0, 27) + "…" : safe;
    }
}
