package standin.jarvis;

import static standin.jarvis.Quests.str;
import static standin.jarvis.Quests.yes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Part of the JarvisTranslator stand-in: the quest work done on the server thread. It finds quest
 * NPCs near the player, applies prepared turn-in permits (checks the NPC and the items, moves the
 * items, advances the quest), refits held originals and records introductions. Items are JSON as
 * in the Exchange: material, amount, name, lore and string persistent data ("data"); a required
 * item matches on material and data. The stand-in's own tags use the namespace "jarvis".
 */
final class QuestItems {
    private static final NamespacedKey QUEST_NPC = new NamespacedKey("welvelio", "quest_npc"), QUARTERMASTER = new NamespacedKey("welvelio", "quartermaster");
    private static final Map<String, String> PREPARED = Map.of("refine", "prepare_refine", "research", "prepare_research", "husbandry", "prepare_husbandry_turnin",
            "supply", "prepare_pol_supply", "cargo", "prepare_pol_cargo", "starter_kit", "prepare_starter");
    private final JarvisTranslator plugin;
    private final Quests quests;

    QuestItems(JarvisTranslator plugin, Quests quests) { this.plugin = plugin; this.quests = quests; }

    /**
     * The UUID of that contact within 8 blocks. The refiner is an Arrakis smuggler (Esmar Tuek on
     * Arrakis); the starter is Gurney Halleck, the Quartermaster, who also stands for gurney_halleck.
     */
    UUID npc(Player p, String role) throws IOException {
        String key = role.equals("refiner") ? "esmar_tuek" : role.equals("starter") ? "gurney_halleck" : role;
        if (!role.equals("refiner") || p.getWorld().getName().equals("arrakis")) for (Entity e : p.getNearbyEntities(8, 8, 8)) {
            PersistentDataContainer d = e.getPersistentDataContainer();
            if (key.equals("gurney_halleck") ? d.has(QUARTERMASTER, PersistentDataType.BYTE) : key.equals(d.get(QUEST_NPC, PersistentDataType.STRING))) return e.getUniqueId();
        }
        if (role.equals("refiner")) throw new IOException("Visit an Arrakis Smuggler first.");
        String name; synchronized (plugin.state) { name = str(quests.shared().getAsJsonObject("contacts").getAsJsonObject(key), "name", key.replace('_', ' ')); }
        throw new IOException("Stand within 8 blocks of " + name + ".");
    }

    /** Applies a prepared permit once: the contact must be near, the items carried; then they move and the quest advances. */
    void turnIn(Player p, String kind, JsonObject given) throws IOException {
        synchronized (plugin.state) {
            UUID id = p.getUniqueId(); JsonObject pm = permit(id, given, PREPARED.get(kind));
            JsonObject def = quests.def(str(pm, "definitionId", "")), r = quests.record(id, def);
            boolean active = "active".equals(str(r, "state", "")), obtain = "obtain".equals(str(pm, "operation", ""));
            if (!active && !quests.canStart(id, def) && !obtain) throw new IOException("This mission is not open for turn-ins.");
            int progress = Quests.target(def);
            switch (kind) {
                case "refine" -> { near(p, "refiner", pm); JsonObject refine = def.getAsJsonObject("refine"); swap(p, refine.getAsJsonArray("items"), refine.getAsJsonArray("gives")); progress = 1; }
                case "research" -> { near(p, "starter", pm); swap(p, def.getAsJsonObject("research").getAsJsonArray("items"), null); }
                case "supply" -> { JsonObject s = def.getAsJsonObject("supply"); near(p, s.get("role").getAsString(), pm);
                    swap(p, needs(s.get("material").getAsString(), s.get("quantity").getAsInt()), null); }
                case "husbandry" -> {
                    // Partial turn-ins count: what is carried, up to what the quest still needs.
                    near(p, "shadout_mapes", pm); int have = count(p, needs("COOKED_RABBIT", 1).get(0).getAsJsonObject());
                    progress = Math.min(have, Quests.target(def) - r.get("progress").getAsInt());
                    if (progress <= 0) throw new IOException("Carry genuine cooked Jerboa meat (cooked rabbit).");
                    swap(p, needs("COOKED_RABBIT", progress), null);
                }
                case "cargo" -> progress = cargo(p, pm, def, r);
                default -> progress = starter(p, pm, def, r);
            }
            if (!"active".equals(str(r, "state", "")) && quests.canStart(id, def)) quests.start(id, def);
            if (progress > 0) quests.advance(def, r, progress);
            quests.record(id, def); pm.addProperty("used", true);
        }
    }

    /** seal takes the supplies and gives the parcel, pickup gives it, deliver takes it at the far contact. */
    private int cargo(Player p, JsonObject pm, JsonObject def, JsonObject r) throws IOException {
        JsonObject c = def.getAsJsonObject("cargo"); String phase = str(pm, "phase", ""), qid = def.get("id").getAsString();
        if (!phase.equals(str(r, "cargo", ""))) throw new IOException("This cargo has moved on. Refresh the mission.");
        JsonObject parcel = c.getAsJsonObject("parcel").deepCopy(), data = new JsonObject(); data.addProperty("jarvis:cargo", p.getUniqueId() + ":" + qid); parcel.add("data", data);
        JsonArray one = new JsonArray(); one.add(parcel);
        JsonObject pair = r.has("pairId") ? quests.shared().getAsJsonObject("pairs").getAsJsonObject(r.get("pairId").getAsString()) : null;
        JsonObject partner = pair == null ? null : quests.record(UUID.fromString(pair.get("to").getAsString()), def);
        if (!phase.equals("deliver")) {
            near(p, c.get("role").getAsString(), pm);
            if (!p.getWorld().getName().equals(str(c, "from", ""))) throw new IOException("Meet this contact on " + str(c, "from", "").replace('_', ' ') + ".");
            swap(p, phase.equals("seal") ? c.getAsJsonArray("items") : null, one);
            r.addProperty("cargo", "deliver"); Quests.bump(r);
            if (partner != null) { partner.addProperty("cargo", "escort"); Quests.bump(partner); }
            return 0;
        }
        near(p, c.get("deliver").getAsString(), pm);
        if (!p.getWorld().getName().equals(str(c, "to", ""))) throw new IOException("Take the assigned Guild route first.");
        swap(p, one, null);
        if (partner != null) quests.advance(def, partner, Quests.target(def));
        return Quests.target(def);
    }

    /** obtain issues the House T0 kit once; parts turns four materials into repair parts; repair takes the worn kit and the parts. */
    private int starter(Player p, JsonObject pm, JsonObject def, JsonObject r) throws IOException {
        JsonObject s = quests.shared().getAsJsonObject("starter"); JsonArray kit = s.getAsJsonArray("kit");
        switch (str(pm, "operation", "")) {
            case "obtain" -> {
                if (yes(quests.flags(p.getUniqueId()), "starterKit")) throw new IOException("One original kit per account and season: yours was issued.");
                swap(p, null, kit); quests.flags(p.getUniqueId()).addProperty("starterKit", true); return 0;
            }
            case "parts" -> { swap(p, s.getAsJsonArray("materials"), s.getAsJsonArray("parts")); return 0; }
            default -> { JsonArray worn = new JsonArray(); for (int i = 0; i < 4; i++) worn.add(kit.get(i)); worn.addAll(s.getAsJsonArray("parts"));
                swap(p, worn, null); return Quests.target(def); }
        }
    }

    /** Owes the intact kit after the repair is claimed; the Exchange's refreshKits delivers it. */
    void oweIntactKit(UUID id) {
        JsonObject owed = new JsonObject(), exchange = plugin.state.player(id, "exchange"); JsonArray items = new JsonArray();
        JsonArray kit = quests.shared().getAsJsonObject("starter").getAsJsonArray("kit");
        for (int i = 0; i < 4; i++) { JsonObject item = kit.get(i).getAsJsonObject().deepCopy(); JsonArray lore = new JsonArray(); lore.add("Common · MK 0"); lore.add("Durability 100%"); item.add("lore", lore); items.add(item); }
        owed.addProperty("title", "Intact House T0 kit"); owed.add("items", items);
        if (!exchange.has("owedKits")) exchange.add("owedKits", new JsonArray());
        exchange.getAsJsonArray("owedKits").add(owed);
    }

    /** The held item as the refit reviews it. */
    JsonObject snapshot(Player p) throws IOException {
        ItemStack held = p.getInventory().getItemInMainHand();
        if (held == null || held.getType().isAir()) throw new IOException("Hold your original near Gurney’s quartermaster.");
        JsonObject s = new JsonObject(); ItemMeta m = held.getItemMeta(); PersistentDataContainer d = m.getPersistentDataContainer();
        s.addProperty("material", held.getType().name()); s.addProperty("amount", held.getAmount()); s.addProperty("slot", p.getInventory().getHeldItemSlot());
        if (m.hasDisplayName()) s.addProperty("name", PlainTextComponentSerializer.plainText().serialize(m.displayName()));
        for (String k : List.of("original", "mk")) if (d.has(key("jarvis:" + k), PersistentDataType.STRING)) s.addProperty(k, d.get(key("jarvis:" + k), PersistentDataType.STRING));
        return s;
    }

    /** Refits the reviewed original with the organisation's MK and rarity, taking its templates; false if already applied. */
    boolean refit(Player p, JsonObject given) throws IOException {
        synchronized (plugin.state) {
            JsonObject pm = given == null ? null : quests.permits.get(str(given, "permit", ""));
            if (pm == null || !"prepare_refit".equals(str(pm, "action", "")) || !p.getUniqueId().toString().equals(str(pm, "player", ""))) throw new IOException("Refit not confirmed. Reopen the workshop.");
            if (yes(pm, "used")) return false;
            if (pm.get("expiresAt").getAsLong() < System.currentTimeMillis()) throw new IOException("The review expired. Reopen the workshop.");
            near(p, "starter", pm);
            JsonObject snap = pm.getAsJsonObject("snapshot"), out = pm.getAsJsonObject("plan").getAsJsonObject("output"), owner = pm.getAsJsonObject("owner");
            ItemStack held = p.getInventory().getItemInMainHand();
            if (held == null || !held.getType().name().equals(str(snap, "material", "")) || !str(snap, "original", "").equals(held.getItemMeta().getPersistentDataContainer().get(key("jarvis:original"), PersistentDataType.STRING)))
                throw new IOException("Hold the same original you reviewed.");
            JsonArray templates = new JsonArray();
            for (JsonElement t : owner.getAsJsonArray("templates")) { JsonObject need = needs("NETHERITE_UPGRADE_SMITHING_TEMPLATE", 1).get(0).getAsJsonObject(), data = new JsonObject();
                data.add("jarvis:item", t); need.add("data", data); templates.add(need); }
            swap(p, templates, null);
            held = p.getInventory().getItemInMainHand(); ItemMeta m = held.getItemMeta();
            String name = str(snap, "name", held.getType().name().toLowerCase().replace('_', ' ')), mark = out.get("equipmentMark").getAsString(), quality = out.get("quality").getAsString();
            m.displayName(Component.text((name.contains(" MK ") ? name.substring(0, name.indexOf(" MK ")) : name) + " MK " + mark, NamedTextColor.LIGHT_PURPLE));
            m.lore(List.of(Component.text(owner.get("label").getAsString() + " · " + quality.replace('_', ' '), NamedTextColor.LIGHT_PURPLE), Component.text("Original identity retained", NamedTextColor.GRAY)));
            m.getPersistentDataContainer().set(key("jarvis:mk"), PersistentDataType.STRING, mark);
            held.setItemMeta(m); p.getInventory().setItemInMainHand(held);
            quests.me(p.getUniqueId()).addProperty("refitUntil", System.currentTimeMillis() + 60_000); pm.addProperty("used", true);
            return true;
        }
    }

    /** Records an introduction flag: the House one only at the player's own mentor, the smuggler one at Esmar Tuek. */
    void introduce(Player p, String kind, String role) throws IOException {
        synchronized (plugin.state) {
            UUID id = p.getUniqueId(); String house = quests.house(id);
            if (kind.equals("house") && (house == null || !role.equals(quests.shared().getAsJsonObject("mentors").get(house).getAsString())))
                throw new IOException("Return to your matching House Mentat.");
            if (!kind.equals("citizen")) npc(p, kind.equals("house") ? role : "esmar_tuek");
            quests.flags(id).addProperty(kind, true);
            if (kind.equals("smuggler")) quests.flags(id).addProperty("smugglerAt", System.currentTimeMillis());
        }
    }

    private JsonObject permit(UUID id, JsonObject given, String action) throws IOException {
        JsonObject pm = given == null ? null : quests.permits.get(str(given, "permit", ""));
        if (pm == null || !str(pm, "action", "").equals(action) || !id.toString().equals(str(pm, "player", ""))) throw new IOException("This turn-in was not prepared. Reopen the quest.");
        if (yes(pm, "used")) throw new IOException("This turn-in was already applied.");
        if (pm.get("expiresAt").getAsLong() < System.currentTimeMillis()) throw new IOException("This turn-in expired. Reopen the quest.");
        return pm;
    }

    /** The contact the permit was prepared with must still be within 8 blocks. */
    private void near(Player p, String role, JsonObject pm) throws IOException {
        if (!npc(p, role).toString().equals(str(pm, "npcUuid", ""))) throw new IOException("Return to the contact you spoke with.");
    }

    private static JsonArray needs(String material, int amount) {
        JsonArray list = new JsonArray(); JsonObject need = new JsonObject();
        need.addProperty("material", material); need.addProperty("amount", amount); list.add(need);
        return list;
    }

    /** Takes the required items and gives the others; refuses before anything moves when one is short or there is no room. */
    private static void swap(Player p, JsonArray take, JsonArray give) throws IOException {
        ItemStack[] c = p.getInventory().getContents(); int free = 0;
        for (int i = 0; i < Math.min(36, c.length); i++) if (c[i] == null || c[i].getType().isAir()) free++;
        if (give != null && free < give.size()) throw new IOException("Make room for " + give.size() + " items.");
        List<JsonObject> needs = new ArrayList<>(); if (take != null) take.forEach(e -> needs.add(e.getAsJsonObject()));
        for (JsonObject n : needs) if (count(p, n) < n.get("amount").getAsInt())
            throw new IOException("Bring " + n.get("amount").getAsInt() + " × " + str(n, "name", n.get("material").getAsString().toLowerCase().replace('_', ' ')) + " (you carry " + count(p, n) + ").");
        for (JsonObject n : needs) {
            int left = n.get("amount").getAsInt(); c = p.getInventory().getContents();
            for (int i = 0; i < c.length && left > 0; i++) if (matches(c[i], n)) {
                int k = Math.min(left, c[i].getAmount()); left -= k;
                ItemStack rest = c[i].clone(); rest.setAmount(c[i].getAmount() - k); p.getInventory().setItem(i, rest.getAmount() == 0 ? null : rest);
            }
        }
        if (give != null) for (JsonElement e : give) p.getInventory().addItem(stack(e.getAsJsonObject()));
    }

    private static int count(Player p, JsonObject need) {
        int n = 0; for (ItemStack s : p.getInventory().getContents()) if (matches(s, need)) n += s.getAmount(); return n;
    }

    private static boolean matches(ItemStack s, JsonObject need) {
        if (s == null || !s.getType().name().equals(need.get("material").getAsString())) return false;
        if (!need.has("data")) return true;
        PersistentDataContainer d = s.getItemMeta().getPersistentDataContainer();
        for (var e : need.getAsJsonObject("data").entrySet()) if (!e.getValue().getAsString().equals(d.get(key(e.getKey()), PersistentDataType.STRING))) return false;
        return true;
    }

    private static ItemStack stack(JsonObject item) {
        ItemStack s = new ItemStack(Material.matchMaterial(item.get("material").getAsString()), item.has("amount") ? item.get("amount").getAsInt() : 1); ItemMeta m = s.getItemMeta();
        if (item.has("name")) m.displayName(Component.text(item.get("name").getAsString()));
        if (item.has("lore")) m.lore(item.getAsJsonArray("lore").asList().stream().map(line -> (Component) Component.text(line.getAsString())).toList());
        if (item.has("data")) for (var e : item.getAsJsonObject("data").entrySet()) m.getPersistentDataContainer().set(key(e.getKey()), PersistentDataType.STRING, e.getValue().getAsString());
        s.setItemMeta(m); return s;
    }

    private static NamespacedKey key(String text) { String[] part = text.split(":", 2); return new NamespacedKey(part[0], part[1]); }
}
