/*
 * Covers the mission journal, quest NPC contacts and the Quartermaster, together with the refusals
 * and NPC roles these rest on. Tests click through the menus, then compare what was printed with
 * the quest, bank and XP data read back from the translator plugin. quest() reads one kind of
 * quest and picks the entry by id, failing the test if it is absent. polQuestNpcRoles calls
 * DuneGUI's contact and NPC methods directly and settles the server before checking the screen
 * each time.
 */
package com.welvelio.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Jobs 9 to 11 (mission journal, quest NPC contacts, Quartermaster) and the quest rules they rest on. */
class QuestJobsTest extends ServerTest {

    /** The player's quest of that id as the JarvisTranslator stand-in holds it. */
    JsonObject quest(String player, String kind, String id) throws Exception {
        // The JSON is built by concatenation, so kind must not contain a quote.
        JsonObject read = JsonParser.parseString("{\"action\":\"read\",\"kind\":\"" + kind + "\"}").getAsJsonObject();
        for (JsonElement q : jarvis().requestQuests(StandInServer.uuid(player), read).getAsJsonArray("quests"))
            if (q.getAsJsonObject().get("id").getAsString().equals(id)) return q.getAsJsonObject();
        // A quest missing from the list fails the test instead of returning null.
        throw new AssertionError("No quest " + id);
    }

    @Test void missionJournal() throws Exception {
        play("join Alice", "tick 80", "Alice /drgui quests");
        line(play("click Alice 20"), "screen: Personal mission branches");
        line(play("click Alice 1"), "0: Imperial Citizen briefing | available");
        line(play("click Alice 0"), "31: Start mission");
        List<String> started = play("click Alice 31");
        line(started, "Mission accepted.");
        line(started, "31: Read citizen briefing");
        line(play("click Alice 31"), "screen: Imperial Citizen briefing");
        // Submitting the briefing makes the reward claimable when the mission is reopened.
        line(play("click Alice 30"), "Citizen briefing submitted.");
        play("Alice /drgui quests", "click Alice 20", "click Alice 1");
        line(play("click Alice 0"), "31: Claim verified reward");
        List<String> claimed = play("click Alice 31");
        line(claimed, "Verified quest reward recorded.");
        line(claimed, "State: claimed");
        assertEquals("claimed", quest("Alice", "personal", "S1-E-01").get("state").getAsString());
        // The claim adds 5 to the 2500.00 balance seen elsewhere, giving 2505.00.
        assertEquals("2505.00", jarvis().requestHouse(StandInServer.uuid("Alice"), null, 0, null)
                .getAsJsonObject("briefing").getAsJsonObject("bank").get("balance").getAsString());
        line(play("Alice /start"), "screen: Missions · h");
        play("click Alice 0");
        line(play("click Alice 33"), "State: completed");
        // The reward item, a LEATHER_HELMET named Stillsuit hood, lands in inventory slot 1.
        line(play("show Alice"), "inventory 1: Stillsuit hood", "LEATHER_HELMET");
    }

    @Test void questNpcContacts() {
        // A House is chosen and confirmed first, so the Thufir contact opens the prologue turn-in.
        play("join Alice", "tick 80", "Alice /house", "click Alice 10", "click Alice 53");
        List<String> prologue = play("npc Alice Thufir");
        line(prologue, "screen: NPC turn-in · Thufir Hawat");
        line(prologue, "Mentat introduction: Pending");
        line(play("click Alice 31"), "Introduction recorded.");
        line(play("npc Alice Thufir"), "31: Your starter equipment");
        line(play("npc Alice War Marshal"), "screen: War Muster Room");
        play("world Alice caladan");
        // Outside the lobby, the same contact opens a dashboard instead of the prologue.
        List<String> dashboard = play("npc Alice Thufir");
        line(dashboard, "screen: NPC dashboard · Thufir Hawat");
        line(dashboard, "48: POL decisions");
        line(play("click Alice 9"), "screen: NPC next quest · Thufir Hawat");
        line(play("click Alice 30"), "33: Record briefing");
        line(play("click Alice 33"), "Next contact: duncan idaho");
    }

    @Test void quartermaster() throws Exception {
        // Four iron ingots meet the Stillsuit research turn-in; they are gone after completion.
        play("join Alice", "tick 80", "give Alice iron_ingot 4", "give Alice amethyst_shard 1");
        List<String> menu = play("npc Alice Gurney");
        line(menu, "screen: Gurney · Quartermaster");
        line(menu, "20: Exchange");
        line(play("click Alice 34"), "12: Stillsuit research");
        play("click Alice 12", "click Alice 30");
        line(play("click Alice 33"), "State: completed");
        none(play("show Alice"), "IRON_INGOT");
        assertEquals("completed", quest("Alice", "pol", "POL-RD-01").get("state").getAsString());
        // The tags mark the chestplate as an original stillsuit body and the template as the
        // upgrade item; slot 1 is held for the upgrade.
        play("give Alice leather_chestplate 1 jarvis:original=stillsuit-body",
                "give Alice netherite_upgrade_smithing_template 1 jarvis:item=dr_mk_plate", "hold Alice 1", "npc Alice Gurney");
        line(play("click Alice 31"), "1: Arrakis Spice Commission");
        line(play("click Alice 1"), "13: MK I · common");
        line(play("click Alice 30"), "Original equipment upgraded.");
        List<String> shown = play("show Alice");
        line(shown, "inventory 1: leather chestplate MK I | Arrakis Spice Commission · common");
        // The upgrade consumes the smithing template and renames the chestplate MK I.
        none(shown, "NETHERITE_UPGRADE_SMITHING_TEMPLATE");
    }

    /** A right or shift click, a claim that the service no longer allows, a turn-in without the items, one away from the contact. */
    @Test void questMenusRefuseWhatCannotApply() throws Exception {
        play("join Alice", "tick 80", "Alice /drgui quests", "click Alice 20", "click Alice 1");
        line(play("click Alice 1"), "31: Claim verified reward");
        // Right and shift-left clicks never send a claim.
        none(play("click Alice 31 RIGHT", "click Alice 31 SHIFT_LEFT"), "Jarvis executing matrix");
        JsonObject claim = JsonParser.parseString("{\"action\":\"claim\",\"kind\":\"personal\",\"definitionId\":\"S1-E-02\",\"revision\":1}").getAsJsonObject();
        // Claiming S1-E-02 directly uses up the verified objective, so the menu's claim is then
        // refused.
        jarvis().requestQuests(StandInServer.uuid("Alice"), claim);
        List<String> again = play("click Alice 31");
        line(again, "No verified objective to claim yet.");
        none(again, "Verified quest reward recorded.");
        // XP stays at 25, the amount from the direct claim only.
        assertEquals(25, jarvis().requestHouse(StandInServer.uuid("Alice"), null, 0, null)
                .getAsJsonObject("briefing").getAsJsonObject("personal").get("xp").getAsInt());

        play("npc Alice Gurney", "click Alice 34", "click Alice 12", "click Alice 30");
        List<String> empty = play("click Alice 33");
        // Turning in without the items is refused with the counts, and the quest stays active.
        line(empty, "Bring 4 × iron ingot (you carry 0).");
        assertEquals("active", quest("Alice", "pol", "POL-RD-01").get("state").getAsString());

        play("world Alice arrakis", "Alice /drgui quests", "click Alice 24");
        line(play("click Alice 8"), "screen: Missions · guild");
        line(play("click Alice 0"), "33: Surrender mission supplies");
        List<String> away = play("click Alice 33");
        // Being farther than 8 blocks from the contact is refused before any request is sent.
        line(away, "Stand within 8 blocks of Guild Navigator.");
        none(away, "Jarvis executing matrix");
    }

    /** The role of a key in the player's world, an unknown role, moving an NPC, the imperial attendant's name. */
    @Test void polQuestNpcRoles() {
        play("join Alice", "tick 80");
        DuneGUI gui = (DuneGUI) server.getPluginManager().getPlugin("WelveLio");
        // The same role key opens a different passage button depending on the player's world.
        gui.openNativeQuestContact(server.player("Alice"), "esmar_tuek"); server.settle();
        line(play("show Alice"), "47: Personal smuggler passage");
        play("world Alice arrakis");
        gui.openNativeQuestContact(server.player("Alice"), "esmar_tuek"); server.settle();
        line(play("show Alice"), "47: Smuggler return");
        play("close Alice");
        gui.openNativeQuestContact(server.player("Alice"), "nobody"); server.settle();
        // An unknown role opens no screen.
        line(play("show Alice"), "screen: none");

        // A non-op player may not move NPCs; as op, an unknown role or a world without that NPC is
        // refused.
        line(play("Alice /drgui movenpc edric"), "You may not move quest NPCs.");
        play("op Alice");
        line(play("Alice /drgui movenpc nobody"), "Unknown quest NPC role: nobody");
        line(play("Alice /drgui movenpc edric"), "No edric NPC in this world.");
        play("world Alice guild_lobby");
        line(play("Alice /drgui movenpc edric"), "Moved edric to you.");
        line(play("npc Alice"), "near: Edric (Villager) at guild_lobby 0,64,0");

        // The imperial attendant is named with the player's name and title, as seen in kaitain.
        gui.updateImperialQuestNpc(StandInServer.uuid("Bob"), "Bob", "Padishah Emperor");
        play("world Alice kaitain");
        line(play("npc Alice"), "near: Bob · Padishah Emperor (Villager)");
    }
}
