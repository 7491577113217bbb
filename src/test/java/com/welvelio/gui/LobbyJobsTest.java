/*
 * Runs scripted sessions through play() and checks the printed lines with line() and none().
 * register() calls requestHouse with null and zero arguments, and the tests read the stored
 * selection and version from its reply.
 */
package com.welvelio.gui;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Jobs 1 to 5: start and stop, House selection, Mentat, the Imperial Codex console and its item. */
class LobbyJobsTest extends ServerTest {

    JsonObject register(String player) throws Exception { return jarvis().requestHouse(StandInServer.uuid(player), null, 0, null); }

    @Test void pluginStartAndStop() {
        line(out, "[WelveLio] House selector and Mentat screens enabled");
        // "tick 80" lets the plug-in's delayed startup run before the NPCs near the player are
        // listed.
        List<String> started = play("join Alice", "tick 80", "npc Alice", "show Alice", "Alice /house");
        line(started, "near: House Registrar · Choose your House");
        line(started, "near: Gurney Halleck · Quartermaster");
        line(started, "near: Thufir Hawat");
        line(started, "boss bar: Spacing Guild ·");
        line(started, "[Alice] screen: Choose your House");
        // After disabling, the open screen closes, the boss bar disappears and the command reports
        // that the plug-in is disabled.
        server.getPluginManager().disablePlugin(server.getPluginManager().getPlugin("WelveLio"));
        List<String> stopped = play("show Alice", "tick 20", "show Alice", "Alice /drgui");
        line(stopped, "screen: none");
        none(stopped, "boss bar: Spacing Guild");
        line(stopped, "plugin is disabled");
    }

    @Test void houseSelection() throws Exception {
        play("join Alice", "tick 40");
        line(play("npc Alice Registrar"), "[Alice] screen: Choose your House");
        // Slot 10 only selects Atreides; the House is written when slot 53 confirms.
        line(play("click Alice 10"), "House Atreides | Selected · confirm below");
        List<String> confirmed = play("click Alice 53");
        line(confirmed, "House allegiance confirmed in J.A.R.V.I.S.");
        line(confirmed, "screen: Your Mentat · Thufir Hawat");
        assertEquals("atreides", register("Alice").get("selection").getAsString());
        assertEquals(1, register("Alice").get("version").getAsInt());
        // Confirming the House already held opens the Mentat without a second write.
        List<String> again = play("Alice /house", "click Alice 53");
        line(again, "screen: Your Mentat · Thufir Hawat");
        none(again, "House allegiance confirmed");
        assertEquals(1, register("Alice").get("version").getAsInt());
        // Once a House is held, the Registrar NPC opens the Mentat instead of the selector.
        line(play("npc Alice Registrar"), "screen: Your Mentat · Thufir Hawat");
    }

    @Test void mentat() throws Exception {
        play("join Alice");
        // Without a House, /mentat falls back to the House selector.
        line(play("Alice /mentat"), "screen: Choose your House");
        jarvis().requestHouse(StandInServer.uuid("Alice"), "fremen", 0, UUID.randomUUID());
        List<String> shown = play("Alice /mentat");
        line(shown, "screen: Your Mentat · Stilgar");
        line(shown, "13: Stilgar | Fremen");
        List<String> travel = play("click Alice 42");
        // Travel from slot 42 is refused before the House Prologue, and the Mentat screen stays
        // open.
        line(travel, "Complete the House Prologue first");
        line(travel, "screen: Your Mentat · Stilgar");
        line(play("click Alice 49"), "Personal scoreboard hidden.");
        none(play("show Alice"), "sidebar:");
        line(play("click Alice 38"), "screen: Mission journal");
    }

    @Test void imperialCodexConsole() {
        play("join Alice");
        // Each pair is a button slot and the line it must produce; slot 53 closes the screen, and
        // slot 40 is refused because no House is confirmed.
        String[][] buttons = {{"4", "screen: Item lore archive"}, {"19", "screen: Sietch Tabr Fedaykin"}, {"22", "screen: Ordos Trade Combine"},
                {"25", "screen: Arrakis Spice Commission"}, {"31", "screen: Mission journal"}, {"34", "screen: Exchange · Buy"}, {"37", "screen: Choose your House"},
                {"40", "Choose and confirm your House before Guild passage."}, {"43", "screen: Choose your House"}, {"53", "screen: none"}};
        for (String[] button : buttons) {
            // The console is reopened for every button because each click replaces or closes the
            // screen.
            List<String> console = play("Alice /drgui");
            line(console, "screen: Imperial Codex");
            none(console, "Spice buyers");
            line(play("click Alice " + button[0], "show Alice"), button[1]);
        }
        // The spice buyers button at slot 28 appears only in arrakis, so the loop above checks
        // that it is absent elsewhere.
        line(play("world Alice arrakis", "Alice /drgui"), "28: Spice buyers");
        line(play("click Alice 28"), "screen: Arrakis · Spice buyer");
    }

    @Test void codexItem() {
        // A nether star tagged as the menu opener counts as a Codex and opens the console when
        // used.
        play("join Alice", "give Alice nether_star 1 welvelio:navigator=menu_opener");
        line(play("use Alice"), "screen: Imperial Codex");
        List<String> given = play("close Alice", "Alice /drgui item", "show Alice");
        line(given, "Imperial Codex received. Right-click to open WelveLio.");
        line(given, "inventory 0: Imperial Codex");
        none(given, "NETHER_STAR");
        // A second request is refused while a Codex is already in the inventory.
        line(play("Alice /drgui item"), "Your Imperial Codex is already in your inventory.");
        // A newly joining player receives the Codex in inventory slot 0 without asking.
        line(play("join Bob", "tick 40", "show Bob"), "[show Bob] inventory 0: Imperial Codex");
    }
}
