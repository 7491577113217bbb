package standin.floodgate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.cumulus.form.Form;
import org.geysermc.floodgate.api.FloodgateApi;

import standin.StandInServer;

/**
 * Stand-in for the floodgate plugin, which lets Bedrock players join and can't be had here. The
 * console's `bedrock <player> [world]` joins a player marked as Bedrock; a form sent to a player is
 * printed and kept as that player's last form until the next one, and `form <player> <button>`,
 * `form <player> text <value>` or `form <player> close` answers it on another thread, as a Bedrock
 * client's reply arrives. A repeated reply reaches the form's handlers again.
 */
public final class FloodgatePlugin extends JavaPlugin {
    private final Set<UUID> bedrock = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Form<?>> forms = new ConcurrentHashMap<>();

    @Override public void onEnable() {
        StandInServer server = StandInServer.current();
        new FloodgateApi(bedrock::contains, (id, form) -> {
            forms.put(id, form);
            Player p = Bukkit.getPlayer(id);
            for (String line : form.lines()) server.print("[" + (p == null ? id : p.getName()) + "] " + line);
        });
        server.addConsoleCommand("bedrock", (s, a) -> {
            bedrock.add(StandInServer.uuid(a[0]));
            s.join(a[0], a.length > 1 ? a[1] : null);
        });
        server.addConsoleCommand("form", this::answer);
    }

    private void answer(StandInServer s, String[] a) {
        Player p = a.length == 0 ? null : s.player(a[0]);
        Form<?> form = p == null ? null : forms.get(p.getUniqueId());
        if (form == null) { s.print("no form open for " + (a.length == 0 ? "?" : a[0])); return; }
        List<String> reply = a.length < 2 || a[1].equals("close") ? null : Arrays.asList(a).subList(1, a.length);
        Thread t = new Thread(() -> form.answer(reply), "floodgate-form-reply");
        t.start();
        try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        s.settle();
    }
}
