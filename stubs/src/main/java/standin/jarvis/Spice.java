package standin.jarvis;

import com.google.gson.JsonObject;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Placeholder, replaced by the domain's real stand-in code. */
final class Spice {
    private final JarvisTranslator plugin;
    Spice(JarvisTranslator plugin) { this.plugin = plugin; }
    JsonObject request(UUID player, JsonObject input) throws IOException { throw new IOException("todo"); }
    int count(Player player, String channel) { return 0; }
    void sell(Player player, JsonObject permit) throws IOException { throw new IOException("todo"); }
}
