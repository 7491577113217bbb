package standin.jarvis;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Part of the JarvisTranslator stand-in: clans, companies, political offices and clan wars. The
 * seed's organisations.shared holds the organisations (members by name, Home Block, claimed
 * chunks, claim capacity and revision) and the wars (teams by clan, saved rosters by name, invite
 * keys, guests, the holder of each team's Home Block deed); a player's profile holds the roles
 * the player has in them. A player's UUID is the offline one made from the name. A villager marks
 * each clan's and company's Home Block; right-clicking an opposing war team's one opens its deed
 * (DuneGUI.warObjective). Requests come on any thread and lock on the state.
 */
final class Organisations implements Listener {
    private static final List<String> LISTS = List.of("clans", "companies", "offices");
    private static final int CAPACITY = 8;
    private static final NamespacedKey HOME = new NamespacedKey("welvelio", "organisation_home_npc");
    private final JarvisTranslator plugin;
    /** Answers of applied actions by requestId, so a request sent twice is applied once. */
    private final Map<String, JsonObject> done = new HashMap<>();

    Organisations(JarvisTranslator plugin) { this.plugin = plugin; }

    /** From JarvisTranslator.onEnable, on the server thread: deed clicks and the Home Block villagers. */
    void enable() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        synchronized (plugin.state) { for (String list : List.of("clans", "companies")) for (JsonElement e : orgs(list)) homeNpc(list, e.getAsJsonObject()); }
    }

    JsonObject read(UUID id) {
        synchronized (plugin.state) {
            enrol(id); JsonObject roles = roles(id), answer = new JsonObject();
            for (String list : LISTS) {
                JsonArray rows = new JsonArray();
                for (JsonElement e : orgs(list)) {
                    JsonObject org = e.getAsJsonObject(), row = org.deepCopy(); String key = str(org, "id");
                    if (!roles.has(key)) continue;
                    JsonArray members = new JsonArray(), wars = new JsonArray();
                    for (Map.Entry<String, JsonElement> m : org.getAsJsonObject("members").entrySet()) {
                        JsonObject person = new JsonObject(); person.addProperty("name", m.getKey()); person.add("role", m.getValue()); members.add(person);
                    }
                    for (JsonElement w : wars()) {
                        JsonObject enemy = opponent(w.getAsJsonObject(), key);
                        if (enemy == null) continue;
                        JsonObject war = new JsonObject(); war.addProperty("targetName", teamName(enemy)); war.add("keyId", w.getAsJsonObject().get("warId")); wars.add(war);
                    }
                    row.add("members", members); row.add("wars", wars);
                    row.addProperty("canManage", leads(roles.get(key).getAsString()));
                    if (!row.has("homeBlock")) row.add("homeBlock", JsonNull.INSTANCE);
                    if (row.has("claimedChunks")) row.addProperty("usedChunks", row.getAsJsonArray("claimedChunks").size());
                    rows.add(row);
                }
                answer.add(list, rows);
            }
            return answer;
        }
    }

    CompletableFuture<JsonObject> action(Player player, JsonObject input) {
        CompletableFuture<JsonObject> answer = new CompletableFuture<>(); Location at = player.getLocation();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try { answer.complete(act(player, at, input)); } catch (Exception refused) { answer.completeExceptionally(refused); }
        });
        return answer;
    }

    private JsonObject act(Player player, Location at, JsonObject in) throws IOException {
        String request = str(in, "requestId"), action = str(in, "action");
        synchronized (plugin.state) {
            if (done.containsKey(request)) return done.get(request).deepCopy();
            String list = switch (str(in, "kind")) { case "clan" -> "clans"; case "company" -> "companies"; default -> "offices"; };
            JsonObject org = find(list, str(in, "id")), home = org == null ? null : obj(org, "homeBlock");
            String role = role(player.getUniqueId(), str(in, "id")), message;
            if (org == null || role.isEmpty()) throw new IOException("This organisation is available to current authorised members.");
            if (action.equals("travel-home") || action.equals("war-transport")) {
                JsonObject to = home; String where = str(org, "name");
                if (action.equals("war-transport")) {
                    JsonObject war = war(str(in, "warKeyId")), enemy = war == null ? null : opponent(war, str(org, "id"));
                    if (enemy == null) throw new IOException(where + " has no active war under that key.");
                    JsonObject clan = find("clans", str(enemy, "clan")); to = clan == null ? null : obj(clan, "homeBlock"); where = teamName(enemy);
                }
                if (to == null) throw new IOException("Unavailable · no registered game Home Block.");
                World world = Bukkit.getWorld(str(to, "worldName")); JsonObject p = to.getAsJsonObject("position");
                if (world == null) throw new IOException(str(to, "worldName") + " is not online.");
                Location target = new Location(world, p.get("x").getAsInt() + 2.5, p.get("y").getAsInt(), p.get("z").getAsInt() + 0.5);
                Bukkit.getScheduler().runTask(plugin, () -> player.teleport(target));
                message = (action.equals("travel-home") ? "Organisation passage" : "War transport") + ": arriving at the " + where + " Home Block on " + world.getName() + ".";
            } else if (action.equals("set-home") || action.equals("expand-claim")) {
                if (!leads(role)) throw new IOException("Current organisation management is required.");
                if (in.get("expectedRevision").getAsInt() != org.get("claimRevision").getAsInt()) throw new IOException("The estate changed since you opened it. Reopen the menu.");
                message = action.equals("set-home") ? setHome(list, org, home, at) : expand(org, home, str(in, "direction"));
                org.addProperty("claimRevision", org.get("claimRevision").getAsInt() + 1);
            } else throw new IOException("Unknown organisation action.");
            JsonObject answer = new JsonObject(); answer.addProperty("message", message);
            done.put(request, answer); return answer.deepCopy();
        }
    }

    /** One Home Block chunk at the player's position; an estate it is outside of starts again from that chunk. */
    private String setHome(String list, JsonObject org, JsonObject home, Location at) throws IOException {
        World world = at.getWorld();
        if (world.getEnvironment() != World.Environment.NORMAL) throw new IOException("A Home Block is registered on a planet, not in " + world.getName() + ".");
        int x = at.getBlockX() >> 4, z = at.getBlockZ() >> 4;
        JsonObject other = claimant(org, world.getName(), chunk(x, z));
        if (other != null) throw new IOException("This chunk is claimed by " + str(other, "name") + ".");
        if (home == null || !str(home, "worldName").equals(world.getName()) || !chunks(org).contains(chunk(x, z))) {
            JsonArray chunks = new JsonArray(); chunks.add(chunk(x, z)); org.add("claimedChunks", chunks);
        }
        JsonObject position = new JsonObject(), block = new JsonObject();
        position.addProperty("x", at.getBlockX()); position.addProperty("y", at.getBlockY()); position.addProperty("z", at.getBlockZ());
        block.addProperty("worldName", world.getName()); block.add("position", position); org.add("homeBlock", block);
        if (!list.equals("offices")) { JsonObject copy = org.deepCopy(); Bukkit.getScheduler().runTask(plugin, () -> homeNpc(list, copy)); }
        return "Home Block registered: " + world.getName() + " · " + at.getBlockX() + ", " + at.getBlockY() + ", " + at.getBlockZ() + ".";
    }

    /** Adds the row or column beside the estate's bounding box in that direction, or the ring around it for "all". */
    private String expand(JsonObject org, JsonObject home, String direction) throws IOException {
        if (home == null) throw new IOException("Set your Home Block first.");
        if (!org.has("claimCapacity") || org.get("claimCapacity").isJsonNull()) throw new IOException("Claim entitlement unavailable.");
        for (JsonElement w : wars()) if (yes(w.getAsJsonObject(), "launched") && opponent(w.getAsJsonObject(), str(org, "id")) != null)
            throw new IOException("Claims are frozen while a war of " + str(org, "name") + " is active.");
        JsonArray chunks = names(org, "claimedChunks"), added = new JsonArray();
        if (chunks.isEmpty()) { JsonObject p = home.getAsJsonObject("position"); chunks.add(chunk(p.get("x").getAsInt() >> 4, p.get("z").getAsInt() >> 4)); }
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (JsonElement c : chunks) {
            int x = c.getAsJsonObject().get("x").getAsInt(), z = c.getAsJsonObject().get("z").getAsInt();
            minX = Math.min(minX, x); maxX = Math.max(maxX, x); minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z);
        }
        for (int x = minX - 1; x <= maxX + 1; x++) for (int z = minZ - 1; z <= maxZ + 1; z++) {
            boolean inX = x >= minX && x <= maxX, inZ = z >= minZ && z <= maxZ;
            if (!(inX && inZ) && switch (direction) {
                case "north" -> inX && z < minZ; case "south" -> inX && z > maxZ;
                case "west" -> inZ && x < minX; case "east" -> inZ && x > maxX; case "all" -> true; default -> false;
            }) added.add(chunk(x, z));
        }
        int capacity = org.get("claimCapacity").getAsInt(), next = chunks.size() + added.size();
        if (added.isEmpty()) throw new IOException("Unknown direction " + direction + ".");
        if (next > capacity) throw new IOException("Needs " + next + " chunks; unlocked limit " + capacity + ".");
        for (JsonElement c : added) {
            JsonObject other = claimant(org, str(home, "worldName"), c.getAsJsonObject());
            if (other != null) throw new IOException("A claim of " + str(other, "name") + " is in the way.");
        }
        chunks.addAll(added);
        return "Estate expanded " + direction + ": " + next + " / " + capacity + " chunks.";
    }

    JsonObject warReport(UUID id) {
        synchronized (plugin.state) {
            String me = enrol(id); JsonArray campaigns = new JsonArray();
            for (JsonElement w : wars()) {
                JsonObject war = w.getAsJsonObject(), campaign = new JsonObject(); JsonArray rows = new JsonArray();
                if (side(war, id, me) == null) continue;
                int total = teams(war).size();
                for (JsonElement t : teams(war)) {
                    JsonObject team = t.getAsJsonObject(), row = new JsonObject(); int held = 0;
                    for (JsonElement o : teams(war)) if (holder(o.getAsJsonObject()).equals(str(team, "partyKey"))) held++;
                    row.addProperty("name", str(team, "color") + " · " + teamName(team)); row.addProperty("homeBlocks", held);
                    row.addProperty("totalHomeBlocks", total); row.addProperty("progressPercent", held * 100 / total);
                    row.addProperty("players", names(team, "selected").size()); row.addProperty("capacity", CAPACITY); rows.add(row);
                }
                campaign.add("warId", war.get("warId")); campaign.add("title", war.get("title")); campaign.add("teams", rows); campaigns.add(campaign);
            }
            JsonObject answer = new JsonObject(); answer.add("campaigns", campaigns); return answer;
        }
    }

    /** read, join by invite code, and the team leader's save (revision checked) and launch; a refusal answers ok false. */
    JsonObject muster(UUID id, JsonObject in) {
        synchronized (plugin.state) {
            String me = enrol(id), action = str(in, "action"), request = str(in, "requestId");
            if (done.containsKey(request)) return done.get(request).deepCopy();
            JsonObject answer = new JsonObject(); answer.addProperty("ok", true);
            if (action.equals("read")) {
                JsonArray list = new JsonArray();
                for (JsonElement w : wars()) { JsonObject own = side(w.getAsJsonObject(), id, me); if (own != null) list.add(view(w.getAsJsonObject(), own, id)); }
                answer.add("wars", list); return answer;
            }
            if (me == null) return refuse("Join the server to use the war muster.");
            if (action.equals("join")) {
                String code = str(in, "code");
                for (JsonElement w : wars()) for (JsonElement t : teams(w.getAsJsonObject())) {
                    JsonObject war = w.getAsJsonObject(), team = t.getAsJsonObject();
                    if (code.isEmpty() || !str(team, "invite").equalsIgnoreCase(code)) continue;
                    if (!open(war, team)) return refuse("This roster key is closed.");
                    if (side(war, id, me) != null) return refuse("You already serve in this war.");
                    names(team, "guests").add(me);
                    answer.addProperty("team", teamName(team)); answer.add("warId", war.get("warId")); return answer;
                }
                return refuse("Unknown roster key.");
            }
            JsonObject war = war(str(in, "warId")), party = obj(in, "party"), own = war == null ? null : side(war, id, me);
            if (own == null || party == null || !str(party, "key").equals(str(own, "partyKey")) || !leads(role(id, str(own, "clan"))))
                return refuse("Only your team's clan leader can change this roster.");
            if (yes(war, "launched")) return refuse("This war has already launched.");
            if (in.get("revision").getAsLong() != war.get("revision").getAsLong()) return refuse("The roster changed since you opened it. Refresh the muster.");
            if (action.equals("save")) {
                Map<String, String> byUuid = new HashMap<>(); JsonArray chosen = new JsonArray();
                for (JsonElement c : candidates(own)) byUuid.put(str(c.getAsJsonObject(), "uuid"), str(c.getAsJsonObject(), "name"));
                for (JsonElement p : in.getAsJsonArray("players")) {
                    String name = byUuid.get(p.getAsString());
                    if (name == null || chosen.contains(new JsonPrimitive(name))) return refuse("Choose each verified member or accepted guest once.");
                    chosen.add(name);
                }
                if (chosen.size() > CAPACITY) return refuse("A team musters at most " + CAPACITY + " players.");
                own.add("selected", chosen);
                if (str(own, "invite").isEmpty()) own.addProperty("invite", code(own));
            } else if (action.equals("launch")) {
                if (!ready(war)) return refuse("Both teams must be full and the agreed hour begun.");
                war.addProperty("launched", true);
            } else return refuse("Unknown war muster action.");
            war.addProperty("revision", war.get("revision").getAsLong() + 1);
            answer.add("warId", war.get("warId")); answer.add("revision", war.get("revision"));
            done.put(request, answer); return answer.deepCopy();
        }
    }

    /** The war as the player's team sees it in the muster room. */
    private JsonObject view(JsonObject war, JsonObject own, UUID id) {
        JsonObject view = new JsonObject(), party = new JsonObject(); JsonArray selected = new JsonArray(), teams = new JsonArray();
        for (String key : List.of("warId", "title", "revision")) view.add(key, war.get(key));
        view.add("block", war.has("block") ? war.get("block") : JsonNull.INSTANCE);
        boolean editable = !yes(war, "launched") && leads(role(id, str(own, "clan")));
        view.addProperty("launched", yes(war, "launched")); view.addProperty("editable", editable); view.addProperty("canLaunch", editable && ready(war));
        party.add("key", own.get("partyKey")); party.add("organisation", own.get("clan"));
        view.add("partyKey", own.get("partyKey")); view.add("party", party);
        for (JsonElement n : names(own, "selected")) selected.add(uuid(n.getAsString()).toString());
        view.add("selected", selected); view.add("candidates", candidates(own));
        for (JsonElement t : teams(war)) {
            JsonObject team = t.getAsJsonObject(), row = new JsonObject(), clan = find("clans", str(team, "clan")), home = clan == null ? null : obj(clan, "homeBlock");
            row.add("partyKey", team.get("partyKey")); row.add("color", team.get("color")); row.addProperty("name", teamName(team));
            row.addProperty("count", names(team, "selected").size()); row.addProperty("capacity", CAPACITY);
            row.add("homeBlock", home == null ? JsonNull.INSTANCE : home); row.addProperty("homeServer", home == null ? "" : str(home, "worldName")); teams.add(row);
        }
        view.add("teams", teams);
        JsonObject invite = new JsonObject(); invite.addProperty("code", open(war, own) ? str(own, "invite") : "");
        view.add("invite", str(own, "invite").isEmpty() ? JsonNull.INSTANCE : invite);
        return view.deepCopy();
    }

    /** Opposing war teams find the clan's Home Block villager a deed; the clan's own members and others get DuneGUI's contact. */
    @EventHandler public void deed(PlayerInteractEntityEvent event) {
        String mark = event.getRightClicked().getPersistentDataContainer().get(HOME, PersistentDataType.STRING);
        if (mark == null || !mark.startsWith("clan:")) return;
        Player player = event.getPlayer(); String clan = mark.substring(5); JsonObject target;
        synchronized (plugin.state) { target = deed(player, clan); }
        if (target == null) return;
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND) return;
        try {
            Plugin gui = Bukkit.getPluginManager().getPlugin("WelveLio");
            gui.getClass().getMethod("warObjective", Player.class, JsonObject.class, Runnable.class).invoke(gui, player, target, (Runnable) () -> capture(player, clan));
        } catch (ReflectiveOperationException | NullPointerException unavailable) { plugin.getLogger().warning("Home Block deed unavailable: " + unavailable); }
    }

    /** The deed of the clan's Home Block in the first war where the player is on the other team; null when there is none. */
    private JsonObject deed(Player player, String clan) {
        for (JsonElement w : wars()) {
            JsonObject war = w.getAsJsonObject(), own = side(war, player.getUniqueId(), player.getName()), held = null;
            for (JsonElement t : teams(war)) if (str(t.getAsJsonObject(), "clan").equals(clan)) held = t.getAsJsonObject();
            if (held == null || own == null || own == held) continue;
            JsonObject target = new JsonObject(), owner = null;
            for (JsonElement t : teams(war)) if (str(t.getAsJsonObject(), "partyKey").equals(holder(held))) owner = t.getAsJsonObject();
            target.addProperty("name", teamName(held) + " Home Block"); target.addProperty("owner", owner == null ? holder(held) : teamName(owner));
            target.addProperty("canCapture", yes(war, "launched") && names(own, "selected").contains(new JsonPrimitive(player.getName())) && !holder(held).equals(str(own, "partyKey")));
            target.add("warId", war.get("warId")); target.add("side", own.get("partyKey")); target.addProperty("sideName", teamName(own));
            return target;
        }
        return null;
    }

    /** Run by the deed screen on the server thread: checks the deed and the player's place again, then the player's side holds it. */
    private void capture(Player player, String clan) {
        synchronized (plugin.state) {
            JsonObject target = deed(player, clan), war = target == null ? null : war(str(target, "warId"));
            if (war == null || !target.get("canCapture").getAsBoolean()) { player.sendMessage("This Home Block deed can no longer be captured."); return; }
            JsonObject home = obj(find("clans", clan), "homeBlock"), p = home == null ? null : home.getAsJsonObject("position");
            if (p == null || !player.getWorld().getName().equals(str(home, "worldName"))
                    || Math.hypot(player.getLocation().getX() - p.get("x").getAsInt(), player.getLocation().getZ() - p.get("z").getAsInt()) > 16) {
                player.sendMessage("Stand at the Home Block to capture its deed."); return;
            }
            for (JsonElement t : teams(war)) if (str(t.getAsJsonObject(), "clan").equals(clan)) t.getAsJsonObject().add("holder", target.get("side"));
            war.addProperty("revision", war.get("revision").getAsLong() + 1);
            player.sendMessage(str(target, "name") + " captured for " + str(target, "sideName") + ".");
        }
        player.closeInventory();
    }

    /** On the server thread: moves the organisation's Home Block villager to its Home Block. */
    private void homeNpc(String list, JsonObject org) {
        String mark = (list.equals("clans") ? "clan:" : "company:") + str(org, "id");
        for (World world : Bukkit.getWorlds()) for (Villager v : world.getEntitiesByClass(Villager.class))
            if (mark.equals(v.getPersistentDataContainer().get(HOME, PersistentDataType.STRING))) v.remove();
        JsonObject home = obj(org, "homeBlock"); World world = home == null ? null : Bukkit.getWorld(str(home, "worldName"));
        if (world == null) return;
        JsonObject p = home.getAsJsonObject("position");
        Villager v = world.spawn(new Location(world, p.get("x").getAsInt() + 0.5, p.get("y").getAsInt(), p.get("z").getAsInt() + 0.5), Villager.class);
        v.setAI(false); v.setInvulnerable(true); v.setPersistent(true); v.setSilent(true);
        v.customName(Component.text(str(org, "name") + " · Home Block")); v.setCustomNameVisible(true);
        v.getPersistentDataContainer().set(HOME, PersistentDataType.STRING, mark);
    }

    /** Puts the player's name on the members of each organisation the profile gives a role in; the name, or null while offline. */
    private String enrol(UUID id) {
        Player player = Bukkit.getPlayer(id); JsonObject roles = roles(id);
        if (player == null) return null;
        for (String list : LISTS) for (JsonElement e : orgs(list)) {
            JsonObject org = e.getAsJsonObject();
            if (roles.has(str(org, "id"))) org.getAsJsonObject("members").add(player.getName(), roles.get(str(org, "id")));
        }
        return player.getName();
    }

    /** The player's team in the war: through a role in its clan or as an accepted guest; null when neither. */
    private JsonObject side(JsonObject war, UUID id, String me) {
        for (JsonElement t : teams(war)) {
            JsonObject team = t.getAsJsonObject();
            if (roles(id).has(str(team, "clan")) || me != null && names(team, "guests").contains(new JsonPrimitive(me))) return team;
        }
        return null;
    }

    /** The team against the clan in that war; null when the clan is not in it. */
    private static JsonObject opponent(JsonObject war, String clan) {
        JsonObject other = null; boolean in = false;
        for (JsonElement t : teams(war)) if (str(t.getAsJsonObject(), "clan").equals(clan)) in = true; else other = t.getAsJsonObject();
        return in ? other : null;
    }

    private JsonArray candidates(JsonObject team) {
        JsonArray all = new JsonArray(); JsonObject clan = find("clans", str(team, "clan"));
        if (clan != null) for (String name : clan.getAsJsonObject("members").keySet()) all.add(candidate(name, false));
        for (JsonElement guest : names(team, "guests")) all.add(candidate(guest.getAsString(), true));
        return all;
    }

    private static JsonObject candidate(String name, boolean guest) {
        JsonObject c = new JsonObject(); c.addProperty("uuid", uuid(name).toString()); c.addProperty("name", name); c.addProperty("guest", guest); return c;
    }

    /** A new invite key: the clan's tag and four letters no other team uses. */
    private String code(JsonObject team) {
        JsonObject clan = find("clans", str(team, "clan")); String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", code;
        do {
            StringBuilder b = new StringBuilder(clan == null ? "WAR" : str(clan, "tag")).append('-');
            for (int i = 0; i < 4; i++) b.append(letters.charAt(ThreadLocalRandom.current().nextInt(letters.length())));
            code = b.toString();
        } while (taken(code));
        return code;
    }

    private boolean taken(String code) {
        for (JsonElement w : wars()) for (JsonElement t : teams(w.getAsJsonObject())) if (str(t.getAsJsonObject(), "invite").equals(code)) return true;
        return false;
    }

    /** Both teams full and the agreed hour begun. */
    private static boolean ready(JsonObject war) {
        for (JsonElement t : teams(war)) if (names(t.getAsJsonObject(), "selected").size() < CAPACITY) return false;
        JsonObject block = obj(war, "block");
        return block != null && block.get("startsAt").getAsLong() <= System.currentTimeMillis();
    }

    private static boolean open(JsonObject war, JsonObject team) { return !yes(war, "launched") && names(team, "selected").size() < CAPACITY; }

    /** The other organisation whose estate in that world holds the chunk; null when none does. */
    private JsonObject claimant(JsonObject org, String world, JsonObject chunk) {
        for (String list : LISTS) for (JsonElement e : orgs(list)) {
            JsonObject other = e.getAsJsonObject(), home = obj(other, "homeBlock");
            if (other != org && home != null && str(home, "worldName").equals(world) && chunks(other).contains(chunk)) return other;
        }
        return null;
    }

    private static JsonArray chunks(JsonObject org) { return org.has("claimedChunks") ? org.getAsJsonArray("claimedChunks") : new JsonArray(); }
    private static JsonObject chunk(int x, int z) { JsonObject c = new JsonObject(); c.addProperty("x", x); c.addProperty("z", z); return c; }
    private JsonObject shared() { return plugin.state.shared("organisations"); }
    private JsonArray orgs(String list) { return names(shared(), list); }
    private JsonArray wars() { return orgs("wars"); }
    private static JsonArray teams(JsonObject war) { return war.getAsJsonArray("teams"); }

    private JsonObject war(String warId) {
        for (JsonElement w : wars()) if (str(w.getAsJsonObject(), "warId").equals(warId)) return w.getAsJsonObject();
        return null;
    }

    private JsonObject find(String list, String id) {
        for (JsonElement e : orgs(list)) if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    private String teamName(JsonObject team) { JsonObject clan = find("clans", str(team, "clan")); return clan == null ? str(team, "partyKey") : str(clan, "name"); }
    private static String holder(JsonObject team) { return team.has("holder") ? str(team, "holder") : str(team, "partyKey"); }

    private JsonObject roles(UUID id) {
        JsonObject profile = plugin.state.player(id, "organisations");
        if (!profile.has("roles")) profile.add("roles", new JsonObject());
        return profile.getAsJsonObject("roles");
    }

    private String role(UUID id, String org) { return roles(id).has(org) ? roles(id).get(org).getAsString() : ""; }
    private static boolean leads(String role) { return role.equals("Leader") || role.equals("Manager"); }
    private static UUID uuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    private static JsonArray names(JsonObject o, String key) { if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray()); return o.getAsJsonArray(key); }
    private static JsonObject obj(JsonObject o, String key) { return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null; }
    private static String str(JsonObject o, String key) { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : ""; }
    private static boolean yes(JsonObject o, String key) { return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean(); }

    private static JsonObject refuse(String message) {
        JsonObject answer = new JsonObject(); answer.addProperty("ok", false); answer.addProperty("message", message); return answer;
    }
}
