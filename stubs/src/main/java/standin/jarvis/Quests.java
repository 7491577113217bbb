package standin.jarvis;

import com.google.gson.JsonObject;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Placeholder, replaced by the domain's real stand-in code. */
final class Quests {
    private final JarvisTranslator plugin;
    Quests(JarvisTranslator plugin) { this.plugin = plugin; }
    JsonObject request(UUID player, JsonObject input) throws IOException { throw new IOException("todo"); }
    JsonObject decisions(UUID player, JsonObject input) throws IOException { throw new IOException("todo"); }
    UUID npc(Player player, String role) throws IOException { throw new IOException("todo"); }
    void turnIn(Player player, String kind, JsonObject permit) throws IOException { throw new IOException("todo"); }
    JsonObject refitSnapshot(Player player) throws IOException { throw new IOException("todo"); }
    boolean refit(Player player, JsonObject permit) throws IOException { throw new IOException("todo"); }
    void introduce(Player player, String kind, String role) throws IOException { throw new IOException("todo"); }
}
