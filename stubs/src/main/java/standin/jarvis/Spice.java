package standin.jarvis;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;

/**
 * Part of the JarvisTranslator stand-in: the spice buyers. The seed's spice.shared holds the spice
 * items (material and raw-spice units each), the persistent-data key and value that mark contraband spice and
 * each buyer's price, Trust levy and required introduction flag; a player's spice profile holds the
 * requests by requestId (prepared, sold, settled). The Guild buys spice without the contraband mark,
 * the smuggler only spice with it. Requests come on async threads, the count and the sale on the
 * server thread; all of it locks on the state.
 */
final class Spice {
    private final JarvisTranslator plugin;

    Spice(JarvisTranslator plugin) { this.plugin = plugin; }

    /** prepare, settle and pending. */
    JsonObject request(UUID player, JsonObject input) {
        synchronized (plugin.state) {
            JsonObject requests = plugin.state.player(player, "spice").getAsJsonObject("requests"), shared = plugin.state.shared("spice");
            String action = text(input, "action"), id = text(input, "requestId");
            if ("pending".equals(action)) {
                JsonArray pending = new JsonArray();
                for (var e : requests.entrySet()) if ("sold".equals(text(e.getValue().getAsJsonObject(), "state"))) pending.add(e.getKey());
                JsonObject answer = new JsonObject(); answer.add("pending", pending);
                return answer;
            }
            if (id == null) return rejected(400, "The spice request has no reference.");
            JsonObject held = requests.getAsJsonObject(id);
            if ("prepare".equals(action)) {
                if (held != null) return held.deepCopy();
                String channel = text(input, "channel");
                JsonObject buyer = channel == null ? null : shared.getAsJsonObject("buyers").getAsJsonObject(channel);
                int amount = input.has("amount") ? input.get("amount").getAsInt() : 0;
                if (buyer == null) return rejected(400, "Unknown spice buyer.");
                if (!input.has("confirmed") || !input.get("confirmed").getAsBoolean() || amount < 1) return rejected(400, "Confirm a sale of at least one spice.");
                JsonObject flags = plugin.state.player(player, "flags");
                if (buyer.has("flag") && !(flags.has(text(buyer, "flag")) && flags.get(text(buyer, "flag")).getAsBoolean())) return rejected(403, text(buyer, "refusal"));
                JsonObject permit = new JsonObject();
                permit.addProperty("permitId", UUID.randomUUID().toString()); permit.addProperty("requestId", id);
                permit.add("channel", input.get("channel")); permit.addProperty("amount", amount);
                permit.add("priceMinor", buyer.get("priceMinor")); permit.add("levyPercent", buyer.get("levyPercent"));
                permit.addProperty("state", "prepared");
                requests.add(id, permit);
                return permit.deepCopy();
            }
            if ("settle".equals(action)) {
                if (held == null) return rejected(404, "No such spice sale.");
                if ("prepared".equals(text(held, "state"))) return rejected(409, "This spice sale was not confirmed; nothing is payable.");
                if ("sold".equals(text(held, "state"))) {
                    long gross = held.get("amount").getAsLong() * held.get("priceMinor").getAsLong(), levy = gross * held.get("levyPercent").getAsLong() / 100;
                    plugin.state.credit(player, gross - levy);
                    held.addProperty("grossMinor", gross); held.addProperty("levyMinor", levy); held.addProperty("netMinor", gross - levy);
                    held.addProperty("state", "settled");
                }
                return held.deepCopy();
            }
            return rejected(400, "Unknown spice action.");
        }
    }

    /** Raw-spice units in the player's inventory that this buyer takes. */
    int count(Player player, String channel) {
        synchronized (plugin.state) {
            int units = 0;
            for (ItemStack stack : player.getInventory().getContents()) units += units(stack, channel) * (stack == null ? 0 : stack.getAmount());
            return units;
        }
    }

    /** Removes exactly the permit's units of the buyer's spice, then marks the request sold. */
    void sell(Player player, JsonObject permit) throws IOException {
        synchronized (plugin.state) {
            JsonObject held = permit == null || text(permit, "requestId") == null ? null
                    : plugin.state.player(player.getUniqueId(), "spice").getAsJsonObject("requests").getAsJsonObject(text(permit, "requestId"));
            if (held == null || !held.get("permitId").equals(permit.get("permitId"))) throw new IOException("This spice permit is not valid.");
            if (!"prepared".equals(text(held, "state"))) throw new IOException("This spice sale was already confirmed.");
            String channel = text(held, "channel"); PlayerInventory inventory = player.getInventory();
            int[] take = new int[inventory.getSize()]; int left = held.get("amount").getAsInt();
            for (int slot = 0; slot < take.length && left > 0; slot++) {
                ItemStack stack = inventory.getItem(slot); int unit = units(stack, channel);
                if (unit == 0 || unit > left) continue;
                take[slot] = Math.min(stack.getAmount(), left / unit); left -= take[slot] * unit;
            }
            if (left > 0) throw new IOException("Your spice inventory changed. Review the sale again.");
            for (int slot = 0; slot < take.length; slot++) if (take[slot] > 0) {
                ItemStack stack = inventory.getItem(slot);
                if (stack.getAmount() == take[slot]) inventory.setItem(slot, null); else stack.setAmount(stack.getAmount() - take[slot]);
            }
            held.addProperty("state", "sold");
        }
    }

    /** Units one item of this stack is worth to the buyer: 0 when it isn't spice or the buyer doesn't take it. */
    private int units(ItemStack stack, String channel) {
        JsonObject shared = plugin.state.shared("spice"), units = shared.getAsJsonObject("units");
        if (stack == null || !units.has(stack.getType().name()) || !shared.getAsJsonObject("buyers").has(channel)) return 0;
        JsonObject mark = shared.getAsJsonObject("contraband"); String[] key = text(mark, "key").split(":", 2);
        boolean contraband = stack.hasItemMeta() && text(mark, "value").equals(stack.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(key[0], key[1]), PersistentDataType.STRING));
        return contraband == "smuggler".equals(channel) ? units.get(stack.getType().name()).getAsInt() : 0;
    }

    private static JsonObject rejected(int status, String message) {
        JsonObject answer = new JsonObject(); answer.addProperty("rejectedStatus", status); answer.addProperty("message", message); return answer;
    }

    private static String text(JsonObject o, String key) { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null; }
}
