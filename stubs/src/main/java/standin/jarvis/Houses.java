package standin.jarvis;

import com.google.gson.JsonObject;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Placeholder, replaced by the domain's real stand-in code. */
final class Houses {
    private final JarvisTranslator plugin;
    Houses(JarvisTranslator plugin) { this.plugin = plugin; }
    JsonObject request(UUID player, String house, int version, UUID requestId) throws IOException { throw new IOException("todo"); }
    boolean worldOnline(String world) { return false; }
    JsonObject guild(UUID player, JsonObject input) throws IOException { throw new IOException("todo"); }
    void dispatch(Player player, JsonObject ticket) throws IOException { throw new IOException("todo"); }
    void returnGuild(Player player) throws IOException { throw new IOException("todo"); }
    void returnSmuggler(Player player) throws IOException { throw new IOException("todo"); }
}
