package standin.jarvis;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Part of the JarvisTranslator stand-in: the House register, the briefing and Spacing Guild travel.
 * The seed's house.shared holds the five Houses (id, name, seal, mentor, home world) and the fares;
 * a player's house profile holds the selection, its key and version, the applied request ids, the
 * issued tickets, the last arrival and the briefing's wars and identity; its XP, quests, bank and
 * organisations are read from those domains. Requests come on async threads; dispatch and the
 * returns on the server thread, which teleports outside the lock.
 */
final class Houses {
    private final JarvisTranslator plugin;

    Houses(JarvisTranslator plugin) { this.plugin = plugin; }

    /** house null reads; with a house the version must be the stored one, then the selection is saved with a new key. */
    JsonObject request(UUID player, String house, int version, UUID requestId) throws IOException {
        synchronized (plugin.state) {
            JsonObject me = plugin.state.player(player, "house");
            boolean repeated = requestId != null && me.getAsJsonArray("requestIds").contains(new JsonPrimitive(requestId.toString()));
            if (house != null && !repeated) {
                if (houseRow(house) == null) throw new IOException("Unknown House.");
                if (version != me.get("version").getAsInt()) throw new IOException("Your House register changed. Reopen the House selector.");
                me.addProperty("selection", house); me.addProperty("keyId", UUID.randomUUID().toString()); me.addProperty("version", version + 1);
                if (requestId != null) me.getAsJsonArray("requestIds").add(requestId.toString());
            }
        }
        return answer(player);
    }

    private JsonObject answer(UUID player) {
        JsonObject orgs = null, answer = new JsonObject(), briefing;
        try { orgs = plugin.requestOrganisations(player); } catch (Exception unavailable) { }
        if (orgs == null) orgs = new JsonObject();
        synchronized (plugin.state) {
            JsonObject me = plugin.state.player(player, "house");
            for (String key : new String[] {"selection", "keyId", "version"}) answer.add(key, me.get(key));
            JsonArray rows = new JsonArray();
            for (JsonElement e : houses()) {
                JsonObject h = e.getAsJsonObject(), row = new JsonObject();
                for (String key : new String[] {"id", "name", "seal"}) row.add(key, h.get(key));
                rows.add(row);
            }
            answer.add("choices", rows);
            JsonObject own = houseRow(text(me, "selection"));
            if (own != null) { JsonObject mentat = new JsonObject(); mentat.add("name", own.get("mentor")); answer.add("mentat", mentat); }
            briefing = me.getAsJsonObject("briefing").deepCopy();
            JsonObject bank = new JsonObject(), identity = briefing.getAsJsonObject("identity");
            bank.addProperty("balance", BigDecimal.valueOf(plugin.state.balance(player), 2).toPlainString());
            briefing.add("bank", bank);
            briefing.add("clans", names(orgs, "clans")); briefing.add("companies", names(orgs, "companies"));
            JsonArray tags = new JsonArray();
            if (orgs.has("clans")) for (JsonElement e : orgs.getAsJsonArray("clans")) {
                JsonObject row = e.getAsJsonObject(), clan = new JsonObject(); clan.add("name", row.get("name"));
                if (row.has("tag")) clan.add("tag", row.get("tag"));
                tags.add(clan);
            }
            identity.add("clans", tags);
            identity.add("companies", names(orgs, "companies")); identity.add("positions", names(orgs, "offices"));
            answer.add("briefing", briefing);
        }
        briefing.add("personal", quest(player, "personal", "personal"));
        briefing.add("reputation", quest(player, "pol", "reputation"));
        return answer;
    }

    /** A sidebar line: the XP the journal counts, its level by thousands, and the first active quest of that kind. */
    private JsonObject quest(UUID player, String kind, String counter) {
        JsonObject line;
        synchronized (plugin.state) { line = Quests.level(plugin.state.player(player, "quests").getAsJsonObject(counter)); }
        try {
            JsonObject input = new JsonObject(); input.addProperty("action", "read"); input.addProperty("kind", kind);
            for (JsonElement e : plugin.requestQuests(player, input).getAsJsonArray("quests")) {
                JsonObject q = e.getAsJsonObject();
                if (!"active".equals(text(q, "state")) && !"completed".equals(text(q, "state"))) continue;
                line.add("quest", q.get("title")); line.add("questProgress", q.get("progress")); line.add("questTarget", q.get("target"));
                line.addProperty("questReady", q.has("canClaim") && q.get("canClaim").getAsBoolean());
                break;
            }
        } catch (Exception unavailable) { }
        return line;
    }

    boolean worldOnline(String world) { return world != null && Bukkit.getWorld(world) != null; }

    /** quote, board, smuggler_quote and smuggler_board. */
    JsonObject guild(UUID player, JsonObject input) throws IOException {
        synchronized (plugin.state) {
            JsonObject me = plugin.state.player(player, "house"), fares = plugin.state.shared("house");
            JsonObject own = houseRow(text(me, "selection"));
            if (own == null || text(me, "keyId") == null) throw new IOException("Choose and confirm your House before Guild passage.");
            JsonObject flags = plugin.state.player(player, "flags");
            String action = text(input, "action") == null ? "" : text(input, "action");
            boolean smuggler = action.startsWith("smuggler_");
            long fare = fares.get(smuggler ? "smugglerFareMinor" : "guildFareMinor").getAsLong(), now = System.currentTimeMillis();
            JsonArray destinations = new JsonArray();
            if (smuggler) destinations.add("arrakis");
            else { destinations.add(own.get("home")); if (!destinations.contains(new JsonPrimitive("arrakis"))) destinations.add("arrakis"); }
            // The smuggler permit runs for a set time from the first quote after the introduction;
            // while the introduction stands, a quote after it ran out starts a new one.
            long period = fares.get("smugglerPermitMinutes").getAsLong() * 60_000;
            if (!flag(flags, "smuggler")) me.remove("smugglerSince");
            else if (!me.has("smugglerSince") || me.get("smugglerSince").getAsLong() + period <= now) me.addProperty("smugglerSince", now);
            boolean allowed = me.has("smugglerSince");
            long expires = allowed ? me.get("smugglerSince").getAsLong() + period : 0;
            JsonObject quote = new JsonObject();
            quote.addProperty("fareMinor", fare); quote.add("keyId", me.get("keyId")); quote.add("version", me.get("version"));
            quote.addProperty("affordable", plugin.state.balance(player) >= fare);
            switch (action) {
                case "quote" -> {
                    quote.add("destinations", destinations);
                    quote.addProperty("prologueRequired", !flag(flags, "house") || !flag(flags, "starterKit"));
                    return quote;
                }
                case "smuggler_quote" -> {
                    quote.addProperty("eligible", true); quote.addProperty("allowed", allowed); quote.addProperty("permitExpiresAt", expires);
                    return quote;
                }
                case "board", "smuggler_board" -> {
                    String requestId = text(input, "requestId");
                    if (requestId == null) throw new IOException("The passage request has no reference.");
                    JsonObject tickets = me.getAsJsonObject("tickets");
                    for (var e : tickets.entrySet()) if (requestId.equals(text(e.getValue().getAsJsonObject(), "requestId"))) return e.getValue().deepCopy().getAsJsonObject();
                    if (!me.get("keyId").equals(input.get("keyId")) || !me.get("version").equals(input.get("version"))) throw new IOException("Your House key changed. Please rebook.");
                    if (smuggler ? !allowed : !flag(flags, "house") || !flag(flags, "starterKit")) throw new IOException(smuggler ? "Opt in with Esmar Tuek before a personal passage." : "Complete the House Prologue first.");
                    if (!destinations.contains(input.get("destination"))) throw new IOException("This world is unavailable for your House.");
                    if (!input.has("fareMinor") || input.get("fareMinor").getAsLong() != fare) throw new IOException("The Guild fare changed. Please rebook.");
                    if (plugin.state.balance(player) < fare) throw new IOException("Insufficient central bank balance");
                    JsonObject ticket = new JsonObject(); String id = UUID.randomUUID().toString();
                    ticket.addProperty("ticketId", id); ticket.addProperty("requestId", requestId); ticket.addProperty("kind", smuggler ? "smuggler" : "guild");
                    ticket.add("destination", input.get("destination")); ticket.addProperty("fareMinor", fare); ticket.addProperty("used", false);
                    tickets.add(id, ticket);
                    return ticket.deepCopy();
                }
                default -> throw new IOException("Unknown Guild action.");
            }
        }
    }

    /** Takes the fare of an unused ticket and sends the player to its world. */
    void dispatch(Player player, JsonObject ticket) throws IOException {
        World world; long fare;
        synchronized (plugin.state) {
            JsonObject me = plugin.state.player(player.getUniqueId(), "house");
            JsonObject held = ticket == null || text(ticket, "ticketId") == null ? null : me.getAsJsonObject("tickets").getAsJsonObject(text(ticket, "ticketId"));
            if (held == null || held.get("used").getAsBoolean()) throw new IOException("This passage ticket is not valid.");
            world = Bukkit.getWorld(text(held, "destination"));
            if (world == null) throw new IOException("The destination world is offline.");
            fare = held.get("fareMinor").getAsLong();
            plugin.state.debit(player.getUniqueId(), fare);
            held.addProperty("used", true);
            JsonObject arrival = new JsonObject(); arrival.add("kind", held.get("kind")); arrival.addProperty("world", world.getName());
            me.add("arrival", arrival);
        }
        player.teleport(world.getSpawnLocation());
        player.sendMessage(Component.text("Arrived on " + world.getName() + ". Fare " + BigDecimal.valueOf(fare, 2).toPlainString() + " DM collected from your central bank account."));
    }

    void returnGuild(Player player) throws IOException { back(player, false); }

    void returnSmuggler(Player player) throws IOException { back(player, true); }

    /** Back to guild_lobby; the smuggler return only from a smuggler arrival on Arrakis. */
    private void back(Player player, boolean smuggler) throws IOException {
        World lobby = Bukkit.getWorld("guild_lobby");
        if (lobby == null) throw new IOException("The Guild lobby is offline.");
        if (player.getWorld().equals(lobby)) throw new IOException("You are already in the Guild lobby.");
        synchronized (plugin.state) {
            JsonObject me = plugin.state.player(player.getUniqueId(), "house"), arrival = me.getAsJsonObject("arrival");
            if (smuggler && (arrival == null || !"smuggler".equals(text(arrival, "kind")) || !player.getWorld().getName().equals("arrakis"))) throw new IOException("No confirmed smuggler arrival.");
            me.remove("arrival");
        }
        player.teleport(lobby.getSpawnLocation());
        player.sendMessage(Component.text("The Guild returned you to the lobby."));
    }

    private JsonArray houses() { return plugin.state.shared("house").getAsJsonArray("houses"); }

    private JsonObject houseRow(String id) {
        for (JsonElement e : houses()) if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    /** The names of the player's rows of that list in the organisations answer. */
    private static JsonArray names(JsonObject orgs, String list) {
        JsonArray names = new JsonArray();
        if (orgs.has(list)) for (JsonElement e : orgs.getAsJsonArray(list)) names.add(e.getAsJsonObject().get("name"));
        return names;
    }

    private static boolean flag(JsonObject o, String key) { return o.has(key) && o.get(key).getAsBoolean(); }

    private static String text(JsonObject o, String key) { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null; }
}
