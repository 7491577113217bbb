package standin.jarvis;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Part of the JarvisTranslator stand-in: the mission journal and political decisions. quests.shared
 * holds the season, branch titles, quest contacts and House mentors, the quest definitions, the
 * decisions with the organisation accounts, the starter kit and the cooperative cargo pairs; each
 * player's quests profile holds Personal and Reputation XP, the quest records (state, progress,
 * revision, dossier and cargo stage), decision cooldowns and the workshops the player may refit for.
 * Requests come on async threads and lock on the state; turn-ins, NPC look-ups and item moves run
 * on the server thread (QuestItems).
 */
final class Quests {
    private final JarvisTranslator plugin;
    final QuestItems items;
    /** Answers by requestId, so a request sent twice gets its first answer and is applied once. */
    private final Map<String, JsonObject> answers = new HashMap<>();
    /** Turn-in permits by permit id, as prepared; a turn-in uses one once. */
    final Map<String, JsonObject> permits = new HashMap<>();

    Quests(JarvisTranslator plugin) { this.plugin = plugin; items = new QuestItems(plugin, this); }

    JsonObject request(UUID player, JsonObject input) throws IOException {
        synchronized (plugin.state) {
            String action = str(input, "action", ""), rid = str(input, "requestId", null);
            if (rid != null && answers.containsKey(rid)) return answers.get(rid).deepCopy();
            JsonObject answer = switch (action) {
                case "read" -> read(player, input);
                case "read_refits" -> { JsonObject a = new JsonObject(); JsonArray owners = new JsonArray(); a.add("owners", owners);
                    for (JsonElement e : me(player).getAsJsonArray("workshops")) { JsonObject o = new JsonObject(), w = e.getAsJsonObject();
                        for (String k : List.of("kind", "id", "label")) o.add(k, w.get(k)); owners.add(o); }
                    yield a; }
                case "start" -> start(player, def(str(input, "definitionId", "")));
                case "claim" -> claim(player, input);
                case "dossier_step" -> dossier(player, input);
                case "cargo_partner" -> partner(player, input);
                case "prepare_refine", "prepare_research", "prepare_husbandry_turnin", "prepare_pol_supply",
                     "prepare_pol_cargo", "prepare_starter", "prepare_refit" -> prepare(player, action, input);
                default -> throw new IOException("Unknown journal action " + action + ".");
            };
            if (rid != null) answers.put(rid, answer);
            return answer.deepCopy();
        }
    }

    // Reads: the journal of one kind, with the NPC contact, its faction check and the House prologue.
    private JsonObject read(UUID id, JsonObject input) {
        String kind = str(input, "kind", "personal"), role = str(input, "npcRole", null);
        JsonObject answer = new JsonObject(), shared = shared(); JsonArray rows = new JsonArray();
        for (JsonElement e : shared.getAsJsonArray("quests")) if (kind.equals(str(e.getAsJsonObject(), "kind", ""))) rows.add(row(id, e.getAsJsonObject()));
        answer.add("state", shared.get("season")); answer.add("quests", rows); answer.add("branches", shared.get("branches").deepCopy());
        answer.add("npcSummary", level(me(id).getAsJsonObject("reputation")));
        if (role == null) return answer;
        JsonObject contact = shared.getAsJsonObject("contacts").getAsJsonObject(role);
        if (contact == null) { answer.add("npcContact", JsonNull.INSTANCE); return answer; }
        JsonObject view = new JsonObject(), avatar = new JsonObject();
        view.add("name", contact.get("name")); view.add("role", contact.get("role"));
        avatar.add("atlas", shared.get("atlas")); avatar.addProperty("cell", contact.has("cell") ? contact.get("cell").getAsInt() : 7); view.add("avatar", avatar);
        // The faction the contact sees is the player's House: House contacts serve their own House.
        answer.add("npcContact", view); answer.addProperty("npcFaction", house(id) == null ? "" : house(id));
        if (kind.equals("personal")) {
            JsonObject flags = flags(id), prologue = new JsonObject();
            prologue.addProperty("required", !yes(flags, "established"));
            prologue.addProperty("mentor", house(id) == null ? "" : shared.getAsJsonObject("mentors").get(house(id)).getAsString());
            prologue.addProperty("dialogue", str(contact, "dialogue", ""));
            prologue.addProperty("onboarding", yes(flags, "onboarding")); prologue.addProperty("profile", yes(flags, "profile"));
            prologue.addProperty("introduced", yes(flags, "house")); prologue.addProperty("kit", yes(flags, "starterKit"));
            prologue.addProperty("ready", yes(flags, "onboarding") && yes(flags, "profile"));
            answer.add("housePrologue", prologue);
        }
        return answer;
    }

    /** One quest as the journal shows it: its definition with the player's record and what may be done now. */
    JsonObject row(UUID id, JsonObject def) {
        JsonObject r = record(id, def), row = def.deepCopy(); String state = str(r, "state", "available");
        row.remove("dossier"); row.remove("cargo"); row.remove("recipe"); row.remove("flag");
        row.addProperty("state", state); row.add("progress", r.get("progress")); row.addProperty("target", target(def)); row.add("revision", r.get("revision"));
        row.addProperty("rewardConfigured", def.has("xp")); row.addProperty("canStart", canStart(id, def)); row.addProperty("canClaim", state.equals("completed") && def.has("xp"));
        if (r.has("cooldownUntil")) row.add("cooldownUntil", r.get("cooldownUntil"));
        if (def.has("recipe") && state.equals("claimed")) row.add("recipe", def.get("recipe"));
        if (def.has("dossier")) {
            JsonObject d = def.getAsJsonObject("dossier"), view = new JsonObject(); JsonArray roles = d.getAsJsonArray("roles");
            int stage = r.has("stage") ? r.get("stage").getAsInt() : 0, at = Math.min(stage, roles.size() - 1);
            view.add("role", roles.get(at)); view.add("dialogue", d.getAsJsonArray("dialogues").get(at)); view.addProperty("stage", stage);
            view.addProperty("complete", stage >= roles.size()); if (stage >= 2) view.add("answers", d.get("answers"));
            row.add("dossier", view);
        }
        if (def.has("cargo")) row.add("cargo", cargoView(id, def, r));
        return row;
    }

    private JsonObject cargoView(UUID id, JsonObject def, JsonObject r) {
        JsonObject c = def.getAsJsonObject("cargo"), view = new JsonObject(); String stage = str(r, "cargo", "");
        boolean out = stage.equals("deliver") || stage.equals("escort");
        view.addProperty("stage", stage); view.add("item", c.get("item")); view.add("quantity", c.get("quantity"));
        view.add("role", c.get(out ? "deliver" : "role")); view.addProperty("server", str(c, out ? "to" : "from", "").replace('_', '-'));
        Player p = Bukkit.getPlayer(id);
        view.addProperty("routeReady", p != null && p.getWorld().getName().equals(str(c, "to", "")));
        if (!stage.equals("partner")) return view;
        JsonObject pair = r.has("pairId") ? shared().getAsJsonObject("pairs").getAsJsonObject(r.get("pairId").getAsString()) : null;
        view.addProperty("partnerState", pair == null ? "choose" : id.toString().equals(str(pair, "to", "")) ? "accept" : "wait");
        if (pair != null) view.add("pairId", r.get("pairId"));
        JsonArray candidates = new JsonArray(); view.add("candidates", candidates);
        // Eligible partners: online players of the same House with this mission waiting for a partner.
        for (JsonElement e : crew(def)) {
            UUID other = UUID.fromString(e.getAsString()); Player o = Bukkit.getPlayer(other); JsonObject or = record(other, def);
            if (other.equals(id) || o == null || or.has("pairId") || !"partner".equals(str(or, "cargo", "")) || !java.util.Objects.equals(house(id), house(other))) continue;
            JsonObject cand = new JsonObject(); cand.addProperty("id", other.toString()); cand.addProperty("name", o.getName()); candidates.add(cand);
        }
        return view;
    }

    boolean canStart(UUID id, JsonObject def) {
        JsonObject r = record(id, def);
        if (!"active".equals(str(shared(), "season", "")) || !"available".equals(str(r, "state", ""))) return false;
        if (r.has("cooldownUntil") && r.get("cooldownUntil").getAsLong() > System.currentTimeMillis()) return false;
        if (def.has("requires")) for (JsonElement q : def.getAsJsonArray("requires")) if (find(q.getAsString()) == null || !"claimed".equals(str(record(id, find(q.getAsString())), "state", ""))) return false;
        return true;
    }

    // Writes: start, claim, dossier steps and cooperative pairs.
    JsonObject start(UUID id, JsonObject def) throws IOException {
        JsonObject r = record(id, def);
        if (!canStart(id, def)) throw new IOException("active".equals(str(r, "state", "")) ? "This mission is already under way." : "This mission cannot be started now.");
        r.addProperty("state", "active"); r.addProperty("progress", 0); r.remove("cooldownUntil"); bump(r);
        if (def.has("dossier")) r.addProperty("stage", 0);
        if (def.has("cargo")) { JsonObject c = def.getAsJsonObject("cargo"); r.addProperty("cargo", yes(c, "partner") ? "partner" : str(c, "start", "seal"));
            JsonArray crew = crew(def); if (!crew.contains(new com.google.gson.JsonPrimitive(id.toString()))) crew.add(id.toString()); }
        if ("exchange-purchase".equals(str(def, "metric", ""))) r.addProperty("base", purchases(id));
        return row(id, def);
    }

    private JsonObject claim(UUID id, JsonObject input) throws IOException {
        JsonObject def = def(str(input, "definitionId", "")), r = record(id, def), me = me(id);
        if (!"completed".equals(str(r, "state", "")) || !def.has("xp")) throw new IOException("No verified objective to claim yet.");
        if (!r.get("revision").equals(input.get("revision"))) throw new IOException("This mission changed since you opened it. Refresh it and claim again.");
        JsonObject xp = me.getAsJsonObject(str(def, "kind", "").equals("pol") ? "reputation" : "personal");
        xp.addProperty("xp", xp.get("xp").getAsLong() + def.get("xp").getAsLong());
        if (def.has("personalXP")) me.getAsJsonObject("personal").addProperty("xp", me.getAsJsonObject("personal").get("xp").getAsLong() + def.get("personalXP").getAsLong());
        if (def.has("baseDMMinor")) plugin.state.credit(id, def.get("baseDMMinor").getAsLong());
        // A repeatable mission opens again after its cooldown; any other stays claimed.
        if (def.has("cooldownMinutes")) { r.addProperty("state", "available"); r.addProperty("progress", 0); r.addProperty("cooldownUntil", System.currentTimeMillis() + def.get("cooldownMinutes").getAsLong() * 60_000); }
        else r.addProperty("state", "claimed");
        bump(r);
        if (def.get("id").getAsString().equals("S1-H-02")) items.oweIntactKit(id);
        return row(id, def);
    }

    private JsonObject dossier(UUID id, JsonObject input) throws IOException {
        JsonObject def = def(str(input, "definitionId", "")), r = record(id, def);
        if (!def.has("dossier") || !"active".equals(str(r, "state", ""))) throw new IOException("Start this dossier first.");
        JsonObject d = def.getAsJsonObject("dossier"); JsonArray roles = d.getAsJsonArray("roles"); int stage = r.get("stage").getAsInt();
        if (!input.has("stage") || input.get("stage").getAsInt() != stage || stage >= roles.size()) throw new IOException("This dossier has moved on. Refresh the mission.");
        if (!roles.get(stage).getAsString().equals(str(input, "npcRole", ""))) throw new IOException("Visit the exact named mission contact.");
        if (stage >= 2 && (!input.has("answer") || input.get("answer").getAsInt() != d.get("correct").getAsInt())) throw new IOException("That conclusion does not fit the clues. Think again.");
        r.addProperty("stage", stage + 1); advance(def, r, 1);
        JsonObject answer = new JsonObject(); boolean done = stage + 1 >= roles.size();
        answer.addProperty("complete", done); answer.addProperty("nextRole", done ? "" : roles.get(stage + 1).getAsString());
        answer.add("dialogue", done ? d.get("closing") : d.getAsJsonArray("dialogues").get(stage + 1));
        return answer;
    }

    private JsonObject partner(UUID id, JsonObject input) throws IOException {
        JsonObject def = def(str(input, "definitionId", "")), r = record(id, def), pairs = shared().getAsJsonObject("pairs");
        String phase = str(input, "phase", ""), pid = str(input, "pairId", "");
        if (!def.has("cargo") || !"partner".equals(str(r, "cargo", "")) && !phase.equals("offer")) throw new IOException("No cooperative assignment is waiting.");
        JsonObject answer = new JsonObject(); answer.addProperty("phase", phase);
        if (phase.equals("offer")) {
            UUID other = UUID.fromString(str(input, "partnerId", id.toString())); JsonObject or = record(other, def);
            if (other.equals(id) || r.has("pairId") || or.has("pairId") || !"partner".equals(str(r, "cargo", "")) || !"partner".equals(str(or, "cargo", "")))
                throw new IOException("That player is not free for this cooperative mission.");
            JsonObject pair = new JsonObject(); pid = UUID.randomUUID().toString();
            pair.addProperty("definitionId", def.get("id").getAsString()); pair.addProperty("from", id.toString()); pair.addProperty("to", other.toString());
            pairs.add(pid, pair); r.addProperty("pairId", pid); or.addProperty("pairId", pid); bump(r); bump(or);
            answer.addProperty("pairId", pid); return answer;
        }
        JsonObject pair = pairs.getAsJsonObject(pid);
        if (pair == null || !pid.equals(str(r, "pairId", ""))) throw new IOException("This invitation is closed.");
        JsonObject from = record(UUID.fromString(pair.get("from").getAsString()), def), to = record(UUID.fromString(pair.get("to").getAsString()), def);
        boolean mine = id.toString().equals(str(pair, phase.equals("withdraw") ? "from" : "to", ""));
        if (!mine || !List.of("accept", "decline", "withdraw").contains(phase)) throw new IOException("This invitation is not yours to " + phase + ".");
        // The one who offered carries the parcel; the one who accepted waits, then escorts.
        if (phase.equals("accept")) { from.addProperty("cargo", "pickup"); to.addProperty("cargo", "wait"); }
        else { pairs.remove(pid); from.remove("pairId"); to.remove("pairId"); }
        bump(from); bump(to); answer.addProperty("pairId", pid);
        return answer;
    }

    /** A permit for one turn-in: what the turn-in will check and do, kept until it is used. */
    private JsonObject prepare(UUID id, String action, JsonObject input) throws IOException {
        JsonObject permit = new JsonObject(), me = me(id); long now = System.currentTimeMillis();
        permit.addProperty("permit", UUID.randomUUID().toString()); permit.addProperty("action", action); permit.addProperty("player", id.toString());
        for (String k : List.of("definitionId", "npcUuid", "npcRole", "phase", "operation", "requestId")) if (input.has(k)) permit.add(k, input.get(k));
        if (action.equals("prepare_refit")) {
            JsonObject owner = null, snapshot = input.getAsJsonObject("snapshot"), want = input.getAsJsonObject("owner");
            for (JsonElement e : me.getAsJsonArray("workshops")) if (e.getAsJsonObject().get("id").equals(want.get("id")) && e.getAsJsonObject().get("kind").equals(want.get("kind"))) owner = e.getAsJsonObject();
            if (owner == null) throw new IOException("Your current organisation deed must grant equipment research authority.");
            if (snapshot == null || !snapshot.has("original")) throw new IOException("Only original issued equipment can be refitted.");
            int level = owner.get("level").getAsInt();
            if (level(me.getAsJsonObject("reputation")).get("level").getAsInt() < level) throw new IOException("Reputation level " + level + " required.");
            if (me.has("refitUntil") && me.get("refitUntil").getAsLong() > now) throw new IOException("One minute between refits.");
            JsonObject plan = new JsonObject(), output = new JsonObject(), consume = new JsonObject(); JsonArray templates = new JsonArray();
            output.add("material", snapshot.get("material")); output.add("equipmentMark", owner.get("equipmentMark")); output.add("quality", owner.get("quality"));
            for (JsonElement t : owner.getAsJsonArray("templates")) { JsonObject o = new JsonObject(); o.add("id", t); templates.add(o); }
            consume.add("templates", templates); plan.add("output", output); plan.add("consume", consume); plan.addProperty("requiredReputationLevel", level);
            permit.add("plan", plan); permit.add("owner", owner.deepCopy()); permit.add("snapshot", snapshot.deepCopy()); permit.addProperty("expiresAt", now + 30_000);
        } else {
            JsonObject def = def(str(input, "definitionId", "")), r = record(id, def);
            boolean open = "active".equals(str(r, "state", "")) || canStart(id, def);
            boolean fits = switch (action) {
                case "prepare_refine" -> def.has("refine");
                case "prepare_research" -> def.has("research");
                case "prepare_husbandry_turnin" -> str(def, "metric", "").startsWith("pol-jerboa-meat");
                case "prepare_pol_supply" -> def.has("supply");
                case "prepare_pol_cargo" -> def.has("cargo") && str(input, "phase", "").equals(str(r, "cargo", ""));
                default -> def.has("starter") && def.get("starter").getAsJsonArray().contains(input.get("operation"));
            };
            if (!fits) throw new IOException("This mission takes no such turn-in now. Refresh it.");
            if (!open && !(action.equals("prepare_starter") && "obtain".equals(str(input, "operation", "")))) throw new IOException("This mission is not open for turn-ins.");
            if ("obtain".equals(str(input, "operation", "")) && yes(flags(id), "starterKit")) throw new IOException("One original kit per account and season: yours was issued.");
            permit.addProperty("expiresAt", now + 60_000);
        }
        permits.put(permit.get("permit").getAsString(), permit);
        return permit;
    }

    // Political decisions: the role's current executable decisions (level, cooldown, the House's own), executed once.
    JsonObject decisions(UUID id, JsonObject input) throws IOException {
        synchronized (plugin.state) {
            String rid = str(input, "requestId", null), action = str(input, "action", "");
            if (rid != null && answers.containsKey(rid)) return answers.get(rid).deepCopy();
            JsonObject me = me(id), cooldowns = me.getAsJsonObject("decisions"); JsonArray open = new JsonArray(); long now = System.currentTimeMillis();
            int level = level(me.getAsJsonObject("reputation")).get("level").getAsInt();
            for (JsonElement e : shared().getAsJsonArray("decisions")) {
                JsonObject d = e.getAsJsonObject(); String did = d.get("id").getAsString();
                if (!str(d, "role", "").equals(str(input, "npcRole", "")) || d.get("level").getAsInt() > level || cooldowns.has(did) && cooldowns.get(did).getAsLong() > now
                        || d.has("house") && !d.get("house").getAsString().equals(house(id))) continue;
                JsonObject row = d.deepCopy(); row.add("accounts", accounts(id)); open.add(row);
            }
            JsonObject answer = new JsonObject();
            if (action.equals("read")) { answer.add("decisions", open); return answer; }
            if (!action.equals("execute")) throw new IOException("Unknown decision action " + action + ".");
            JsonObject d = null;
            for (JsonElement e : open) if (e.getAsJsonObject().get("id").getAsString().equals(str(input, "decisionId", ""))) d = e.getAsJsonObject();
            if (d == null) throw new IOException("This decision is not executable now.");
            if (str(d, "kind", "").equals("website")) throw new IOException("This decision continues through the website workflow.");
            String parameter = str(input, "parameter", null), account = str(input, "sourceAccount", null); long fee = d.has("feeMinor") ? d.get("feeMinor").getAsLong() : 0;
            if (d.has("parameters") && (parameter == null || d.getAsJsonArray("parameters").asList().stream().noneMatch(o -> parameter.equals(str(o.getAsJsonObject(), "value", "")))))
                throw new IOException("Choose one of this decision's parameters.");
            if (!d.has("fundingRequired") || yes(d, "fundingRequired")) {
                if (account == null) throw new IOException("Choose a funding account.");
                if (account.equals("personal")) plugin.state.debit(id, fee);
                else {
                    JsonObject treasury = null;
                    for (JsonElement a : shared().getAsJsonArray("accounts")) if (account.equals(str(a.getAsJsonObject(), "id", "")) && str(a.getAsJsonObject(), "house", "").equals(house(id))) treasury = a.getAsJsonObject();
                    if (treasury == null) throw new IOException("That funding account is not yours to use.");
                    if (treasury.get("availableMinor").getAsLong() < fee) throw new IOException("Insufficient funds in " + str(treasury, "name", account) + ".");
                    treasury.addProperty("availableMinor", treasury.get("availableMinor").getAsLong() - fee);
                }
            }
            JsonObject rep = me.getAsJsonObject("reputation"), shared = shared();
            rep.addProperty("xp", rep.get("xp").getAsLong() + (d.has("reputation") ? d.get("reputation").getAsLong() : 0));
            cooldowns.addProperty(d.get("id").getAsString(), now + (d.has("cooldownMinutes") ? d.get("cooldownMinutes").getAsLong() : 60) * 60_000);
            long key = shared.get("nextDecisionKey").getAsLong(); shared.addProperty("nextDecisionKey", key + 1);
            answer.addProperty("keyId", "DEC-" + key); answer.add("xp", rep.get("xp")); answer.add("decisionId", d.get("id"));
            answer.addProperty("feeMinor", fee); if (account != null) answer.addProperty("sourceAccount", account); if (parameter != null) answer.addProperty("parameter", parameter);
            if (rid != null) answers.put(rid, answer);
            return answer.deepCopy();
        }
    }

    /** The player's personal central account and the treasuries of the player's House. */
    private JsonArray accounts(UUID id) {
        JsonArray list = new JsonArray(); JsonObject personal = new JsonObject();
        personal.addProperty("id", "personal"); personal.addProperty("name", "Personal central account");
        personal.addProperty("number", "CB-" + id.toString().substring(0, 8).toUpperCase()); personal.addProperty("availableMinor", plugin.state.balance(id));
        list.add(personal);
        for (JsonElement a : shared().getAsJsonArray("accounts")) if (str(a.getAsJsonObject(), "house", "").equals(house(id))) list.add(a.deepCopy());
        return list;
    }

    // State helpers, used with the state locked.
    JsonObject shared() { return plugin.state.shared("quests"); }
    JsonObject me(UUID id) { return plugin.state.player(id, "quests"); }
    JsonObject flags(UUID id) { return plugin.state.player(id, "flags"); }
    String house(UUID id) { return str(plugin.state.player(id, "house"), "selection", null); }

    private JsonObject find(String id) {
        for (JsonElement e : shared().getAsJsonArray("quests")) if (id.equals(e.getAsJsonObject().get("id").getAsString())) return e.getAsJsonObject();
        return null;
    }

    JsonObject def(String id) throws IOException {
        if (find(id) == null) throw new IOException("Unknown mission " + id + ".");
        return find(id);
    }

    /** The player's record of a quest, made on first use; an active one is checked against the facts it waits for. */
    JsonObject record(UUID id, JsonObject def) {
        JsonObject records = me(id).getAsJsonObject("records"); String qid = def.get("id").getAsString();
        if (!records.has(qid)) { JsonObject r = new JsonObject(); r.addProperty("state", "available"); r.addProperty("progress", 0); r.addProperty("revision", 0); records.add(qid, r); }
        JsonObject r = records.getAsJsonObject(qid);
        if ("active".equals(str(r, "state", ""))) {
            // Introductions and the starter kit are flags; an Exchange purchase is a buy receipt.
            if (def.has("flag") && yes(flags(id), def.get("flag").getAsString())) advance(def, r, target(def));
            else if ("exchange-purchase".equals(str(def, "metric", "")) && purchases(id) > r.get("base").getAsInt()) advance(def, r, target(def));
        }
        return r;
    }

    /** Adds progress; at the target the objective is verified and the quest completed. */
    void advance(JsonObject def, JsonObject r, int n) {
        int progress = Math.min(target(def), r.get("progress").getAsInt() + n);
        r.addProperty("progress", progress); if (progress >= target(def)) r.addProperty("state", "completed"); bump(r);
    }

    private int purchases(UUID id) {
        JsonObject receipts = plugin.state.player(id, "exchange").getAsJsonObject("receipts"); int n = 0;
        if (receipts != null) for (var e : receipts.entrySet()) if (e.getValue().getAsJsonObject().has("listingId")) n++;
        return n;
    }

    private JsonArray crew(JsonObject def) {
        JsonObject crews = shared().getAsJsonObject("crews"); String qid = def.get("id").getAsString();
        if (!crews.has(qid)) crews.add(qid, new JsonArray());
        return crews.getAsJsonArray(qid);
    }

    /** Level 1 from 0 XP (also for no counter), one more each 1000 XP; the journal and the briefing both read it. */
    static JsonObject level(JsonObject xp) {
        long value = xp == null ? 0 : xp.get("xp").getAsLong(); JsonObject view = new JsonObject();
        view.addProperty("xp", value); view.addProperty("level", 1 + value / 1000); view.addProperty("nextXP", (1 + value / 1000) * 1000); view.addProperty("percent", value % 1000 / 10);
        return view;
    }

    static int target(JsonObject def) { return def.has("target") ? def.get("target").getAsInt() : 1; }
    static void bump(JsonObject r) { r.addProperty("revision", r.get("revision").getAsInt() + 1); }
    static boolean yes(JsonObject o, String key) { return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean(); }
    static String str(JsonObject o, String key, String fallback) { return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback; }

    // Server-thread entry points, in QuestItems.
    UUID npc(Player player, String role) throws IOException { return items.npc(player, role); }
    void turnIn(Player player, String kind, JsonObject permit) throws IOException { items.turnIn(player, kind, permit); }
    JsonObject refitSnapshot(Player player) throws IOException { return items.snapshot(player); }
    boolean refit(Player player, JsonObject permit) throws IOException { return items.refit(player, permit); }
    void introduce(Player player, String kind, String role) throws IOException { items.introduce(player, kind, role); }
}
