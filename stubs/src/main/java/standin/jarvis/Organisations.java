package standin.jarvis;

import com.google.gson.JsonObject;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Placeholder, replaced by the domain's real stand-in code. */
final class Organisations {
    private final JarvisTranslator plugin;
    Organisations(JarvisTranslator plugin) { this.plugin = plugin; }
    JsonObject read(UUID player) throws IOException { throw new IOException("todo"); }
    CompletableFuture<JsonObject> action(Player player, JsonObject input) { return CompletableFuture.failedFuture(new IOException("todo")); }
    JsonObject warReport(UUID player) throws IOException { throw new IOException("todo"); }
    JsonObject muster(UUID player, JsonObject input) throws IOException { throw new IOException("todo"); }
}
