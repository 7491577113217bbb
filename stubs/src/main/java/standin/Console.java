/*
 * The stand-in server's console (stand-in for a Paper server's start, not the real one): started
 * by `mvn -q compile exec:java`, it reads lines from standard input, acts them out on the
 * stand-in server and prints what the players see. After each line it lets async work settle.
 * Lines (see the README): join, <player> /command, <player> chat, click, drag, close, show, pack,
 * world, npc, use, give, hold, sneak, mob, op, tick, quit, stop, and the words other stand-ins add.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class Console {
    private Console() {}

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Path.of("run"), System.out::println);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip(); if (line.isEmpty() || line.startsWith("#")) continue;
            server.print("> " + line);
            try { if (!run(server, line)) break; } catch (RuntimeException e) { server.print("error: " + e); }
            server.settle();
        }
        server.stop();
    }

    /** Acts out one console line; false for stop. */
    public static boolean run(StandInServer s, String line) {
        String[] w = line.split("\\s+"); String[] rest = Arrays.copyOfRange(w, 1, w.length);
        BiConsumer<StandInServer, String[]> added = s.consoleCommand(w[0]);
        if (added != null) { added.accept(s, rest); return true; }
        switch (w[0]) {
            case "stop" -> { return false; }
            case "join" -> s.join(w[1], w.length > 2 ? w[2] : null);
            case "tick" -> s.tick(w.length > 1 ? Integer.parseInt(w[1]) : 20);
            case "click" -> s.click(player(s, w[1]), Integer.parseInt(w[2]), w.length > 3 ? ClickType.valueOf(w[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
            case "drag" -> s.drag(player(s, w[1]), Integer.parseInt(w[2]));
            case "close" -> s.close(player(s, w[1]));
            case "show" -> s.show(player(s, w[1])).forEach(l -> s.print("[show " + w[1] + "] " + l));
            case "pack" -> s.pack(player(s, w[1]), PlayerResourcePackStatusEvent.Status.valueOf(w[2].toUpperCase(Locale.ROOT)));
            case "world" -> s.world(player(s, w[1]), w[2]);
            case "npc" -> npc(s, player(s, w[1]), String.join(" ", Arrays.copyOfRange(w, 2, w.length)));
            case "use" -> s.use(player(s, w[1]));
            case "give" -> give(s, player(s, w[1]), w);
            case "hold" -> player(s, w[1]).getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
            case "sneak" -> s.sneak(player(s, w[1]));
            case "mob" -> { Player p = player(s, w[1]); Entity z = p.getWorld().spawn(p.getLocation().add(2, 0, 0), Zombie.class); s.print("[Server] Zombie spawned at " + z.getLocation()); }
            case "op" -> s.op(player(s, w[1]));
            case "quit" -> s.quit(player(s, w[1]));
            default -> {
                Player p = s.player(w[0]);
                if (p == null) s.print("unknown console line (no such word or online player): " + line); else s.type(p, line.substring(w[0].length()).strip());
            }
        }
        return true;
    }

    private static Player player(StandInServer s, String name) {
        Player p = s.player(name); if (p == null) throw new IllegalArgumentException("No online player named " + name); return p;
    }

    /** Without a name part lists the entities within 32 blocks, nearest first; with one right-clicks the nearest whose name holds it. */
    private static void npc(StandInServer s, Player p, String part) {
        List<Entity> near = p.getNearbyEntities(32, 32, 32).stream().sorted(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(p.getLocation()))).toList();
        if (part.isEmpty()) { if (near.isEmpty()) s.print("[" + p.getName() + "] nothing nearby"); for (Entity e : near) s.print("[" + p.getName() + "] near: " + e.getName() + " (" + e.getClass().getSimpleName() + ") at " + e.getLocation()); return; }
        Entity e = near.stream().filter(x -> x.getName().toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT))).findFirst().orElse(null);
        if (e == null) s.print("[" + p.getName() + "] no entity named '" + part + "' nearby"); else s.interact(p, e);
    }

    /** give <player> <material> [amount] [namespace:key=value] */
    private static void give(StandInServer s, Player p, String[] w) {
        Material m = Material.matchMaterial(w[2]); if (m == null || m.isAir()) throw new IllegalArgumentException("Unknown material " + w[2]);
        ItemStack item = new ItemStack(m, w.length > 3 ? Integer.parseInt(w[3]) : 1);
        if (w.length > 4) {
            String[] kv = w[4].split("=", 2), key = kv[0].split(":", 2); ItemMeta meta = item.getItemMeta();
            meta.getPersistentDataContainer().set(new NamespacedKey(key[0], key[1]), PersistentDataType.STRING, kv[1]); item.setItemMeta(meta);
        }
        int left = p.getInventory().addItem(item).values().stream().mapToInt(ItemStack::getAmount).sum();
        s.print("[" + p.getName() + "] received " + (item.getAmount() - left) + " " + m + (left > 0 ? " (" + left + " did not fit)" : ""));
    }
}
