/*
 * Runs the organisation, war muster, item lore archive, saved item preview and personal scoreboard
 * menus from start to finish, by playing console lines and reading back the JSON the translator
 * plugin holds through jarvis(). clan() and war() read the state after a click, so tests can check
 * what was stored and not only what was printed. Each click addresses a slot on the screen opened
 * by the line before it, so the order of clicks matters. The refusal tests change shared state
 * directly, including through reflection into the translator's private state, to reach the
 * branches for a stale revision and for a missing field.
 */
package com.welvelio.gui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

import standin.StandInServer;
import standin.jarvis.JarvisTranslator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Jobs 12 to 16 (organisations, war muster, item lore archive, saved item preview, personal scoreboard) and their refusals. */
class OrganisationJobsTest extends ServerTest {
    /**
     * The saved design id used by the preview tests; its current revision is 2, as the refusal at
     * the end of savedItemPreview shows.
     */
    static final String CRYSKNIFE = "3f2b8c1e-6d4a-4b7e-9c21-5a8e0f7d6b34";


    /** The player's clan as the JarvisTranslator stand-in holds it. */
    JsonObject clan(String player) throws Exception {
        // Takes the first clan only; if the player belongs to no clan, get(0) throws.
        return jarvis().requestOrganisations(StandInServer.uuid(player)).getAsJsonArray("clans").get(0).getAsJsonObject();
    }

    /** The player's first war in the muster as the stand-in holds it. */
    JsonObject war(String player) throws Exception {
        // A "read" action leaves the muster as it is; only the first war is returned.
        return jarvis().requestWarMuster(StandInServer.uuid(player), JsonParser.parseString("{\"action\":\"read\"}").getAsJsonObject())
                .getAsJsonArray("wars").get(0).getAsJsonObject();
    }

    @Test void organisations() throws Exception {
        play("join Alice", "tick 80");
        List<String> screen = play("Alice /clan");
        line(screen, "4: Sietch Tabr Fedaykin | Role: Leader / manager / Members: 41 / Home Block: arrakis");
        line(screen, "43: War Transport | Deploy for an active war");
        line(play("click Alice 22"), "Organisation passage: arriving at the Sietch Tabr Fedaykin Home Block on arrakis.");
        play("tick 1");
        // The passage moves the player one tick after the click, which is why the world is checked
        // after "tick 1".
        assertEquals("arrakis", server.player("Alice").getWorld().getName());
        line(play("npc Alice Home Block"), "screen: Sietch Tabr Fedaykin");
        line(play("click Alice 19"), "13: Set Home Block here | arrakis · 42, 64, -24");
        line(play("click Alice 30"), "Home Block registered: arrakis · 42, 64, -24.");
        // The stored x of 42 matches the position shown on the menu button.
        assertEquals(42, clan("Alice").getAsJsonObject("homeBlock").getAsJsonObject("position").get("x").getAsInt());
        // "Expand east" adds 2 chunks, taking the estate from 4 to 6 of the 12 unlocked chunks;
        // the stored array is checked below.
        line(play("click Alice 31"), "23: Expand east | Add 2 adjacent chunks / Result: 6 / 12");
        line(play("click Alice 23"), "screen: Confirm claim expansion");
        line(play("click Alice 30"), "Estate expanded east: 6 / 12 chunks.");
        assertEquals(6, clan("Alice").getAsJsonArray("claimedChunks").size());
        play("Alice /clan", "click Alice 43");
        line(play("click Alice 9"), "War transport: arriving at the Moritani Raiders Home Block on giedi_prime.");
        play("tick 1");
        List<String> deed = play("npc Alice Home Block");
        line(deed, "screen: Home Block deed");
        line(deed, "22: Deed secured");
        // One of 2 Home Blocks held gives the 50% campaign control shown.
        line(play("click Alice 49"), "10: Red · Moritani Raiders | 1 / 2 Home Blocks / Campaign control: 50% / Roster: 8 / 8");
    }

    @Test void warMuster() throws Exception {
        play("join Alice", "tick 80");
        List<String> room = play("Alice /warmuster");
        line(room, "screen: War Muster Room");
        line(room, "34: Team roster key | Save once to obtain your team's single invite key.");
        List<String> choose = play("click Alice 19");
        line(choose, "0: Jamis Orlen");
        line(choose, "51: Next page");
        // Choosing a candidate fills slot 19 with that name before anything is saved.
        line(play("click Alice 0"), "19: Jamis Orlen | Clan or client member");
        List<String> saved = play("click Alice 49");
        line(saved, "Roster saved to the website.");
        line(saved, "2: Blue · Sietch Tabr Fedaykin | Your team / 1 / 8");
        line(saved, "34: Team roster key | FDK-");
        // The stored selection holds the chosen candidate's UUID, not the displayed name.
        assertEquals(StandInServer.uuid("Jamis Orlen").toString(), war("Alice").getAsJsonArray("selected").get(0).getAsString());
        // Joining another team by its invite key changes what /warmuster opens next.
        line(play("Alice /rosterkey ECZ-4M2P"), "War roster joined: Ecaz Sentinels · W-1042");
        List<String> wars = play("Alice /warmuster");
        line(wars, "screen: War Marshal");
        line(wars, "11: Ecaz vs Moritani · Caladan frontier");
    }

    @Test void itemLoreArchive() {
        play("join Alice", "tick 80", "Alice /drgui");
        List<String> archive = play("click Alice 4");
        line(archive, "screen: Item lore archive · Preview");
        String[] kinds = {"MENU", "EQUIPMENT", "KIT", "COMPONENT", "TICKET", "CASH", "RIHLA", "DEED", "QUEST"};
        // Slots 18 to 26 show one kind each, with the kind repeated: i = 0 expects "18: MENU |
        // MENU / Design preview."
        for (int i = 0; i < kinds.length; i++) line(archive, (18 + i) + ": " + kinds[i] + " | " + kinds[i] + " / Design preview.");
        // Every fragment must appear on the slot 19 line, including the material IRON_SWORD.
        line(archive, "19: EQUIPMENT", "Grade: From issued equipment key", "IRON_SWORD");
        line(play("click Alice 45"), "screen: Imperial Codex");
    }

    @Test void savedItemPreview() {
        play("join Alice", "tick 80");
        List<String> preview = play("Alice /drgui previewitem " + CRYSKNIFE + " 2");
        line(preview, "screen: Saved item · preview (27 slots)");
        // Revision 2 of 2 is shown as a NETHERITE_SWORD in the centre slot 13.
        line(preview, "13: Crysknife of Sietch Tabr | EQUIPMENT / Saved design · revision 2 of 2", "NETHERITE_SWORD");
        line(preview, "22: Close preview");
        List<String> shown = play("click Alice 13", "show Alice");
        line(shown, "13: Crysknife of Sietch Tabr");
        // Clicking the preview item leaves nothing on the cursor, so the preview cannot be taken.
        none(shown, "cursor:");
        line(play("click Alice 22"), "screen closed");
        // A revision that was never saved is refused, and the message names the current revision.
        line(play("Alice /drgui previewitem " + CRYSKNIFE + " 7"), "Revision 7 of this design was not saved. Its current revision is 2.");
    }

    @Test void personalScoreboard() throws Exception {
        play("join Alice", "tick 80");
        List<String> shown = play("show Alice");
        line(shown, "sidebar: Mirage");
        line(shown, "Bank: 2500.00 DM");
        line(shown, "Clan: Sietch Tabr Fedaykin");
        // A quest claimed directly through the translator gives 25 XP, which the sidebar shows
        // after its next refresh.
        JsonObject claim = JsonParser.parseString("{\"action\":\"claim\",\"kind\":\"personal\",\"definitionId\":\"S1-E-02\",\"revision\":1}").getAsJsonObject();
        jarvis().requestQuests(StandInServer.uuid("Alice"), claim);
        // 600 ticks is 30 seconds at 20 ticks per second.
        line(play("tick 600", "show Alice"), "XP: 25 / 1000");
        line(play("Alice /drscoreboard"), "Personal scoreboard hidden.");
        none(play("show Alice"), "sidebar:");
        play("Alice /balance");
        line(play("show Alice"), "Bank: 2500.00 DM");
        // /scoreboard and /drgui scoreboard switch the same setting: here the first hides the
        // sidebar and the second shows it again.
        line(play("Alice /scoreboard"), "Personal scoreboard hidden.");
        line(play("Alice /drgui scoreboard"), "Personal scoreboard enabled.");
    }

    /** An expansion past the unlocked capacity, a confirmation on a claim revision another manager changed meanwhile or on a row without one, a member without management. */
    @Test void organisationActionsRefused() throws Exception {
        play("join Alice arrakis", "join Bob arrakis", "Alice /clan");
        // "Expand all" needs 16 chunks against an unlocked limit of 12, so it is greyed out and
        // clicking it opens nothing.
        line(play("click Alice 31"), "22: Expand all | Needs 16 chunks; unlocked limit 12", "GRAY_DYE");
        none(play("click Alice 22"), "Confirm claim expansion");
        // Both managers open the Home Block confirmation. The second player confirms first and
        // changes the claim revision, so the first player's confirmation is stale.
        play("click Alice 45", "click Alice 19", "Bob /clan", "click Bob 19");
        line(play("click Bob 30"), "Home Block registered: arrakis · 0, 64, 0.");
        line(play("click Alice 30"), "The estate changed since you opened it. Reopen the menu.");
        // Only the one confirmation that went through moved the claim revision.
        assertEquals(4, clan("Alice").get("claimRevision").getAsInt());
        // A row without claimRevision: the confirmation is refused and the player can open the menus again.
        Field state = JarvisTranslator.class.getDeclaredField("state"); state.setAccessible(true);
        Method shared = state.getType().getDeclaredMethod("shared", String.class); shared.setAccessible(true);
        // The object returned is the one the translator serves, so removing the field below
        // affects the next menu request.
        JsonObject orgs = (JsonObject) shared.invoke(state.get(jarvis()), "organisations");
        orgs.getAsJsonArray("clans").get(0).getAsJsonObject().remove("claimRevision");
        play("Alice /clan", "click Alice 19");
        // A row without claimRevision is refused with a connector error.
        line(play("click Alice 30"), "The organisation connector is temporarily unavailable.");
        // The menus still open afterwards, so the failure did not leave a request pending.
        line(play("Alice /clan"), "screen: Sietch Tabr Fedaykin");
        play("Alice /company");
        List<String> member = play("click Alice 19");
        // A member without management is refused before any request is sent, so the request
        // progress line never appears.
        line(member, "Current organisation management is required.");
        none(member, "Jarvis executing matrix");
    }

    /** A save on a roster revision another leader changed meanwhile, a closed roster key, a key left out. */
    @Test void warMusterRefusals() throws Exception {
        // The first player picks a candidate, then the second opens the same muster and saves
        // first.
        play("join Alice", "join Bob", "Alice /warmuster", "click Alice 19", "click Alice 0", "Bob /warmuster");
        line(play("click Bob 49"), "Roster saved to the website.");
        List<String> stale = play("click Alice 49");
        line(stale, "The roster changed since you opened it. Refresh the muster.");
        none(stale, "Roster saved");
        // The stale save stored nothing: the selection is still empty.
        assertEquals(0, war("Alice").getAsJsonArray("selected").size());
        line(play("Alice /rosterkey MRT-7Q4K"), "This roster key is closed.");
        // A missing key prints the usage line.
        line(play("Alice /rosterkey"), "Use /rosterkey <team invite code>");
    }

    /** Candidates come 36 a page, and one placed in a slot is not offered for another. */
    @Test void musterCandidatesPagedAndPickedOnce() {
        play("join Alice", "Alice /warmuster", "click Alice 19");
        // Pages hold 36 candidates, so slot 4 on page two is the 40th candidate; this page has no
        // "Next page".
        List<String> second = play("click Alice 51");
        line(second, "4: Alice");
        line(second, "47: Previous page");
        none(second, "51: Next page");
        play("click Alice 47", "click Alice 0");
        List<String> other = play("click Alice 20");
        line(other, "0: Harah Sev");
        // The candidate already placed in slot 19 is not offered for slot 20, so another name
        // comes first.
        none(other, "Jamis Orlen");
    }

    /** The deed screen opens only on the server thread; its button captures only when the target allows it. */
    @Test void warObjectiveCapturesOnlyWhenAllowed() throws Exception {
        play("join Alice");
        // The plugin registered as "WelveLio" is a DuneGUI.
        DuneGUI gui = (DuneGUI) server.getPluginManager().getPlugin("WelveLio");
        JsonObject target = JsonParser.parseString("{\"canCapture\":true,\"name\":\"Moritani Raiders Home Block\",\"owner\":\"Moritani Raiders\"}").getAsJsonObject();
        int[] captured = {0};
        // runAsync calls warObjective from a thread other than the server thread; the
        // IllegalStateException arrives wrapped in an ExecutionException.
        ExecutionException offThread = assertThrows(ExecutionException.class,
                () -> CompletableFuture.runAsync(() -> gui.warObjective(server.player("Alice"), target, () -> captured[0]++)).get());
        assertInstanceOf(IllegalStateException.class, offThread.getCause());
        gui.warObjective(server.player("Alice"), target, () -> captured[0]++);
        line(play("show Alice"), "22: Capture deed");
        play("click Alice 22");
        // With canCapture true, one click runs the capture callback exactly once.
        assertEquals(1, captured[0]);
        target.addProperty("canCapture", false);
        gui.warObjective(server.player("Alice"), target, () -> captured[0]++);
        line(play("show Alice"), "22: Deed secured");
        line(play("click Alice 22"), "screen closed");
        // With canCapture false, the button reads "Deed secured" and a click only closes the
        // screen; the count stays at 1.
        assertEquals(1, captured[0]);
    }

    @Test void previewCommandRefusesBadInput() {
        play("join Alice");
        // A non-UUID id, revision 0, revision 1000000, a non-numeric revision and a missing
        // revision each print the usage line without sending a request.
        for (String args : new String[] {"nope 1", CRYSKNIFE + " 0", CRYSKNIFE + " 1000000", CRYSKNIFE + " two", CRYSKNIFE}) {
            List<String> printed = play("Alice /drgui previewitem " + args);
            line(printed, "Use /drgui previewitem <saved-design-id> <revision>");
            none(printed, "Jarvis executing matrix");
        }
    }

    /** Hidden stays hidden across a quit and the 30-second refreshes; the bare /scoreboard shows it again. */
    @Test void scoreboardToggleKeptInPlayerData() {
        // The hidden setting is kept across a quit and rejoin.
        play("join Alice", "tick 80", "Alice /drscoreboard", "quit Alice", "join Alice");
        // 700 ticks covers more than one 30-second refresh, and none of them brings the sidebar
        // back.
        none(play("tick 700", "show Alice"), "sidebar:");
        line(play("Alice /scoreboard"), "Personal scoreboard enabled.");
        line(play("show Alice"), "sidebar: Mirage");
    }
}
