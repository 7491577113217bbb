/*
 * Stand-in for a Paper 1.21 server (not the real one): one per run, with its worlds, players,
 * entities, plugins, commands, scheduler, scoreboards and boss bars. It makes the stand-in
 * plugins listed below (a class not there is skipped), then WelveLio from plugin.yml on the class
 * path, orders them by depend and softdepend and enables them. Players act through its methods
 * (the console's lines and the tests call them); everything a player is shown is printed to out.
 */
package standin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {
    /** What a plugin.yml says: name, main class, dependencies, commands (label to usage and description) and permission defaults. */
    public record Description(String name, String main, List<String> depend, List<String> softdepend, Map<String, Map<String, Object>> commands, Map<String, String> permissions) {}

    private static final List<Description> STAND_INS = List.of(
            standIn("JarvisTranslator", "standin.jarvis.JarvisTranslator"), standIn("floodgate", "standin.floodgate.FloodgatePlugin"),
            standIn("DecentHolograms", "standin.holograms.DecentHologramsPlugin"), standIn("MCGUI", "standin.mcgui.MCGUIPlugin"),
            standIn("duneess", "standin.other.DuneessPlugin", "duneess", "exchange"), standIn("dunecore", "standin.other.DunecorePlugin", "dune"));
    private static final List<String> NORMAL_WORLDS = List.of("arrakis", "caladan", "giedi_prime", "kaitain", "sigma_draconis_iv");
    private static volatile StandInServer current;

    private final Path root; private final Consumer<String> out; private final Object printing = new Object();
    private final PluginManager pluginManager; private final BukkitScheduler scheduler; private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final Map<String, World> worlds = new LinkedHashMap<>(); private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>(); private final List<BossBar> bars = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>(); private final Map<String, Description> descriptions = new ConcurrentHashMap<>();
    private final Map<String, String> permissions = new ConcurrentHashMap<>(); private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, BiConsumer<StandInServer, String[]>> consoleCommands = new ConcurrentHashMap<>();
    private final List<Function<Player, List<String>>> showSections = new CopyOnWriteArrayList<>();
    private volatile Thread primary;

    public StandInServer(Path root, Consumer<String> out) {
        this.root = root; this.out = out; pluginManager = new PluginManager(this::print); scheduler = new BukkitScheduler(this::print); current = this;
    }
    public static StandInServer current() { return current; }
    public static UUID uuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
    private static Description standIn(String name, String main, String... labels) {
        Map<String, Map<String, Object>> commands = new LinkedHashMap<>(); for (String label : labels) commands.put(label, Map.of("usage", "/" + label));
        return new Description(name, main, List.of(), List.of(), commands, Map.of());
    }

    /** Makes the worlds, then loads, orders and enables the plugins, on the calling thread (the server thread from now on). */
    public void start() {
        primary = Thread.currentThread();
        worlds.put("guild_lobby", new World(this, "guild_lobby", World.Environment.THE_END));
        for (String name : NORMAL_WORLDS) worlds.put(name, new World(this, name, World.Environment.NORMAL));
        List<Description> found = new ArrayList<>();
        // Plugins come only from this fixed list and the plugin.yml on the class path, whereas a
        // real server loads each plugin jar found in its plugins folder.
        for (Description d : STAND_INS) try { Class.forName(d.main()); found.add(d); } catch (ClassNotFoundException missing) { print("[Server] Stand-in plugin " + d.name() + " (" + d.main() + ") is not there: skipped"); }
        found.add(pluginYml());
        for (Description d : found) { descriptions.put(d.main(), d); permissions.putAll(d.permissions()); }
        for (Description d : order(found)) try { JavaPlugin p = (JavaPlugin) Class.forName(d.main()).getConstructor().newInstance(); pluginManager.addPlugin(p); plugins.add(p); }
            catch (ReflectiveOperationException | RuntimeException | LinkageError e) { print("[Server] Could not load " + d.name() + ": " + PluginManager.trace(e)); }
        for (JavaPlugin p : plugins) {
            Description d = description(p.getClass()); print("[Server] Enabling " + d.name());
            d.commands().forEach((label, about) -> {
                // Only the usage is read from a command's plugin.yml entry, so aliases are never
                // registered here, unlike a real server, which registers each declared alias as
                // well.
                PluginCommand c = new PluginCommand(label, p); c.setUsage((String) about.get("usage"));
                commands.put(d.name().toLowerCase(Locale.ROOT) + ":" + label, c); commands.putIfAbsent(label, c);
            });
            pluginManager.enablePlugin(p);
        }
        settle();
    }

    @SuppressWarnings("unchecked")
    private static Description pluginYml() {
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            Map<String, Object> y = new Yaml().load(in); Map<String, String> permissions = new LinkedHashMap<>();
            ((Map<String, Map<String, Object>>) y.getOrDefault("permissions", Map.of())).forEach((k, v) -> permissions.put(k, String.valueOf(v.getOrDefault("default", "op")).toLowerCase(Locale.ROOT)));
            return new Description((String) y.get("name"), (String) y.get("main"), (List<String>) y.getOrDefault("depend", List.of()), (List<String>) y.getOrDefault("softdepend", List.of()),
                    (Map<String, Map<String, Object>>) y.getOrDefault("commands", Map.of()), permissions);
        } catch (java.io.IOException | RuntimeException e) { throw new IllegalStateException("Cannot read plugin.yml from the class path", e); }
    }

    /** Each plugin after the loaded plugins it depends or soft-depends on; a missing hard dependency is reported and the plugin still tried. */
    private List<Description> order(List<Description> found) {
        Set<String> names = found.stream().map(Description::name).collect(Collectors.toSet());
        // A real server does not load a plugin whose hard dependency is missing at all; this stub
        // goes on and orders and enables it like the others.
        for (Description d : found) for (String dep : d.depend()) if (!names.contains(dep)) print("[Server] " + d.name() + " depends on " + dep + ", which is not loaded");
        List<Description> left = new ArrayList<>(found), done = new ArrayList<>();
        while (!left.isEmpty()) {
            Description next = left.stream().filter(d -> Stream.concat(d.depend().stream(), d.softdepend().stream()).filter(names::contains)
                    .allMatch(n -> done.stream().anyMatch(x -> x.name().equals(n)))).findFirst().orElse(left.get(0));
            left.remove(next); done.add(next);
        }
        return done;
    }

    /** Disables the plugins in reverse order, then lets the players go. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) if (plugins.get(i).isEnabled()) { print("[Server] Disabling " + plugins.get(i).getName()); pluginManager.disablePlugin(plugins.get(i)); }
        for (Player p : getOnlinePlayers()) { p.setOnline(false); entities.remove(p); }
        scheduler.shutdown();
    }

    public Path root() { return root; }
    public Description description(Class<?> main) {
        Description d = descriptions.get(main.getName()); if (d == null) throw new IllegalStateException("No plugin description names " + main.getName()); return d;
    }
    /** The default of a permission declared in a plugin.yml ("op" for one nobody declares). */
    public String permissionDefault(String permission) { return permissions.getOrDefault(permission, "op"); }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ScoreboardManager getScoreboardManager() { return scoreboards; }
    public boolean isPrimaryThread() { return Thread.currentThread() == primary; }
    public World getWorld(String name) { return worlds.get(name); }
    public List<World> getWorlds() { return List.copyOf(worlds.values()); }
    public List<Entity> entities() { return entities; }
    public Entity getEntity(UUID id) { for (Entity e : entities) if (e.getUniqueId().equals(id)) return e; return null; }
    public Collection<Player> getOnlinePlayers() { return players.values().stream().filter(Player::isOnline).sorted(Comparator.comparing(Player::getName)).toList(); }
    public Player getPlayer(UUID id) { Player p = players.get(id); return p != null && p.isOnline() ? p : null; }
    /** The online player of that name, any case. */
    public Player player(String name) { return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        if (size <= 0 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chest inventory size must be a multiple of 9 up to 54, not " + size);
        return new Inventory(holder, InventoryType.CHEST, size, title);
    }
    public BossBar createBossBar(String title, BarColor color, BarStyle style) { BossBar bar = new BossBar(title, color, style); bars.add(bar); return bar; }
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** Runs a command line without its "/": unknown labels and failures are told to the sender. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.strip().split(" +"); String label = parts[0].toLowerCase(Locale.ROOT); PluginCommand command = commands.get(label);
        if (command == null) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return false; }
        try { return command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length)); }
        catch (RuntimeException e) { sender.sendMessage("An internal error occurred while attempting to perform this command"); print("[Server] /" + line + " failed: " + PluginManager.trace(e)); return false; }
    }

    // Players' actions.

    /** A player joins in that world (null: guild_lobby); a player who left comes back with the same data. */
    public Player join(String name, String world) {
        World w = worldNamed(world == null ? "guild_lobby" : world);
        Player p = players.computeIfAbsent(uuid(name), id -> new Player(this, name));
        if (p.isOnline()) throw new IllegalStateException(name + " is already online");
        // Every join puts the player at the chosen world's spawn, even one who left somewhere
        // else, while a real server puts a returning player back where they logged out.
        p.teleport(w.getSpawnLocation()); p.setOnline(true); entities.add(p);
        print("[Server] " + name + " joined " + w.getName());
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }
    public void quit(Player p) {
        pluginManager.callEvent(new PlayerQuitEvent(p));
        p.closeInventory(); p.setOnline(false); entities.remove(p); print("[Server] " + p.getName() + " left");
    }
    public void op(Player p) { p.setOp(true); print("[Server] " + p.getName() + " is an operator"); }
    /** A command line ("/..."), raised first as PlayerCommandPreprocessEvent; other text is chat, taken by an open conversation. */
    public void type(Player p, String line) {
        // Plain chat raises no chat event in this stub and is printed directly, unlike a real
        // server, which fires its chat events before anyone sees the message.
        if (line.startsWith("/")) {
            PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, line); pluginManager.callEvent(e);
            if (!e.isCancelled()) dispatch(p, e.getMessage().substring(1));
        } else if (p.isConversing()) p.acceptConversationInput(line);
        else print("<" + p.getName() + "> " + line);
    }
    /** Raises InventoryClickEvent; an uncancelled click moves items between the slot and the cursor (shift: to the other inventory of an open screen). */
    public void click(Player p, int raw, ClickType type) {
        InventoryView view = p.getOpenInventory(); InventoryClickEvent e = new InventoryClickEvent(view, raw, type); pluginManager.callEvent(e);
        Inventory in = view.getInventory(raw); if (e.isCancelled() || in == null || p.getOpenInventory() != view) return;
        int slot = view.convertSlot(raw); ItemStack item = in.getItem(slot), cursor = p.getItemOnCursor().isEmpty() ? null : p.getItemOnCursor();
        // Only shift-left and right clicks get their own handling here; every other ClickType,
        // such as number keys, drops or double clicks, moves items as a left click would, unlike
        // on a real server.
        if (type == ClickType.SHIFT_LEFT) {
            if (item == null || view.getType() == InventoryType.CRAFTING) return;
            Inventory to = in == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            in.setItem(slot, to.addItem(item).values().stream().findFirst().orElse(null));
        } else if (type == ClickType.RIGHT && cursor == null && item != null) {
            ItemStack half = item.clone(); half.setAmount((item.getAmount() + 1) / 2); item.setAmount(item.getAmount() - half.getAmount());
            p.setItemOnCursor(half); in.setItem(slot, item);
        } else if (type == ClickType.RIGHT && cursor != null && (item == null || item.isSimilar(cursor) && item.getAmount() < item.getMaxStackSize())) {
            ItemStack one = cursor.clone(); one.setAmount(item == null ? 1 : item.getAmount() + 1); in.setItem(slot, one); cursor.setAmount(cursor.getAmount() - 1); p.setItemOnCursor(cursor);
        } else if (cursor != null && item != null && item.isSimilar(cursor)) {
            int moved = Math.min(cursor.getAmount(), item.getMaxStackSize() - item.getAmount()); item.setAmount(item.getAmount() + moved); cursor.setAmount(cursor.getAmount() - moved); p.setItemOnCursor(cursor);
        } else { in.setItem(slot, cursor); p.setItemOnCursor(item); }
    }
    /** Raises InventoryDragEvent for the cursor's item over one raw slot; uncancelled, it lands there if the slot is empty. */
    public void drag(Player p, int raw) {
        InventoryView view = p.getOpenInventory(); InventoryDragEvent e = new InventoryDragEvent(view); pluginManager.callEvent(e);
        Inventory in = view.getInventory(raw); ItemStack cursor = p.getItemOnCursor();
        // The whole cursor stack lands in the one slot named, and only when that slot is empty; a
        // real drag spreads the stack over every slot the drag crosses.
        if (!e.isCancelled() && in != null && !cursor.isEmpty() && in.getItem(view.convertSlot(raw)) == null) { in.setItem(view.convertSlot(raw), cursor); p.setItemOnCursor(null); }
    }
    public void close(Player p) { p.closeInventory(); }
    /** A right-click on an entity: PlayerInteractEntityEvent for the main hand, then the off hand. */
    public void interact(Player p, Entity e) {
        print("[" + p.getName() + "] right-clicks " + e.getName());
        for (EquipmentSlot hand : EquipmentSlot.values()) pluginManager.callEvent(new PlayerInteractEntityEvent(p, e, hand));
    }
    /** A right-click with the held item. */
    public void use(Player p) { ItemStack held = p.getInventory().getItemInMainHand(); pluginManager.callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, held.isEmpty() ? null : held, EquipmentSlot.HAND)); }
    public void world(Player p, String world) { World to = worldNamed(world); print("[Server] " + p.getName() + " goes to " + world); p.teleport(to.getSpawnLocation()); }
    public void sneak(Player p) { PlayerToggleSneakEvent e = new PlayerToggleSneakEvent(p, !p.isSneaking()); pluginManager.callEvent(e); if (!e.isCancelled()) p.setSneaking(e.isSneaking()); }
    /** Answers every pack offered to the player and not yet answered for good (ACCEPTED and DOWNLOADED leave it open). */
    public void pack(Player p, PlayerResourcePackStatusEvent.Status status) {
        List<Player.Pack> open = p.packs().stream().filter(x -> x.status() == null || !x.status().isFinal()).toList();
        if (open.isEmpty()) print("[" + p.getName() + "] has no pack to answer");
        for (Player.Pack pack : open) { p.packStatus(pack.id(), status); pluginManager.callEvent(new PlayerResourcePackStatusEvent(p, pack.id(), status)); }
    }
    private World worldNamed(String name) { World w = worlds.get(name); if (w == null) throw new IllegalArgumentException("No world named " + name); return w; }

    // Time.

    /** Advances n ticks: the scheduler's tasks, then each world's level. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) { scheduler.tick(); for (World w : worlds.values()) ((World.Level) w.getHandle()).tick(w); }
        settle();
    }
    /** Waits for async work and runs the tasks already due, without advancing the clock. */
    public void settle() { scheduler.settle(); }

    // Output.

    public void print(String line) { synchronized (printing) { out.accept(line); } }
    public static String plain(Component c) { return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c); }
    /** An item as "name | lore / lore | MATERIAL x amount". */
    public static String describe(ItemStack item) {
        ItemMeta m = item.hasItemMeta() ? item.getItemMeta() : null;
        String name = m != null && m.hasDisplayName() ? plain(m.displayName()) : item.getType().name();
        String lore = m != null && m.hasLore() ? " | " + m.lore().stream().map(StandInServer::plain).collect(Collectors.joining(" / ")) : "";
        return ChatColor.stripColor(name + lore).replace("\n", " / ") + " | " + item.getType() + (item.getAmount() == 1 ? "" : " x" + item.getAmount()) + (m != null && m.hasItemModel() ? " model " + m.getItemModel() : "");
    }
    /** Prints the screen a player has open: its title and each filled slot (slots holding the same item on one line). */
    public void printScreen(Player p) { screen(p).forEach(line -> print("[" + p.getName() + "] " + line)); }
    private List<String> screen(Player p) {
        InventoryView v = p.getOpenInventory(); List<String> lines = new ArrayList<>();
        lines.add("screen: " + plain(v.title()) + " (" + v.getTopInventory().getSize() + " slots)");
        Map<String, List<Integer>> slots = new LinkedHashMap<>();
        v.getTopInventory().filled().forEach((slot, item) -> slots.computeIfAbsent(describe(item), k -> new ArrayList<>()).add(slot));
        slots.forEach((item, at) -> lines.add("  " + at.stream().map(String::valueOf).collect(Collectors.joining(",")) + ": " + item));
        return lines;
    }
    /** What `show` prints: place, open screen, cursor, inventory, sidebar, boss bars, packs, then the other stand-ins' sections. */
    public List<String> show(Player p) {
        List<String> lines = new ArrayList<>();
        lines.add(p.getName() + " in " + p.getLocation() + ", health " + p.getHealth() + ", held slot " + p.getInventory().getHeldItemSlot() + (p.isSneaking() ? ", sneaking" : "") + (p.isOp() ? ", op" : ""));
        if (p.getOpenInventory().getType() == InventoryType.CRAFTING) lines.add("screen: none"); else lines.addAll(screen(p));
        if (!p.getItemOnCursor().isEmpty()) lines.add("cursor: " + describe(p.getItemOnCursor()));
        p.getInventory().filled().forEach((slot, item) -> lines.add("inventory " + slot + ": " + describe(item)));
        Objective side = p.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        if (side != null) {
            lines.add("sidebar: " + plain(side.displayName()));
            side.scores().forEach((entry, score) -> lines.add("  " + ChatColor.stripColor(entry) + (side.numberFormat() == io.papermc.paper.scoreboard.numbers.NumberFormat.blank() ? "" : " " + score)));
        }
        for (BossBar bar : bars) if (bar.isVisible() && bar.getPlayers().contains(p)) lines.add("boss bar: " + bar.getTitle() + " (" + bar.getColor() + ", " + Math.round(bar.getProgress() * 100) + "%)");
        for (Player.Pack pack : p.packs()) lines.add("pack: " + pack.url() + " " + (pack.status() == null ? "offered" : pack.status()));
        for (Function<Player, List<String>> section : showSections) lines.addAll(section.apply(p));
        return lines;
    }

    // Extension points for the other stand-ins.

    public void addConsoleCommand(String word, BiConsumer<StandInServer, String[]> handler) { consoleCommands.put(word, handler); }
    public BiConsumer<StandInServer, String[]> consoleCommand(String word) { return consoleCommands.get(word); }
    public void addShowSection(Function<Player, List<String>> section) { showSections.add(section); }
}
