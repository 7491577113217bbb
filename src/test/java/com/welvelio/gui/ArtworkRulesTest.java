package com.welvelio.gui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the presentation jobs (17 to 24) rest on: pins, glyphs, nameplates, HTML menus, the dragon, forms, commands. */
class ArtworkRulesTest {
    static final String HASH = "0123456789abcdef0123456789abcdef01234567";
    static final String ARTWORK = "https://www.mirage-packs.example/downloads/Mirage-Network-Artwork-";
    static final String MATERIALS = "https://www.mirage-packs.example/downloads/Mirage-Materials-";

    @Test void artworkCandidatesReplaceThePinOnlyWhenOfficial() {
        for (String version : List.of("v5", "v12", "v100")) {
            assertEquals(new NetworkArtworkPolicy.Pack(ARTWORK + "Lobby-" + version + ".zip", HASH), NetworkArtworkPolicy.select(true, ARTWORK + "Lobby-" + version + ".zip", HASH));
            assertEquals(new NetworkArtworkPolicy.Pack(ARTWORK + version + ".zip", HASH), NetworkArtworkPolicy.select(false, ARTWORK + version + ".zip", HASH));
        }
        for (String url : List.of(ARTWORK + "Lobby-v4.zip", ARTWORK + "Lobby-v05.zip", ARTWORK + "v6.zip", ARTWORK + "Lobby-v6.zip?x",
                "http://www.mirage-packs.example/downloads/Mirage-Network-Artwork-Lobby-v6.zip", "https://wwwxmirage-packs.example/downloads/Mirage-Network-Artwork-Lobby-v6.zip"))
            assertSame(NetworkArtworkPolicy.LOBBY, NetworkArtworkPolicy.select(true, url, HASH), url);
        assertSame(NetworkArtworkPolicy.WORLD, NetworkArtworkPolicy.select(false, ARTWORK + "Lobby-v6.zip", HASH));
        for (String hash : List.of(HASH.toUpperCase(), HASH.substring(1), HASH + "0"))
            assertSame(NetworkArtworkPolicy.WORLD, NetworkArtworkPolicy.select(false, ARTWORK + "v7.zip", hash), hash);
        assertSame(NetworkArtworkPolicy.WORLD, NetworkArtworkPolicy.select(false, null, HASH));
        assertSame(NetworkArtworkPolicy.LOBBY, NetworkArtworkPolicy.select(true, ARTWORK + "Lobby-v7.zip", null));
    }

    @Test void planetPinsNameAListedPlanetInTheirUrl() {
        for (String key : List.of("guild", "giedi_prime_nether", "sigma_draconis_iv_the_end"))
            assertDoesNotThrow(() -> PlanetMaterialPolicy.validate(key, MATERIALS + key + "-v1.zip", HASH));
        assertDoesNotThrow(() -> PlanetMaterialPolicy.validate("arrakis", MATERIALS + "arrakis-v20.zip", HASH));
        List<List<String>> refused = List.of(List.of("tatooine", MATERIALS + "tatooine-v1.zip", HASH), List.of("arrakis", MATERIALS + "caladan-v1.zip", HASH),
                List.of("arrakis", MATERIALS + "arrakis-v0.zip", HASH), List.of("arrakis", MATERIALS + "arrakis-v01.zip", HASH),
                List.of("arrakis", MATERIALS + "arrakis-v1.zip", HASH.toUpperCase()), List.of("Arrakis", MATERIALS + "Arrakis-v1.zip", HASH));
        for (List<String> pin : refused)
            assertThrows(IllegalArgumentException.class, () -> PlanetMaterialPolicy.validate(pin.get(0), pin.get(1), pin.get(2)), pin.toString());
        assertEquals("arrakis", PlanetMaterialPolicy.profile("Arrakis", Map.of("arrakis", "arrakis")));
        assertNull(PlanetMaterialPolicy.profile("kaitain", Map.of("arrakis", "arrakis")));
    }

    /** The glyphs of a background without its frame characters. */
    static List<Integer> glyphs(String background) { return background.chars().filter(c -> c < 0xE32D || c > 0xE32F && c < 0xE7FD).boxed().toList(); }
    static List<Integer> range(int first) { return IntStream.range(first, first + 16).boxed().toList(); }

    @Test void artworkGlyphRangesStayInsideTheirScreens() {
        String screen12 = GuiArtwork.background(0xE331);
        assertEquals(range(0xE4C0), glyphs(screen12));
        assertEquals(37, screen12.length());
        assertEquals('\uE32F', screen12.charAt(0));
        assertEquals("\uE4C3\uE32E\uE32D\uE4C4", screen12.substring(7, 11));
        // House selector, Mentat, Guild and organisation screens, at the edges of their ranges.
        assertEquals(range(0xE400), glyphs(GuiArtwork.background(0xE300)));
        assertEquals(range(0xE460), glyphs(GuiArtwork.background(0xE310)));
        assertEquals(range(0xE4A0), glyphs(GuiArtwork.background(0xE314)));
        assertEquals(range(0xE500), glyphs(GuiArtwork.background(0xE340)));
        assertEquals(range(0xE530), glyphs(GuiArtwork.background(0xE343)));
        for (int glyph : List.of(0xE2FF, 0xE31F, 0xE32F, 0xE33F, 0xE344))
            assertThrows(IllegalArgumentException.class, () -> GuiArtwork.background(glyph), Integer.toHexString(glyph));
        assertEquals(range(0xE700), glyphs(ExchangeArtwork.background(0)));
        assertEquals(range(0xE720), glyphs(ExchangeArtwork.background(2)));
        assertEquals(range(0xE740), glyphs(ExchangeArtwork.background(4)));
        assertEquals("\uE7FF\uE720\uE7FE", ExchangeArtwork.background(2).substring(0, 3));
        for (int illustration : List.of(-1, 5)) assertThrows(IllegalArgumentException.class, () -> ExchangeArtwork.background(illustration));
    }

    @Test void nameplateLinesComeInOrderWithHeartsLast() {
        NameplateStyle.Identity identity = new NameplateStyle.Identity(true, true, List.of("Mentat", " ", "Mentat", "Envoy"),
                List.of("Ix", "Tleilax", "Ix"), List.of(), List.of("<Landsraad>"));
        assertEquals(List.of("&c&l[STAFF] &r&6&l[VIP] &r&aAlice", "&aHouse Atreides", "&6Mentat · Envoy", "&aIx +1 &8· &dLandsraad", "&c♥ 7.5/10"),
                NameplateStyle.lines(" <Al§ice>%\u0007 ", "atreides", "House Atreides", identity, 15, 20));
        assertEquals(List.of("&f" + "x".repeat(64), "&c♥ 1.5/10"), NameplateStyle.lines("x".repeat(70), "spacing_guild", " ", null, 3, 20));
        assertEquals(List.of("&cBob", "&c♥ 10/10"), NameplateStyle.lines("Bob", "harkonnen", null,
                new NameplateStyle.Identity(false, false, List.of(), List.of(" "), List.of(), List.of()), 20, 20));
        assertEquals("&c♥ 10/10", NameplateStyle.hearts(30, 20));
        assertEquals("&c♥ 0/10", NameplateStyle.hearts(-4, 20));
        assertEquals("&c♥ 0/10", NameplateStyle.hearts(Double.NaN, 20));
        assertEquals("&c♥ 0/0", NameplateStyle.hearts(5, 0));
        assertEquals("&c♥ 0/0", NameplateStyle.hearts(5, Double.POSITIVE_INFINITY));
    }

    static MenuDocument.Card card(int slot, String title, String material, boolean action, String... lore) {
        return new MenuDocument.Card(slot, title, List.of(lore), material, 1, action, "");
    }

    @Test void menuTextIsCleanedThenEscapedOnce(@TempDir Path root) {
        assertEquals("&lt;b&gt;&quot;Tom&#39;s&quot; &amp; co", MenuDocument.escape("<b>\"Tom's\" & co"));
        assertEquals("&amp;lt;", MenuDocument.escape("&lt;"));
        assertEquals("Gold text\nnext", MenuDocument.clean(" §6Gold\uE000 text\u0007\nnext§R "));
        assertEquals("", MenuDocument.clean(null));
        String html = MenuDocument.html("<Market>", "First\n<i>second</i>", "Alice", List.of(card(10, "Ore & <Salt>", "chest", true)), -1, root);
        Document page = Jsoup.parse(html);
        assertEquals("<Market>", page.selectFirst("h1").text());
        assertEquals("Ore & <Salt>", page.selectFirst(".goods strong").text());
        assertTrue(html.contains("<p class=\"intro\">First<br>&lt;i&gt;second&lt;/i&gt;</p>"));
    }

    @Test void menuLayoutsFollowTheTitleAndTheCards(@TempDir Path root) {
        MenuDocument.Card exchange = card(10, "Exchange", "chest", true), note = card(11, "Note", "book", false, "Written 12.50 DM", "Progress: 50%"),
                plus = card(12, "+ 1", "lime_dye", true), back = card(45, "Back to services", "arrow", true);
        Document menu = Jsoup.parse(MenuDocument.html("Services", "", "Alice", List.of(exchange, note, plus, back), 11, root));
        assertEquals("Note", menu.selectFirst("aside h2").text());
        assertNull(menu.selectFirst("aside .primary"));
        assertEquals("11", menu.selectFirst(".goods [data-pick]").attr("data-pick"));
        assertEquals(List.of("10", "45"), menu.select(".goods [data-slot]").eachAttr("data-slot"));
        assertEquals(List.of("12"), menu.select(".quick-controls [data-slot]").eachAttr("data-slot"));
        assertEquals("45", menu.select(".menu-nav button").get(1).attr("data-slot"));
        assertEquals(List.of("View →", "12.50 DM", "View →"), menu.select(".goods .tag").eachText());
        assertNull(menu.selectFirst(".intro"));
        Document home = Jsoup.parse(MenuDocument.html("Services", "", "Alice", List.of(exchange), 99, root));
        assertEquals("-3", home.select(".menu-nav button").get(1).attr("data-slot"));
        assertEquals("10", home.selectFirst("aside .primary").attr("data-slot"));
        assertEquals("", Jsoup.parse(MenuDocument.html("Services", "", "Alice", List.of(
                new MenuDocument.Card(10, "Relic", List.of(), "chest", 1, true, "rare\" onclick=\"x")), 10, root)).select(".quality").text());
        Document war = Jsoup.parse(MenuDocument.html("War Muster Room", "", "Alice", List.of(card(19, "Alice", "player_head", true),
                card(20, "Empty slot", "gray_dye", false), card(49, "Save roster", "emerald", true), card(51, "Launch", "tnt", false)), -1, root));
        assertEquals("WAR MUSTER ROOM", war.selectFirst("h1").text());
        assertEquals(List.of("-1", "19", "49"), war.select("[data-slot]").eachAttr("data-slot"));
        assertTrue(war.selectFirst("footer .launch").hasClass("disabled"));
        Document npc = Jsoup.parse(MenuDocument.html("NPC dashboard · Stilgar · Naib", "", "Alice", List.of(card(20, "Water of life", "paper", true, "Eligible to accept")), -1, root));
        assertEquals("Stilgar · Naib", npc.selectFirst(".nameplate h2").text());
        assertEquals("YOUR MISSIONS", npc.selectFirst("h1").text());
        assertEquals("20", npc.selectFirst(".mission").attr("data-slot"));
        assertEquals("npc dashboard · Stilgar", Jsoup.parse(MenuDocument.html("npc dashboard · Stilgar", "", "Alice", List.of(), -1, root)).selectFirst("h1").text());
    }

    @Test void menuIconsUseOnlyArtThatExists(@TempDir Path root) throws Exception {
        Files.createDirectories(root.resolve("art"));
        for (String art : List.of("exchange", "quests", "lodestone", "clan", "diamond")) Files.createFile(root.resolve("art/" + art + ".png"));
        Files.createFile(root.resolve("secret.png"));
        assertEquals("art/exchange.png", MenuDocument.icon(card(1, "Exchange", "chest", true), root));
        assertEquals("", MenuDocument.icon(card(1, "Spacing Guild", "compass", true), root));
        assertEquals("art/diamond.png", MenuDocument.icon(card(1, "Gem", "diamond", false), root));
        assertEquals("art/quests.png", MenuDocument.icon(card(1, "Dossier", "lime_dye", true), root));
        assertEquals("", MenuDocument.icon(card(1, "+ 1", "lime_dye", true), root));
        assertEquals("art/lodestone.png", MenuDocument.icon(card(1, "Set Home Block", "paper", true), root));
        assertEquals("art/clan.png", MenuDocument.icon(card(1, "Clan company deed", "paper", true), root));
        assertEquals("", MenuDocument.icon(new MenuDocument.Card(1, "Clan deed", List.of(), "paper", 1, true, "rare"), root));
        assertEquals("", MenuDocument.icon(card(1, "Escape", "../secret", false), root));
    }

    static final class EndDragonFight {}
    static class Level { private EndDragonFight fight = new EndDragonFight(); }
    static final class ServerLevel extends Level { private final Object other = new Object(); }

    @Test void dragonControllerDetachesAndRestoresOnlyAnEmptyField() throws Exception {
        Level level = new ServerLevel();
        EndDragonFight original = level.fight;
        DragonController.Detached detached = DragonController.detach(level);
        assertNull(level.fight);
        detached.restore();
        assertSame(original, level.fight);
        detached = DragonController.detach(level);
        EndDragonFight newer = new EndDragonFight();
        level.fight = newer;
        detached.restore();
        assertSame(newer, level.fight);
        assertThrows(NoSuchFieldException.class, () -> DragonController.detach(new Object()));
    }

    /** Rules that need the plug-in running on the stand-in server. The planet packs here carry one bad pin. */
    @Nested class OnTheServer extends ServerTest {
        @Override void prepare() throws Exception {
            Path folder = Files.createDirectories(root.resolve("plugins/WelveLio"));
            Files.writeString(folder.resolve("planet-textures.yml"), "enabled: true\npacks:\n  guild:\n    url: " + MATERIALS + "guild-v1.zip\n    sha1: " + HASH
                    + "\n    worlds: [guild_lobby]\n  arrakis:\n    url: " + MATERIALS + "arrakis-v1.zip\n    sha1: " + HASH.toUpperCase() + "\n    worlds: [arrakis]\n");
        }

        @Test void oneBadPlanetPinDisablesEveryPlanetPack() {
            play("join Alice", "tick 40");
            line(out, "[WelveLio] WARNING: Planet material packs disabled: invalid planet-textures.yml");
            none(out, "Mirage-Materials-");
        }

        @Test void guiPackIsResentOnlyAfterAFailure() {
            line(play("join Alice arrakis", "tick 40"), "[Alice] resource pack offered: " + NetworkArtworkPolicy.WORLD.url());
            none(play("world Alice caladan"), "Mirage-Network-Artwork");
            line(play("pack Alice FAILED_DOWNLOAD", "world Alice arrakis"), "[Alice] resource pack offered: " + NetworkArtworkPolicy.WORLD.url());
        }

        @Test void bedrockFormAnsweredTwiceActsOnce() {
            play("bedrock Carl", "tick 40");
            Player carl = server.player("Carl");
            JavaPlugin plugin = (JavaPlugin) server.getPluginManager().getPlugin("WelveLio");
            AtomicInteger runs = new AtomicInteger();
            List<BedrockForms.Choice> once = List.of(new BedrockForms.Choice("Once", "", runs::incrementAndGet));
            BedrockForms.show(plugin, carl, "Twice", "", once);
            play("form Carl 0", "form Carl 0");
            assertEquals(1, runs.get());
            BedrockForms.show(plugin, carl, "Closed", "", once);
            play("form Carl close", "form Carl 0");
            BedrockForms.show(plugin, carl, "Moved", "", once);
            play("world Carl arrakis", "form Carl 0");
            assertEquals(1, runs.get());
            BedrockForms.input(plugin, carl, "Price", "DM", "1.00", value -> runs.addAndGet(10));
            play("form Carl text 2.00", "form Carl text 3.00");
            assertEquals(11, runs.get());
        }

        @Test void otherPluginsGetTheirExecutorsBackUnlessReplacedSince() {
            CommandExecutor other = (sender, command, label, args) -> true;
            Bukkit.getPluginCommand("dunecore:dune").setExecutor(other);
            server.getPluginManager().disablePlugin(server.getPluginManager().getPlugin("WelveLio"));
            assertSame(other, Bukkit.getPluginCommand("dunecore:dune").getExecutor());
            assertSame(server.getPluginManager().getPlugin("duneess"), Bukkit.getPluginCommand("duneess:duneess").getExecutor());
            assertSame(server.getPluginManager().getPlugin("duneess"), Bukkit.getPluginCommand("duneess:exchange").getExecutor());
        }
    }
}
