/*
 * Checks how the plugin presents things to players: nameplate holograms and team options, resource
 * pack offers and removals, MCGUI HTML menus, Bedrock forms, passing other plugins' commands
 * through, and the lobby dragon boss bar. Before the server starts, prepare() writes configuration
 * files into the plugin folder that depend on the test. The registered extension records the test
 * method's name first, so prepare() knows which files to write. Several tests disable the plugin
 * with disableWelveLio() and check that its effects are undone.
 */
package com.welvelio.gui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 17 to 24: nameplates, packs, HTML menus, Bedrock forms, other plugins' commands, the lobby dragon bar. */
class PresentationJobsTest extends ServerTest {
    /**
     * Written as the sha1 of both candidate packs in gui-pack.yml.
     */
    static final String HASH = "0123456789abcdef0123456789abcdef01234567";
    /**
     * The shared prefix of the artwork pack URLs; each name ends in a version and ".zip".
     */
    static final String ARTWORK = "https://www.mirage-packs.example/downloads/Mirage-Network-Artwork-";
    private String test;
    /** Runs before the server starts, so prepare() knows the test. */
    @RegisterExtension final BeforeEachCallback name = context -> test = context.getRequiredTestMethod().getName();

    @Override void prepare() throws Exception {
        Path folder = Files.createDirectories(root.resolve("plugins/WelveLio"));
        // Only htmlMenus switches MCGUI on.
        if (test.equals("htmlMenus")) Files.writeString(folder.resolve("config.yml"), "mcgui:\n  enabled: true\n");
        // The lobby candidate passes the policy; the world candidate (v4) is refused, so worlds keep the pin.
        if (test.equals("guiArtworkPack")) Files.writeString(folder.resolve("gui-pack.yml"),
                "lobby:\n  url: " + ARTWORK + "Lobby-v9.zip\n  sha1: " + HASH + "\nworld:\n  url: " + ARTWORK + "v4.zip\n  sha1: " + HASH + "\n");
    }

    /**
     * The settle lets the shutdown work finish before the test asserts on it.
     */
    void disableWelveLio() { server.getPluginManager().disablePlugin(server.getPluginManager().getPlugin("WelveLio")); server.settle(); }

    @Test void publicNameplates() {
        List<String> seen = play("join Alice", "join Bob", "tick 60", "mob Alice", "tick 20", "show Bob");
        // A player's hologram shows the name and 10/10 health; a second hologram at x 2.0 carries
        // only health.
        line(seen, "[show Bob] hologram at 0.0 67.0 0.0: &fAlice |", "| &c♥ 10/10");
        line(seen, "[show Bob] hologram at 2.0", ": &c♥ 10/10");
        // No hologram is shown for the viewing player's own name.
        none(seen, "&fBob");
        // The vanilla name tag is hidden through the team option, so only the hologram shows the
        // name.
        assertEquals(Team.OptionStatus.NEVER, server.player("Bob").getScoreboard().getEntryTeam("Alice").getOption(Team.Option.NAME_TAG_VISIBILITY));
        // Sneaking hides the name hologram.
        none(play("sneak Alice", "tick 5", "show Bob"), "&fAlice");
        disableWelveLio();
        // Disabling the plugin removes its scoreboard team and its holograms.
        assertNull(server.player("Bob").getScoreboard().getEntryTeam("Alice"));
        none(play("show Bob"), "hologram");
    }

    @Test void guiArtworkPack() {
        // In the lobby, the candidate that passes the policy is offered as a required pack.
        line(play("join Alice", "tick 40"), "[Alice] resource pack offered: " + ARTWORK + "Lobby-v9.zip (required) id " + NetworkArtworkPolicy.PACK_ID);
        // Until the pack reports it has loaded, menus keep their plain title.
        line(play("Alice /drgui"), "[Alice] screen: Imperial Codex (54 slots)");
        List<String> loaded = play("pack Alice SUCCESSFULLY_LOADED", "Alice /drgui");
        line(loaded, "[Alice] WelveLio artwork loaded. Reopen your menu.");
        // Once loaded, the title becomes the artwork background.
        line(loaded, "[Alice] screen: " + GuiArtwork.background(0xE340) + " (54 slots)");
        // In a world, the policy's WORLD pack is offered, not the refused v4 candidate.
        line(play("world Alice arrakis"), "[Alice] resource pack offered: " + NetworkArtworkPolicy.WORLD.url());
        // The title falls back to plain until the pack loads in the new world.
        line(play("Alice /drgui"), "[Alice] screen: Imperial Codex (54 slots)");
    }

    @Test void planetMaterialPacks() {
        String packs = "https://www.mirage-packs.example/downloads/Mirage-Materials-";
        // The lobby receives the guild material pack under the fixed pack id.
        line(play("join Alice", "tick 40"), "[Alice] resource pack offered: " + packs + "guild-v1.zip id " + PlanetMaterialPolicy.PACK_ID);
        List<String> moved = play("world Alice arrakis");
        // A world change first removes the pack under that same id, then offers the planet's pack.
        line(moved, "[Alice] resource pack removed: id " + PlanetMaterialPolicy.PACK_ID);
        line(moved, "[Alice] resource pack offered: " + packs + "arrakis-v1.zip id " + PlanetMaterialPolicy.PACK_ID);
    }

    @Test void lobbyPackCleanup() {
        play("join Alice", "join Bob arrakis");
        // Both players receive two extra packs with these ids.
        for (Player p : List.of(server.player("Alice"), server.player("Bob"))) for (String id : List.of("d41ca73d-9fa0-51f1-8a71-74b2cf3ea001", "d41ca73d-9fa0-51f1-8a71-74b2cf3ea002"))
            p.addResourcePack(java.util.UUID.fromString(id), "https://www.mirage-packs.example/ecology.zip", null, "ecology", false);
        List<String> seen = play("tick 40");
        line(seen, "[Alice] resource pack removed: id d41ca73d-9fa0-51f1-8a71-74b2cf3ea001");
        line(seen, "[Alice] resource pack removed: id d41ca73d-9fa0-51f1-8a71-74b2cf3ea002");
        // Only the player in the lobby has them removed; the player in arrakis keeps them.
        none(seen, "[Bob] resource pack removed");
    }

    @Test void htmlMenus() {
        // Before the artwork pack has loaded, the HTML menu waits and asks the player to reopen.
        line(play("join Alice", "tick 40", "Alice /drgui"), "[Alice] Loading the lobby menu artwork. Reopen your menu after loading.");
        List<String> codex = play("pack Alice SUCCESSFULLY_LOADED", "Alice /drgui", "gui Alice");
        line(codex, "[Alice] MCGUI view opened");
        line(codex, "Alice's MCGUI view: Imperial Codex");
        none(codex, "[Alice] screen: Imperial Codex");
        // The pattern takes two numbers from the view line listing Exchange at slot 34; they are
        // used as click coordinates.
        Matcher exchange = Pattern.compile("^\\s+(\\d+)\\s+(\\d+)\\s+.*Exchange .*\\[slot 34]").matcher(line(codex, "Exchange", "[slot 34]"));
        exchange.find();
        line(play("gui Alice click " + exchange.group(1) + " " + exchange.group(2)), "Alice's MCGUI view: Exchange · Buy");
        List<String> scrolled = play("gui Alice scroll 2", "gui Alice scroll 50");
        line(scrolled, "Alice's MCGUI view: Exchange · Buy", "scroll 180 of ");
        // The \1 back-reference requires the last view line to show its scroll equal to its
        // maximum, so scrolling past the end stops at the end.
        assertTrue(scrolled.stream().filter(l -> l.startsWith("Alice's MCGUI view")).reduce((a, b) -> b).orElseThrow().matches(".*scroll (\\d+) of \\1\\)"), "scrolled to the end");
        // Sneaking closes the MCGUI view.
        line(play("sneak Alice"), "[Alice] MCGUI view closed");
        // The pack loaded in the lobby is offered again on leaving it, and its status there readies the menus.
        line(play("world Alice arrakis", "pack Alice SUCCESSFULLY_LOADED", "Alice /drgui", "gui Alice"), "Alice's MCGUI view: Imperial Codex");
    }

    @Test void bedrockForms() {
        List<String> codex = play("bedrock Carl", "tick 60", "Carl /drgui");
        line(codex, "[Carl] form: Imperial Codex");
        none(codex, "[Carl] screen:");
        none(codex, "[Carl] resource pack offered");
        // The form button's index is read from the "[n] Exchange" line.
        Matcher exchange = Pattern.compile("\\[(\\d+)] Exchange$").matcher(line(codex, "] Exchange"));
        exchange.find();
        line(play("form Carl " + exchange.group(1)), "[Carl] form: Exchange · Buy");
        line(play("Carl /house"), "] House Atreides (URL https://www.spiceworld.example/assets/seals/atreides.png)");
        // Pressing button 0 twice goes through two forms in turn, reaching the report button.
        line(play("form Carl 0", "form Carl 0"), "] Open Mentat Report (URL https://www.spiceworld.example/assets/gui/mentat-atreides-v1.png)");
    }

    @Test void otherPluginsCommands() {
        List<String> seen = play("join Alice", "Alice /duneess foo", "Alice /dune zzz", "Alice /dune exchange");
        // Commands that WelveLio does not handle are passed to the plugin that owns them.
        line(seen, "[Alice] duneess ran /duneess foo");
        line(seen, "[Alice] dunecore ran /dune zzz");
        line(seen, "[Alice] screen: Exchange · Buy");
        // /dune exchange is taken by WelveLio and not passed to dunecore.
        none(seen, "dunecore ran /dune exchange");
        disableWelveLio();
        // Once WelveLio is disabled, dunecore receives /dune exchange.
        line(play("Alice /dune exchange"), "[Alice] dunecore ran /dune exchange");
    }

    @Test void lobbyDragonBar() {
        line(play("join Alice", "tick 5", "show Alice"), "[show Alice] boss bar: Ender Dragon");
        List<String> seen = play("tick 60", "show Alice");
        // The lobby dragon bar is gone by tick 60.
        none(seen, "boss bar: Ender Dragon");
        // The controller is detached exactly once over the whole run.
        assertEquals(1, out.stream().filter(l -> l.contains("Lobby dragon controller detached")).count());
        disableWelveLio();
        // Disabling the plugin brings the vanilla dragon bar back.
        line(play("tick 1", "show Alice"), "[show Alice] boss bar: Ender Dragon");
    }
}
