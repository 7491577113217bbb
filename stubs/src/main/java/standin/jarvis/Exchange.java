package standin.jarvis;

import com.google.gson.JsonObject;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Placeholder, replaced by the domain's real stand-in code. */
final class Exchange {
    private final JarvisTranslator plugin;
    Exchange(JarvisTranslator plugin) { this.plugin = plugin; }
    JsonObject request(UUID player, JsonObject input) throws IOException { throw new IOException("todo"); }
    ItemStack icon(JsonObject row) { return null; }
    long publish(Player player, JsonObject permit, UUID request, ItemStack expected, int slot, int amount, long price) throws IOException { throw new IOException("todo"); }
    int cancel(Player player, JsonObject permit, UUID request, long id) throws IOException { throw new IOException("todo"); }
    int deliver(Player player) { return 0; }
    void refreshKits(Player player) throws IOException { }
}
