package standin.jarvis;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the JarvisTranslator plugin, the bridge to the game's central service, which can't
 * be had here. It offers the public methods HouseBridge looks up by name and parameter types and
 * answers them from state kept in memory, seeded from stubs/jarvis-seed.json.
 */
public final class JarvisTranslator extends JavaPlugin {
    final State state = new State(Path.of("stubs", "jarvis-seed.json"));
    private final Houses houses = new Houses(this);
    private final Spice spice = new Spice(this);
    private final Designs designs = new Designs(this);
    private final Exchange exchange = new Exchange(this);
    private final Quests quests = new Quests(this);
    private final Organisations organisations = new Organisations(this);

    @Override public void onEnable() { organisations.enable(); }

    // House, briefing and Guild travel (Houses).
    public JsonObject requestHouse(UUID player, String house, int version, UUID requestId) throws IOException { return houses.request(player, house, version, requestId); }
    public boolean worldOnline(String world) { return houses.worldOnline(world); }
    public JsonObject requestGuild(UUID player, JsonObject input) throws IOException { return houses.guild(player, input); }
    public void dispatchGuild(Player player, JsonObject ticket) throws IOException { houses.dispatch(player, ticket); }
    public void returnGuild(Player player) throws IOException { houses.returnGuild(player); }
    public void returnSmuggler(Player player) throws IOException { houses.returnSmuggler(player); }

    // Spice buyers (Spice).
    public JsonObject requestSpice(UUID player, JsonObject input) throws IOException { return spice.request(player, input); }
    public int spiceCount(Player player, String channel) { return spice.count(player, channel); }
    public void sellSpice(Player player, JsonObject permit) throws IOException { spice.sell(player, permit); }

    // Saved designs, lore and the codex item (Designs).
    public JsonObject requestItemPreview(UUID player, UUID id, int revision) throws IOException { return designs.preview(player, id, revision); }
    public ItemStack buildItemPreview(Player player, JsonObject data, boolean panels) { return designs.build(player, data, panels); }
    public ItemStack formatItemLore(ItemStack item, String kind, String title, String notice, Map<?, ?> facts, String footer, String values) { return designs.lore(item, kind, title, notice, facts, footer, values); }
    public ItemStack menuItem(Player player) { return designs.codex(player); }
    public void announceItemInventory(Player player, ItemStack item, int slot) { designs.announce(player, item, slot); }

    // The Exchange (Exchange).
    public JsonObject requestExchange(UUID player, JsonObject input) throws IOException { return exchange.request(player, input); }
    public ItemStack exchangeIcon(JsonObject row) { return exchange.icon(row); }
    public long exchangePublish(Player player, JsonObject permit, UUID request, ItemStack expected, int slot, int amount, long price) throws IOException { return exchange.publish(player, permit, request, expected, slot, amount, price); }
    public int exchangeCancel(Player player, JsonObject permit, UUID request, long id) throws IOException { return exchange.cancel(player, permit, request, id); }
    public int exchangeDeliver(Player player) { return exchange.deliver(player); }
    public void refreshKits(Player player) throws IOException { exchange.refreshKits(player); }

    // Missions, turn-ins, introductions and political decisions (Quests).
    public JsonObject requestQuests(UUID player, JsonObject input) throws IOException { return quests.request(player, input); }
    public JsonObject requestPoliticalDecisions(UUID player, JsonObject input) throws IOException { return quests.decisions(player, input); }
    public UUID refinerNpc(Player player) throws IOException { return quests.npc(player, "refiner"); }
    public UUID starterNpc(Player player) throws IOException { return quests.npc(player, "starter"); }
    public UUID questCharacterNpc(Player player, String role) throws IOException { return quests.npc(player, role); }
    public void refineSpice(Player player, JsonObject permit) throws IOException { quests.turnIn(player, "refine", permit); }
    public void research(Player player, JsonObject permit) throws IOException { quests.turnIn(player, "research", permit); }
    public void husbandryTurnin(Player player, JsonObject permit) throws IOException { quests.turnIn(player, "husbandry", permit); }
    public void polSupplyTurnin(Player player, JsonObject permit) throws IOException { quests.turnIn(player, "supply", permit); }
    public void polCargo(Player player, JsonObject permit) throws IOException { quests.turnIn(player, "cargo", permit); }
    public void starterKit(Player player, JsonObject permit) throws IOException { quests.turnIn(player, "starter_kit", permit); }
    public JsonObject refitSnapshot(Player player) throws IOException { return quests.refitSnapshot(player); }
    public boolean refitEquipment(Player player, JsonObject permit) throws IOException { return quests.refit(player, permit); }
    public void houseMentorIntroduction(Player player, String role) throws IOException { quests.introduce(player, "house", role); }
    public void smugglerIntroduction(Player player) throws IOException { quests.introduce(player, "smuggler", null); }
    public void citizenIntroduction(Player player) throws IOException { quests.introduce(player, "citizen", null); }

    // Clans, companies, offices and wars (Organisations).
    public JsonObject requestOrganisations(UUID player) throws IOException { return organisations.read(player); }
    public CompletableFuture<JsonObject> organisationAction(Player player, JsonObject input) { return organisations.action(player, input); }
    public JsonObject warReport(UUID player) throws IOException { return organisations.warReport(player); }
    public JsonObject requestWarMuster(UUID player, JsonObject input) throws IOException { return organisations.muster(player, input); }
}
