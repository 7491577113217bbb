/*
 * Checks the gates that sit between a click or command and its effect: GuiSession's single claim
 * for its owner, the way HouseBridge turns the translator plugin's exceptions into errors,
 * refusals while a request is pending, and replies dropped after a quit or a world change. Tests
 * drive the server through play(). The local burst() helper instead queues several console lines
 * before one settle, so their replies overlap. FailingTranslator is registered as a plugin under
 * the name HouseBridge looks up, and its enabled flag is switched off partway through a test to
 * reach the "unavailable" branch.
 */
package com.welvelio.gui;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

import standin.Console;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The gates in front of every menu action: GuiSession, HouseBridge's errors, and the menus' refusals. */
class MenuGateTest extends ServerTest {
    /** A translator whose calls fail, under the name HouseBridge looks for. */
    static final class FailingTranslator implements Plugin {
        /**
         * A plain field, so the test can make isEnabled() return false after the plugin has been
         * registered.
         */
        boolean enabled = true;
        @Override public String getName() { return "JarvisTranslator"; }
        @Override public boolean isEnabled() { return enabled; }
        @Override public File getDataFolder() { return null; }
        @Override public YamlConfiguration getConfig() { return null; }
        @Override public Logger getLogger() { return null; }
        /**
         * Throws an Error, not an exception; the test expects HouseBridge to report this as an
         * IllegalStateException whose cause is null.
         */
        public JsonObject requestHouse(UUID player, String house, int version, UUID requestId) { throw new AssertionError("internal fault"); }
        public boolean worldOnline(String world) { return true; }
        /**
         * The checked IOException is expected to reach the caller of bridge.guild with its message
         * unchanged.
         */
        public JsonObject requestGuild(UUID player, JsonObject input) throws IOException { throw new IOException("The Guild is closed today."); }
    }

    /** Plays the lines without settling between them, so each acts before the replies of the others arrive. */
    List<String> burst(String... lines) {
        // Records where the output stood, so the result holds only the lines printed during this
        // burst.
        int from = out.size();
        // There is no settle between lines, so each command runs before any reply to the earlier
        // ones has arrived.
        for (String line : lines) Console.run(server, line);
        server.settle();
        // copyOf takes a snapshot, because subList is only a view over out, which keeps growing.
        return List.copyOf(out.subList(from, out.size()));
    }

    @Test void guiSessionLetsOneClaimOfItsOwnerThroughWhileItIsCurrent() {
        UUID owner = UUID.randomUUID();
        GuiSession gate = new GuiSession(owner);
        // A claim by someone other than the owner fails and does not use up the session.
        assertFalse(gate.claim(UUID.randomUUID()));
        assertTrue(gate.claim(owner));
        // A second claim by the owner fails: a session lets exactly one claim through.
        assertFalse(gate.claim(owner));
        GuiSession older = new GuiSession(owner), newer = new GuiSession(owner);
        // Once newer exists for the same owner, older is no longer current, so even its owner's
        // first claim fails.
        assertFalse(older.claim(owner));
        older.expire();
        // Expiring older does not revive it, and newer still lets its owner's first claim through.
        assertTrue(newer.claim(owner));
        GuiSession expired = new GuiSession(owner);
        expired.expire();
        // An expired session refuses even its owner's first claim.
        assertFalse(expired.claim(owner));
    }

    @Test void anOpenMenuExpiresAfterTwoMinutes() {
        // 2400 ticks is two minutes at 20 ticks per second.
        play("join Alice", "Alice /house", "tick 2400");
        line(play("show Alice"), "screen: Choose your House");
        // The screen is still shown after expiry, but the selection click no longer acts.
        none(play("click Alice 10"), "Selected · confirm below");
    }

    @Test void houseBridgeUnwrapsTheTranslatorsExceptions() throws Exception {
        // A refusal of the register reaches the player as the translator words it.
        play("join Alice", "Alice /house", "click Alice 10");
        // Changes the register directly behind the open menu, so the confirm click on slot 53
        // meets a register that has changed.
        jarvis().requestHouse(StandInServer.uuid("Alice"), "harkonnen", 0, UUID.randomUUID());
        List<String> refused = play("click Alice 53");
        line(refused, "Your House register changed. Reopen the House selector.");
        none(refused, "House allegiance confirmed");
        FailingTranslator failing = new FailingTranslator();
        server.getPluginManager().addPlugin(failing);
        HouseBridge bridge = new HouseBridge();
        // The checked IOException passes through the bridge with the translator's own wording.
        assertEquals("The Guild is closed today.", assertThrows(IOException.class, () -> bridge.guild(UUID.randomUUID(), new JsonObject())).getMessage());
        // The Error thrown by requestHouse is not kept as the cause of the IllegalStateException.
        assertNull(assertThrows(IllegalStateException.class, () -> bridge.request(UUID.randomUUID(), null, 0, null)).getCause());
        failing.enabled = false;
        // With the plugin disabled, guild() fails before it calls the translator.
        assertEquals("Translator unavailable", assertThrows(IllegalStateException.class, () -> bridge.guild(UUID.randomUUID(), new JsonObject())).getMessage());
        // Building a HouseBridge fails as well while the plugin under that name is disabled.
        assertThrows(IllegalStateException.class, HouseBridge::new);
    }

    @Test void aSecondRequestWhileOneIsPendingIsRefused() {
        play("join Alice arrakis", "give Alice orange_dye 3");
        // Each command runs twice in one burst. The second of each pair meets the pending first
        // and prints its "processing" refusal, while the sale itself completes once.
        List<String> printed = burst("Alice /house", "Alice /house", "Alice /exchange", "Alice /exchange", "Alice /sellall", "Alice /sellall");
        line(printed, "The House register is processing your request.");
        line(printed, "J.A.R.V.I.S. is processing your Exchange action.");
        line(printed, "Your spice sale is being processed.");
        line(printed, "Sold 3 Melange Spice.");
    }

    @Test void aReplyAfterQuitOrWorldChangeIsDropped() {
        play("join Alice");
        // Quitting and rejoining between two /house commands results in exactly one screen and no
        // "processing" refusal, so the first reply is dropped and does not hold the pending slot.
        List<String> rejoined = burst("Alice /house", "quit Alice", "join Alice", "Alice /house");
        assertEquals(1, rejoined.stream().filter(line -> line.contains("[Alice] screen: Choose your House")).count());
        none(rejoined, "processing");
        // A world change drops the pending Exchange reply; the next /exchange then opens normally.
        none(burst("Alice /exchange", "world Alice arrakis"), "screen: Exchange");
        line(play("Alice /exchange"), "screen: Exchange · Buy");
    }

    @Test void onlyTheOwnersLeftClickActs() {
        play("join Alice", "join Bob", "Alice /house");
        // A second player views the owner's top inventory, to check clicks from a viewer who is
        // not the owner.
        server.player("Bob").openInventory(server.player("Alice").getOpenInventory().getTopInventory());
        // A non-owner's click and the owner's right click are both ignored; "show Bob" checks that
        // nothing moved onto the cursor.
        List<String> ignored = play("click Bob 10", "click Alice 10 RIGHT", "show Bob");
        none(ignored, "Selected · confirm below");
        none(ignored, "cursor:");
        line(play("click Alice 10"), "House Atreides | Selected · confirm below");
    }

    @Test void aMenuActsOnceForTwoClicks() {
        play("join Alice arrakis", "give Alice orange_dye 3", "Alice /spice", "click Alice 11");
        // Two clicks in one burst sell only once, and the second click is ignored silently rather
        // than refused as pending.
        List<String> sold = burst("click Alice 15", "click Alice 15");
        line(sold, "Sold 3 Melange Spice.");
        none(sold, "being processed");
    }
}
