package standin.jarvis;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Part of the JarvisTranslator stand-in: the service's state in memory. Each domain (house, bank,
 * spice, designs, exchange, quests, organisations) owns one top-level key of the seed; its
 * "profile" is copied for each player on first use, its "shared" part is one state for all.
 * Callers lock on this object (synchronized (state)) while they read or write.
 */
final class State {
    private final JsonObject seed;
    private final Map<UUID, Map<String, JsonObject>> players = new HashMap<>();
    private final Set<UUID> applied = new HashSet<>();

    State(Path file) {
        try { seed = JsonParser.parseString(Files.readString(file)).getAsJsonObject(); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** The player's own state for a domain, made from the seed's profile of that domain on first use. */
    synchronized JsonObject player(UUID id, String domain) {
        return players.computeIfAbsent(id, k -> new HashMap<>()).computeIfAbsent(domain, d -> {
            JsonElement template = seed.has(d) ? seed.getAsJsonObject(d).get("profile") : null;
            return template == null ? new JsonObject() : template.getAsJsonObject().deepCopy();
        });
    }

    /** The domain's state shared by all players (the market, wars, saved designs, organisations). */
    synchronized JsonObject shared(String domain) {
        JsonObject part = seed.has(domain) ? seed.getAsJsonObject(domain) : new JsonObject();
        if (!part.has("shared")) part.add("shared", new JsonObject());
        return part.getAsJsonObject("shared");
    }

    /** True the first time a request id is seen, so a request sent twice is applied once. */
    synchronized boolean first(UUID requestId) { return requestId == null || applied.add(requestId); }

    synchronized long balance(UUID id) { return player(id, "bank").has("balance") ? player(id, "bank").get("balance").getAsLong() : 0L; }

    synchronized void credit(UUID id, long minor) { player(id, "bank").addProperty("balance", balance(id) + minor); }

    /** Takes the amount from the player's bank, refusing with a message the player reads. */
    synchronized void debit(UUID id, long minor) throws IOException {
        if (minor < 0 || balance(id) < minor) throw new IOException("Insufficient central bank balance");
        player(id, "bank").addProperty("balance", balance(id) - minor);
    }
}
