package standin.jarvis;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Part of the JarvisTranslator stand-in: the Exchange. The seed's exchange.shared holds the
 * listings (id, title, seller, sellerUuid, quantity, priceMinor, item) and the kits; each player's
 * exchange profile holds the paid deliveries, the owed kits, the receipts by requestId and the
 * open permits. Items are kept as JSON (material, name, lore, item model, string persistent
 * data). Requests come on async threads, item moves on the server thread; all lock on the state.
 */
final class Exchange {
    private static final int PAGE = 24;
    private final JarvisTranslator plugin;

    Exchange(JarvisTranslator plugin) { this.plugin = plugin; }

    JsonObject request(UUID player, JsonObject input) throws IOException {
        synchronized (plugin.state) {
            JsonObject me = plugin.state.player(player, "exchange"), market = plugin.state.shared("exchange");
            String action = input.has("action") ? input.get("action").getAsString() : "";
            String requestId = input.has("requestId") ? input.get("requestId").getAsString() : null;
            switch (action) {
                case "read" -> {
                    boolean mine = input.has("mine") && input.get("mine").getAsBoolean();
                    List<JsonElement> rows = new ArrayList<>();
                    for (JsonElement e : market.getAsJsonArray("listings")) if (!mine || e.getAsJsonObject().get("sellerUuid").getAsString().equals(player.toString())) rows.add(e);
                    return page(rows, input, e -> e.deepCopy());
                }
                case "read_kits" -> { return page(market.getAsJsonArray("kits").asList(), input, e -> kitRow(e.getAsJsonObject())); }
                case "prepare_sale", "prepare_cancel" -> {
                    if (requestId == null) return rejected(400, "The request has no reference.");
                    JsonObject permits = me.getAsJsonObject("permits");
                    if (permits.has(requestId)) return permits.get(requestId).getAsJsonObject().deepCopy();
                    JsonObject permit = new JsonObject();
                    permit.addProperty("permitId", UUID.randomUUID().toString()); permit.addProperty("requestId", requestId); permit.addProperty("action", action);
                    if (action.equals("prepare_sale")) {
                        int amount = input.get("amount").getAsInt(); long price = input.get("priceMinor").getAsLong();
                        if (amount < 1 || amount > 64) return rejected(400, "List between 1 and 64 items.");
                        if (price < 1 || price > 100_000_000) return rejected(400, "Choose a price between 0.01 and 1000000.00 DM.");
                        permit.addProperty("amount", amount); permit.addProperty("priceMinor", price);
                    }
                    permits.add(requestId, permit);
                    return permit.deepCopy();
                }
                case "buy", "buy_kit" -> {
                    if (requestId == null) return rejected(400, "The purchase has no reference.");
                    JsonObject receipts = me.getAsJsonObject("receipts");
                    if (receipts.has(requestId)) return receipts.get(requestId).getAsJsonObject().deepCopy();
                    JsonObject receipt = action.equals("buy") ? buy(player, me, market, input) : buyKit(player, me, market, input);
                    if (receipt.has("rejectedStatus")) return receipt;
                    receipt.addProperty("requestId", requestId);
                    receipt.addProperty("reference", "EX-" + market.get("nextReference").getAsLong());
                    market.addProperty("nextReference", market.get("nextReference").getAsLong() + 1);
                    receipts.add(requestId, receipt);
                    return receipt.deepCopy();
                }
                case "pending" -> {
                    JsonArray pending = me.getAsJsonArray("deliveries").deepCopy();
                    me.getAsJsonArray("owedKits").forEach(kit -> pending.add(kit.deepCopy()));
                    JsonObject answer = new JsonObject(); answer.add("pending", pending);
                    return answer;
                }
                default -> { return rejected(400, "Unknown Exchange action."); }
            }
        }
    }

    /** Checks stock, price and balance, then pays the seller and queues the items for the buyer. */
    private JsonObject buy(UUID player, JsonObject me, JsonObject market, JsonObject input) throws IOException {
        JsonObject row = listing(market, input.get("listingId").getAsLong());
        if (row == null) return rejected(404, "This listing is no longer on the Exchange.");
        int amount = input.get("amount").getAsInt(), stock = row.get("quantity").getAsInt(); long price = row.get("priceMinor").getAsLong(), total = price * amount;
        if (row.get("sellerUuid").getAsString().equals(player.toString())) return rejected(409, "You cannot buy your own listing.");
        if (amount < 1 || amount > stock) return rejected(409, "Only " + stock + " items are still available.");
        if (input.get("priceMinor").getAsLong() != price) return rejected(409, "The price of this listing changed. Reopen the Exchange.");
        if (plugin.state.balance(player) < total) return rejected(402, "Insufficient central bank balance.");
        plugin.state.debit(player, total);
        plugin.state.credit(UUID.fromString(row.get("sellerUuid").getAsString()), total);
        // The Ordos trade incentive: Ordos buyers get 2% of the total back.
        long rebate = "ordos".equals(text(plugin.state.player(player, "house"), "selection")) ? total / 50 : 0;
        if (rebate > 0) plugin.state.credit(player, rebate);
        if (stock == amount) market.getAsJsonArray("listings").remove(row); else row.addProperty("quantity", stock - amount);
        JsonObject delivery = new JsonObject();
        delivery.addProperty("title", row.get("title").getAsString()); delivery.addProperty("amount", amount); delivery.add("item", row.get("item").deepCopy());
        me.getAsJsonArray("deliveries").add(delivery);
        JsonObject receipt = new JsonObject();
        receipt.addProperty("listingId", row.get("id").getAsLong()); receipt.addProperty("amount", amount); receipt.addProperty("totalMinor", total); receipt.addProperty("rebateMinor", rebate);
        return receipt;
    }

    /** Checks the kit's version, price and banking, then pays its organisation and owes the kit. */
    private JsonObject buyKit(UUID player, JsonObject me, JsonObject market, JsonObject input) throws IOException {
        JsonObject kit = null;
        for (JsonElement e : market.getAsJsonArray("kits")) if (e.getAsJsonObject().get("kitsetId").getAsString().equals(input.get("kitsetId").getAsString())) kit = e.getAsJsonObject();
        if (kit == null) return rejected(404, "This kit is no longer published.");
        if (!kit.get("purchaseAvailable").getAsBoolean()) return rejected(503, "Organisation banking is unavailable for this kit.");
        if (!kit.get("listingVersion").equals(input.get("listingVersion")) || !kit.get("priceMinor").equals(input.get("priceMinor"))) return rejected(409, "This kit was republished. Reopen the kit catalogue.");
        long total = kit.get("priceMinor").getAsLong();
        if (plugin.state.balance(player) < total) return rejected(402, "Insufficient central bank balance.");
        plugin.state.debit(player, total);
        plugin.state.credit(UUID.fromString(kit.get("sellerUuid").getAsString()), total);
        JsonObject owed = new JsonObject();
        owed.addProperty("title", kit.get("title").getAsString()); owed.add("items", kit.get("items").deepCopy());
        me.getAsJsonArray("owedKits").add(owed);
        JsonObject receipt = new JsonObject();
        receipt.addProperty("kitsetId", kit.get("kitsetId").getAsString()); receipt.addProperty("totalMinor", total);
        return receipt;
    }

    /** The row's item, one of it, as the menu shows it. */
    ItemStack icon(JsonObject row) { return item(row.getAsJsonObject("item"), 1); }

    /** Takes the items from the slot, which must still hold the expected item, and lists them. */
    long publish(Player player, JsonObject permit, UUID request, ItemStack expected, int slot, int amount, long price) throws IOException {
        synchronized (plugin.state) {
            JsonObject me = plugin.state.player(player.getUniqueId(), "exchange"), market = plugin.state.shared("exchange");
            JsonObject held = me.getAsJsonObject("permits").getAsJsonObject(request.toString());
            if (held == null || !held.get("action").getAsString().equals("prepare_sale") || !held.get("permitId").equals(permit.get("permitId"))
                    || held.get("amount").getAsInt() != amount || held.get("priceMinor").getAsLong() != price) throw new IOException("This listing permit is no longer valid. Confirm the listing again.");
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack == null || stack.isEmpty() || !describe(stack).equals(describe(expected)) || stack.getAmount() < amount) throw new IOException("The listed item is no longer in that slot. Hold it and try again.");
            if (stack.getAmount() == amount) player.getInventory().setItem(slot, null); else stack.setAmount(stack.getAmount() - amount);
            me.getAsJsonObject("permits").remove(request.toString());
            long id = market.get("nextId").getAsLong();
            market.addProperty("nextId", id + 1);
            JsonObject item = describe(expected), row = new JsonObject();
            row.addProperty("id", id); row.addProperty("title", item.has("name") ? item.get("name").getAsString() : title(expected.getType()));
            row.addProperty("seller", player.getName()); row.addProperty("sellerUuid", player.getUniqueId().toString());
            row.addProperty("quantity", amount); row.addProperty("priceMinor", price); row.add("item", item);
            market.getAsJsonArray("listings").add(row);
            return id;
        }
    }

    /** Removes the seller's listing and returns its unsold items; what doesn't fit is queued for delivery. */
    int cancel(Player player, JsonObject permit, UUID request, long id) throws IOException {
        synchronized (plugin.state) {
            JsonObject me = plugin.state.player(player.getUniqueId(), "exchange"), market = plugin.state.shared("exchange");
            JsonObject held = me.getAsJsonObject("permits").getAsJsonObject(request.toString());
            if (held == null || !held.get("action").getAsString().equals("prepare_cancel") || !held.get("permitId").equals(permit.get("permitId"))) throw new IOException("This withdrawal permit is no longer valid. Try again.");
            JsonObject row = listing(market, id);
            if (row == null) throw new IOException("This listing is no longer on the Exchange.");
            if (!row.get("sellerUuid").getAsString().equals(player.getUniqueId().toString())) throw new IOException("Only the seller can withdraw this listing.");
            me.getAsJsonObject("permits").remove(request.toString());
            market.getAsJsonArray("listings").remove(row);
            int amount = row.get("quantity").getAsInt(), left = 0;
            for (ItemStack rest : player.getInventory().addItem(item(row.getAsJsonObject("item"), amount)).values()) left += rest.getAmount();
            if (left > 0) {
                JsonObject delivery = new JsonObject();
                delivery.addProperty("title", row.get("title").getAsString()); delivery.addProperty("amount", left); delivery.add("item", row.get("item").deepCopy());
                me.getAsJsonArray("deliveries").add(delivery);
            }
            return amount;
        }
    }

    /** Moves queued items into free space, then each owed kit that fits whole; answers the count of items moved. */
    int deliver(Player player) {
        synchronized (plugin.state) {
            JsonArray deliveries = plugin.state.player(player.getUniqueId(), "exchange").getAsJsonArray("deliveries");
            int delivered = 0;
            for (JsonElement e : List.copyOf(deliveries.asList())) {
                JsonObject entry = e.getAsJsonObject(); int amount = entry.get("amount").getAsInt(), left = 0;
                for (ItemStack rest : player.getInventory().addItem(item(entry.getAsJsonObject("item"), amount)).values()) left += rest.getAmount();
                delivered += amount - left;
                if (left == 0) deliveries.remove(entry); else entry.addProperty("amount", left);
            }
            return delivered + kits(player);
        }
    }

    /** Delivers the owed kits; a kit that doesn't fit whole stays owed and is refused with a message. */
    void refreshKits(Player player) throws IOException {
        synchronized (plugin.state) {
            kits(player);
            if (!plugin.state.player(player.getUniqueId(), "exchange").getAsJsonArray("owedKits").isEmpty()) throw new IOException("Make room for the complete kit.");
        }
    }

    private int kits(Player player) {
        JsonArray owed = plugin.state.player(player.getUniqueId(), "exchange").getAsJsonArray("owedKits");
        int delivered = 0;
        for (JsonElement e : List.copyOf(owed.asList())) {
            JsonArray items = e.getAsJsonObject().getAsJsonArray("items");
            if (free(player.getInventory()) < items.size()) continue;
            for (JsonElement i : items) { int n = i.getAsJsonObject().get("amount").getAsInt(); player.getInventory().addItem(item(i.getAsJsonObject(), n)); delivered += n; }
            owed.remove(e);
        }
        return delivered;
    }

    private static int free(PlayerInventory inventory) {
        ItemStack[] contents = inventory.getContents(); int free = 0;
        for (int i = 0; i < Math.min(36, contents.length); i++) if (contents[i] == null || contents[i].isEmpty()) free++;
        return free;
    }

    private static JsonObject page(List<JsonElement> rows, JsonObject input, java.util.function.UnaryOperator<JsonElement> row) {
        int page = Math.max(0, input.has("page") ? input.get("page").getAsInt() : 0);
        JsonArray listings = new JsonArray();
        for (int i = page * PAGE; i < Math.min(rows.size(), (page + 1) * PAGE); i++) listings.add(row.apply(rows.get(i)));
        JsonObject answer = new JsonObject();
        answer.add("listings", listings); answer.addProperty("page", page); answer.addProperty("hasNext", rows.size() > (page + 1) * PAGE);
        return answer;
    }

    /** A kit as the catalogue shows it: its item count in place of its contents. */
    private static JsonObject kitRow(JsonObject kit) {
        JsonObject row = kit.deepCopy(); int items = 0;
        for (JsonElement i : kit.getAsJsonArray("items")) items += i.getAsJsonObject().get("amount").getAsInt();
        row.remove("items"); row.addProperty("items", items);
        return row;
    }

    private static JsonObject listing(JsonObject market, long id) {
        for (JsonElement e : market.getAsJsonArray("listings")) if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject rejected(int status, String message) {
        JsonObject answer = new JsonObject(); answer.addProperty("rejectedStatus", status); answer.addProperty("message", message); return answer;
    }

    private static String text(JsonObject o, String key) { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null; }

    private static String title(Material material) {
        StringBuilder out = new StringBuilder();
        for (String word : material.name().toLowerCase().split("_")) out.append(out.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        return out.toString();
    }

    /** The item as JSON: material, and name, lore, item model and string persistent data where it has them. */
    private static JsonObject describe(ItemStack stack) {
        JsonObject item = new JsonObject(); item.addProperty("material", stack.getType().name());
        ItemMeta meta = stack.getItemMeta(); if (meta == null) return item;
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        if (meta.hasDisplayName()) item.addProperty("name", plain.serialize(meta.displayName()));
        if (meta.hasLore()) { JsonArray lore = new JsonArray(); meta.lore().forEach(line -> lore.add(plain.serialize(line))); item.add("lore", lore); }
        if (meta.hasItemModel()) item.addProperty("model", meta.getItemModel().toString());
        PersistentDataContainer data = meta.getPersistentDataContainer(); JsonObject values = new JsonObject();
        for (NamespacedKey key : data.getKeys()) if (data.has(key, PersistentDataType.STRING)) values.addProperty(key.toString(), data.get(key, PersistentDataType.STRING));
        if (!values.isEmpty()) item.add("data", values);
        return item;
    }

    /** Builds amount of the described item; an unknown material is refused. */
    private static ItemStack item(JsonObject item, int amount) {
        Material material = Material.matchMaterial(item.get("material").getAsString());
        if (material == null) throw new IllegalArgumentException("Unknown material " + item.get("material").getAsString());
        ItemStack stack = new ItemStack(material, amount); if (!item.has("name") && !item.has("lore") && !item.has("model") && !item.has("data")) return stack;
        ItemMeta meta = stack.getItemMeta();
        if (item.has("name")) meta.displayName(Component.text(item.get("name").getAsString()));
        if (item.has("lore")) meta.lore(item.getAsJsonArray("lore").asList().stream().map(line -> (Component) Component.text(line.getAsString())).toList());
        if (item.has("model")) meta.setItemModel(key(item.get("model").getAsString()));
        if (item.has("data")) for (var e : item.getAsJsonObject("data").entrySet()) {
            meta.getPersistentDataContainer().set(key(e.getKey()), PersistentDataType.STRING, e.getValue().getAsString());
        }
        stack.setItemMeta(meta);
        return stack;
    }

    private static NamespacedKey key(String text) { String[] part = text.split(":", 2); return new NamespacedKey(part[0], part[1]); }
}
