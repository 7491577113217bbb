package standin.jarvis;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Part of the JarvisTranslator stand-in: saved item designs, item lore and the Imperial Codex item.
 * The seed's designs.shared holds the saved designs (id, revisions with name, material, kind, facts,
 * lore and item model) and the codex's definition; a player's designs profile counts the codex
 * items built for the player and the inventory announcements. The preview request comes on an
 * async thread, the item building on the server thread.
 */
final class Designs {
    private final JarvisTranslator plugin;

    Designs(JarvisTranslator plugin) { this.plugin = plugin; }

    /** The saved design's revision, as the website editor saved it. */
    JsonObject preview(UUID player, UUID id, int revision) throws IOException {
        synchronized (plugin.state) {
            for (JsonElement e : plugin.state.shared("designs").getAsJsonArray("saved")) {
                JsonObject design = e.getAsJsonObject();
                if (!design.get("id").getAsString().equals(id.toString())) continue;
                List<JsonElement> revisions = design.getAsJsonArray("revisions").asList();
                for (JsonElement r : revisions) if (r.getAsJsonObject().get("revision").getAsInt() == revision) {
                    JsonObject answer = r.getAsJsonObject().deepCopy();
                    answer.add("id", design.get("id")); answer.addProperty("currentRevision", revisions.size());
                    return answer;
                }
                throw new IOException("Revision " + revision + " of this design was not saved. Its current revision is " + revisions.size() + ".");
            }
            throw new IOException("No saved design has this id. Save it in the website editor first.");
        }
    }

    /** The preview item: the design's material, name, lore and facts; its item model only with panels. */
    ItemStack build(Player player, JsonObject data, boolean panels) {
        Material material = Material.matchMaterial(data.get("material").getAsString());
        if (material == null) throw new IllegalArgumentException("This saved design uses an unknown item material.");
        List<String> values = new ArrayList<>();
        if (data.has("lore")) data.getAsJsonArray("lore").forEach(line -> values.add(line.getAsString()));
        Map<String, String> facts = new TreeMap<>();
        if (data.has("facts")) data.getAsJsonObject("facts").entrySet().forEach(f -> facts.put(f.getKey(), f.getValue().getAsString()));
        ItemStack item = lore(new ItemStack(material), data.get("kind").getAsString(), data.get("name").getAsString(),
                "Saved design · revision " + data.get("revision").getAsInt() + " of " + data.get("currentRevision").getAsInt(), facts,
                "Preview only. This view cannot issue items.", String.join("\n", values));
        if (panels && data.has("model")) model(item, data.get("model").getAsString());
        return item;
    }

    /** A copy of the item named with the title; its lore: kind, notice, facts in key order, values, footer. */
    ItemStack lore(ItemStack item, String kind, String title, String notice, Map<?, ?> facts, String footer, String values) {
        ItemStack copy = item.clone(); ItemMeta meta = copy.getItemMeta();
        List<Component> lines = new ArrayList<>();
        lines.add(Component.text(kind, NamedTextColor.DARK_AQUA));
        if (notice != null) lines.add(Component.text(notice, NamedTextColor.GRAY));
        Map<String, String> sorted = new TreeMap<>();
        if (facts != null) facts.forEach((k, v) -> sorted.put(String.valueOf(k), String.valueOf(v)));
        sorted.forEach((k, v) -> lines.add(Component.text(k + ": " + v, NamedTextColor.WHITE)));
        if (values != null && !values.isEmpty()) for (String line : values.split("\n")) lines.add(Component.text(line, NamedTextColor.YELLOW));
        if (footer != null) lines.add(Component.text(footer, NamedTextColor.DARK_GRAY));
        meta.displayName(Component.text(title, NamedTextColor.GOLD)); meta.lore(lines);
        copy.setItemMeta(meta);
        return copy;
    }

    /** The Imperial Codex as the seed defines it, with its executableitems id and the holder's name. */
    ItemStack codex(Player player) {
        synchronized (plugin.state) {
            JsonObject codex = plugin.state.shared("designs").getAsJsonObject("codex"), me = plugin.state.player(player.getUniqueId(), "designs");
            Map<String, String> facts = new TreeMap<>();
            codex.getAsJsonObject("facts").entrySet().forEach(f -> facts.put(f.getKey(), f.getValue().getAsString()));
            facts.put("Holder", player.getName());
            ItemStack item = lore(new ItemStack(Material.matchMaterial(codex.get("material").getAsString())), codex.get("kind").getAsString(),
                    codex.get("title").getAsString(), codex.get("notice").getAsString(), facts, codex.get("footer").getAsString(), null);
            ItemMeta meta = item.getItemMeta();
            meta.getPersistentDataContainer().set(new NamespacedKey("executableitems", "ei-id"), PersistentDataType.STRING, codex.get("executableId").getAsString());
            item.setItemMeta(meta);
            if (codex.has("model")) model(item, codex.get("model").getAsString());
            me.addProperty("codexBuilt", me.get("codexBuilt").getAsInt() + 1);
            return item;
        }
    }

    /** What ExecutableItems is told when an item lands in an inventory: logged and counted. */
    void announce(Player player, ItemStack item, int slot) {
        String name = item.hasItemMeta() && item.getItemMeta().hasDisplayName() ? PlainTextComponentSerializer.plainText().serialize(item.getItemMeta().displayName()) : item.getType().name();
        synchronized (plugin.state) {
            JsonObject me = plugin.state.player(player.getUniqueId(), "designs");
            me.addProperty("announced", me.get("announced").getAsInt() + 1);
        }
        plugin.getLogger().info("ExecutableItems: " + name + " added to " + player.getName() + "'s inventory, slot " + slot);
    }

    private static void model(ItemStack item, String model) {
        String[] key = model.split(":", 2); ItemMeta meta = item.getItemMeta();
        meta.setItemModel(new NamespacedKey(key[0], key[1])); item.setItemMeta(meta);
    }
}
