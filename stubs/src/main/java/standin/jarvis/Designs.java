package standin.jarvis;

import com.google.gson.JsonObject;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Placeholder, replaced by the domain's real stand-in code. */
final class Designs {
    private final JarvisTranslator plugin;
    Designs(JarvisTranslator plugin) { this.plugin = plugin; }
    JsonObject preview(UUID player, UUID id, int revision) throws IOException { throw new IOException("todo"); }
    ItemStack build(Player player, JsonObject data, boolean panels) { return null; }
    ItemStack lore(ItemStack item, String kind, String title, String notice, Map<?, ?> facts, String footer, String values) { return item; }
    ItemStack codex(Player player) { return null; }
    void announce(Player player, ItemStack item, int slot) { }
}
