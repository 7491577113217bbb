/*
 * Shows inventory menus as rendered HTML pages through an external menu plugin that is reached
 * only by reflection, and offers that plugin's resource pack to players. The constructor resolves
 * the API handles, copies bundled artwork into the data folder and hashes the engine's pack.zip.
 * Only when all of that succeeds does it become the single active instance and register as a
 * listener. show turns an inventory's items into cards and starts a Session. The Session renders
 * on one background thread, draws into a canvas and then opens a proxy-backed view on the server
 * thread. The proxy turns clicks and scrolls into re-renders or into the caller's slot actions.
 */
package com.welvelio.gui;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** Interactive HTML menus for MC GUI resource-pack recipients. */
final class MCGUIMenus implements AutoCloseable, Listener {
  /**
   * Set only when the constructor fully succeeds, and cleared by close; the static entry points do
   * nothing while it is null.
   */
  private static MCGUIMenus active;
  private final JavaPlugin plugin;
  private final Map<UUID, Session> sessions = new HashMap<>();
  /**
   * Players who have already been shown the Shift close hint.
   */
  private final Set<UUID> closeHints = new HashSet<>();
  /**
   * Players whose pack reported a successful load outside guild_lobby; outside the lobby, present
   * requires this flag.
   */
  private final Set<UUID> gameplayReady = new HashSet<>();
  /**
   * Players already offered the pack by offerGameplay, so rejoining or changing worlds does not
   * resend it until forget clears the entry.
   */
  private final Set<UUID> gameplayOffered = new HashSet<>();
  /**
   * A single daemon thread, so renders run one at a time off the server thread and do not keep the
   * JVM alive; each Session's parse cache is touched only from this thread.
   */
  private final ExecutorService drawings = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "WelveLio-menu-render"); t.setDaemon(true); return t;
  });

  private Plugin engine;
  private Object framework, loader, none;
  private Class<?> contentType, optionsType;
  private Object defaultOptions;
  /**
   * Reflective handles into the engine; if setup fails they may be partly set, but framework stays
   * null and present refuses.
   */
  private Method makeCanvas, openView, hasPack, pageOf, render, draw, hoverState;
  private UUID packId;
  private String packUrl;
  private byte[] packHash;
  private final Path base;

  MCGUIMenus(JavaPlugin plugin) {
    this.plugin = plugin;
    this.base = plugin.getDataFolder().toPath().resolve("mcgui/menu.html");
    // With the config flag absent or false, framework and active stay null, so show always returns
    // false.
    if (!plugin.getConfig().getBoolean("mcgui.enabled", false)) return;
    engine = Bukkit.getPluginManager().getPlugin("MCGUI");
    if (engine == null || !engine.isEnabled()) return;
    try {
      ClassLoader cl = engine.getClass().getClassLoader();
      Class<?> api = Class.forName("ai.resourcepack.ui.framework.api.UIFramework", true, cl);
      framework = api.getMethod("get").invoke(null);
      makeCanvas = api.getMethod("canvas", int.class, int.class);
      hasPack = api.getMethod("hasPack", Player.class);
      contentType = Class.forName("ai.resourcepack.ui.framework.api.ViewContent", true, cl);
      optionsType = Class.forName("ai.resourcepack.ui.framework.api.ViewOptions", true, cl);
      defaultOptions = optionsType.getField("DEFAULT").get(null);
      openView = api.getMethod("openView", Player.class, contentType, optionsType);
      Class<?> page = Class.forName("ai.resourcepack.ui.html.Page", true, cl);
      Class<?> load = Class.forName("ai.resourcepack.ui.html.Page$Loader", true, cl);
      Class<?> state = Class.forName("ai.resourcepack.ui.html.css.Selector$State", true, cl);
      Class<?> renderer = Class.forName("ai.resourcepack.ui.html.HtmlRenderer", true, cl);
      Files.createDirectories(base.getParent());
      Path avatarArt = base.getParent().resolve("art");
      Files.createDirectories(avatarArt);
      // Copies up to eight numbered avatar images; missing resources are skipped and existing
      // files are overwritten on each start.
      for (int i = 0; i < 8; i++) {
        String name = "npc_avatar_" + i + ".png";
        try (InputStream source = plugin.getResource("mcgui-npc-avatars/" + name)) {
          if (source != null) Files.copy(source, avatarArt.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
      }
      for (String world : List.of("caladan", "giedi_prime", "kaitain", "sigma_draconis_iv",
          "arrakis", "guild_lobby", "imperial")) {
        String name = "npc_world_" + world + ".png";
        try (InputStream source = plugin.getResource("mcgui-npc-avatars/" + name)) {
          if (source != null) Files.copy(source, avatarArt.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
      }
      try (InputStream source = plugin.getResource("mcgui-npc-avatars/quest-dialogue-frame.png")) {
        if (source != null) Files.copy(source, avatarArt.resolve("quest-dialogue-frame.png"),
            StandardCopyOption.REPLACE_EXISTING);
      }
      // The page loader is built with false and a cache directory next to menu.html.
      loader = load.getConstructor(boolean.class, Path.class).newInstance(false, base.getParent().resolve("cache"));
      pageOf = page.getMethod("of", String.class, Path.class, load);
      none = state.getField("NONE").get(null);
      render = renderer.getMethod("render", page, int.class, int.class, double.class, double.class, state);
      // Picks the renderer's two-argument state method by name and arity.
      for (Method m : renderer.getMethods()) {
        if (m.getName().equals("state") && m.getParameterCount() == 2) hoverState = m;
      }
      Class<?> canvas = Class.forName("ai.resourcepack.ui.framework.api.Canvas", true, cl);
      draw = canvas.getMethod("draw", BufferedImage.class, int.class, int.class);
      packId = (UUID) Class.forName("ai.resourcepack.ui.framework.pack.ResourcePack", true, cl).getField("PACK_ID").get(null);
      packUrl = engine.getConfig().getString("resource-pack.public-url", "");
      if (packUrl.isBlank()) packUrl = "https://packs.example/downloads/menu-pack-0.8.6-1.21.11.zip";
      // A non-https address throws here, and the catch below leaves the adapter off.
      if (!packUrl.startsWith("https://")) throw new IllegalStateException("A hosted menu pack URL is required");
      // SHA-1 of the engine's own pack.zip, sent with every offer; a missing file throws and
      // disables the adapter.
      packHash = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(engine.getDataFolder().toPath().resolve("pack.zip")));
      // Assigned only after every lookup above has succeeded, so a partial failure never exposes
      // this instance.
      active = this;
      Bukkit.getPluginManager().registerEvents(this, plugin);
      // After 60 ticks (3 seconds at 20 ticks per second), offers the pack to players who are
      // already online when the adapter starts.
      Bukkit.getScheduler().runTaskLater(plugin,
          () -> Bukkit.getOnlinePlayers().forEach(this::offerGameplay), 60L);
      plugin.getLogger().info("MC GUI presentation connected for all WelveLio menus; Jarvis callbacks retained.");
    } catch (Exception failure) {
      // Reset so present returns false even though some handles were already resolved.
      framework = null;
      plugin.getLogger().warning("MC GUI adapter unavailable: " + failure.getClass().getSimpleName());
    }
  }

  static boolean show(Player p, String title, String description, Inventory inventory,
      Map<Integer, Runnable> actions, GuiSession gate) {
    // False when no adapter is active, leaving the menu to the caller.
    return active != null && active.present(p, title, description, inventory, actions, gate);
  }

  /**
   * Clears the per-player flags so a later join shows the hint and offers the pack again; open
   * sessions are not touched here.
   */
  static void forget(UUID player) {
    if (active != null) {
      active.closeHints.remove(player);
      active.gameplayReady.remove(player);
      active.gameplayOffered.remove(player);
    }
  }
  static void offerPack(Player p) { if (active != null && !BedrockForms.isBedrock(p)) active.sendPack(p); }

  private void sendPack(Player p) {
    // The true argument marks the pack as required.
    p.addResourcePack(packId, packUrl, packHash, "WelveLio interactive menus", true);
  }

  private void offerGameplay(Player p) {
    // The add comes last, so a player is only marked as offered when every other check passes; a
    // repeat add returns false and nothing is sent.
    if (p.isOnline() && !BedrockForms.isBedrock(p) && !p.getWorld().getName().equals("guild_lobby")
        && gameplayOffered.add(p.getUniqueId())) sendPack(p);
  }

  @EventHandler public void playerJoined(PlayerJoinEvent e) {
    // Waits 60 ticks after the join before offering the pack.
    Bukkit.getScheduler().runTaskLater(plugin, () -> offerGameplay(e.getPlayer()), 60L);
  }

  /** A player who loaded the pack in guild_lobby is offered it again on leaving, so the status sets the ready flag. */
  @EventHandler public void worldChanged(PlayerChangedWorldEvent e) { offerGameplay(e.getPlayer()); }

  @EventHandler public void menuPackStatus(PlayerResourcePackStatusEvent e) {
    // Ignores other packs and any status raised in guild_lobby, so a load there never marks the
    // player ready.
    if (packId == null || !packId.equals(e.getID()) || e.getPlayer().getWorld().getName().equals("guild_lobby")) return;
    UUID id = e.getPlayer().getUniqueId();
    // ACCEPTED and DOWNLOADED are intermediate and leave the flag unchanged; any other status,
    // such as a decline or failure, clears it.
    if (e.getStatus() == PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED) gameplayReady.add(id);
    else if (e.getStatus() != PlayerResourcePackStatusEvent.Status.ACCEPTED
        && e.getStatus() != PlayerResourcePackStatusEvent.Status.DOWNLOADED) gameplayReady.remove(id);
  }

  private boolean present(Player p, String title, String description, Inventory inventory,
      Map<Integer, Runnable> actions, GuiSession suppliedGate) {
    // Returning false means not handled, so the caller shows its own menu.
    if (framework == null || !engine.isEnabled() || !p.isOnline() || BedrockForms.isBedrock(p)) return false;
    if (!p.getWorld().getName().equals("guild_lobby") && !gameplayReady.contains(p.getUniqueId())) return false;
    try {
      // In guild_lobby a missing pack is sent and the call still counts as handled; elsewhere the
      // caller falls back.
      if (!Boolean.TRUE.equals(hasPack.invoke(framework, p))) {
        if (p.getWorld().getName().equals("guild_lobby")) {
          sendPack(p);
          p.sendMessage("Loading the lobby menu artwork. Reopen your menu after loading.");
          return true;
        }
        return false;
      }
    } catch (Exception e) {
      // A failed pack check also counts as handled, so the caller opens nothing.
      p.sendMessage("The new menu is temporarily unavailable. Please retry /menu.");
      return true;
    }
    List<MenuDocument.Card> cards = new ArrayList<>();
    // An identity set, so slots sharing the same Runnable instance give a single card even when
    // other Runnables compare equal.
    Set<Runnable> aliases = Collections.newSetFromMap(new IdentityHashMap<>());
    Set<String> decorations = new HashSet<>();
    Set<String> transparent = new HashSet<>();
    var plain = net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText();
    for (int slot = 0; slot < inventory.getSize(); slot++) {
      ItemStack item = inventory.getItem(slot);
      if (item == null || item.getType().isAir()) continue;
      ItemMeta meta = item.getItemMeta();
      // Uses the display name as plain text, or else the material name with spaces, e.g.
      // DIAMOND_SWORD becomes "DIAMOND SWORD", before cleaning.
      String name = MenuDocument.clean(meta != null && meta.hasDisplayName()
          ? plain.serialize(meta.displayName()) : item.getType().name().replace('_', ' '));
      if (name.isBlank()) continue;
      // Glass pane filler is dropped unless its slot has an action.
      if (!actions.containsKey(slot) && item.getType().name().endsWith("STAINED_GLASS_PANE")) continue;
      List<String> lore = meta != null && meta.hasLore()
          ? meta.lore().stream().map(plain::serialize).map(MenuDocument::clean)
          .filter(s -> !s.isBlank()).toList() : List.of();
      // Items with the drgui_transparent model are kept only for the first name and lore pair.
      if (meta != null && meta.hasItemModel() && meta.getItemModel().getKey().equals("drgui_transparent")
          && !transparent.add(name + lore)) continue;
      Runnable action = actions.get(slot);
      if (action != null && !aliases.add(action)) continue;
      // Action-less items repeating the same name, material and lore are shown once.
      if (action == null && !decorations.add(name + item.getType() + lore)) continue;
      String material = item.getType().name().toLowerCase(Locale.ROOT);
      String quality = "";
      if (meta != null) {
        String art = meta.getPersistentDataContainer().get(new org.bukkit.NamespacedKey("welvelio", "menu_art"),
            org.bukkit.persistence.PersistentDataType.STRING);
        // The art tag replaces the material only when it is 1 to 70 lowercase letters, digits or
        // underscores.
        if (art != null && art.matches("[a-z0-9_]{1,70}")) material = art;
      }
      // Matches a key named quality in any namespace; a later match overwrites an earlier one.
      if (meta != null) for (org.bukkit.NamespacedKey key : meta.getPersistentDataContainer().getKeys()) {
        if (key.getKey().equals("quality")) {
          String value = meta.getPersistentDataContainer().get(key, org.bukkit.persistence.PersistentDataType.STRING);
          if (value != null) quality = value;
        }
      }
      cards.add(new MenuDocument.Card(slot, name, lore, material, item.getAmount(), action != null, quality));
    }
    GuiSession gate = suppliedGate == null ? new GuiSession(p.getUniqueId()) : suppliedGate;
    // Finishing the previous session expires its gate and closes its view before the new one
    // starts.
    Session old = sessions.remove(p.getUniqueId()); if (old != null) old.finish();
    try {
      // Copies the action map so the caller's later edits do not change the session.
      Session s = new Session(p, title, description, cards, Map.copyOf(actions), gate);
      sessions.put(p.getUniqueId(), s);
      // The inventory is closed now; the view opens only after the first frame is drawn.
      p.closeInventory();
      s.schedule();
      // After 2400 ticks (two minutes) the session ends, but only if it is still the one stored,
      // so a newer menu survives.
      Bukkit.getScheduler().runTaskLater(plugin, () -> { if (sessions.get(p.getUniqueId()) == s) { s.finish(); sessions.remove(p.getUniqueId()); } }, 2400L);
      return true;
    } catch (Exception failure) {
      // Expiring the gate makes any later claim on it fail.
      gate.expire();
      plugin.getLogger().warning("MC GUI menu unavailable: " + failure.getClass().getSimpleName());
      p.sendMessage("This menu is temporarily unavailable. Reopen your Imperial Codex.");
      return true;
    }
  }

  /**
   * One open menu per player; it also serves as the invocation handler behind the view content
   * proxy.
   */
  private final class Session implements InvocationHandler {
    final Player player; final UUID world; final String title, description;
    final List<MenuDocument.Card> cards; final Map<Integer, Runnable> actions;
    final GuiSession gate; final Object canvas; final AtomicBoolean queued = new AtomicBoolean();
    /**
     * picked holds the chosen pick index (-1 for none) and scroll holds the offset; both are
     * written on the server thread and read on the render thread.
     */
    volatile boolean alive = true; volatile int picked = -1; volatile double scroll; volatile Object frame;
    Object view; private Object parsedPage; private int parsedSelection;

    Session(Player p, String title, String description, List<MenuDocument.Card> cards,
        Map<Integer, Runnable> actions, GuiSession gate) throws Exception {
      this.player = p; this.world = p.getWorld().getUID(); this.title = title; this.description = description;
      this.cards = List.copyOf(cards); this.actions = actions; this.gate = gate;
      canvas = makeCanvas.invoke(framework, 12, 7);
    }
    void schedule() {
      // queued allows at most one pending render; a call made while a render is running is caught
      // up by the finally block.
      if (!alive || !queued.compareAndSet(false, true)) return;
      drawings.submit(() -> {
        // Snapshots both values so the finally block can tell whether they changed during the
        // render.
        int selected = picked; double offset = scroll;
        try {
          // Reparse the document only when the selection changes; the frame is drawn before the view opens.
          if (!alive) return;
          if (parsedPage == null || parsedSelection != selected) {
            String html = MenuDocument.html(title, description, player.getName(), cards, selected, base.getParent());
            parsedPage = pageOf.invoke(null, html, base, loader);
            parsedSelection = selected;
          }
          // Renders at 1536 by 896 with scale 1.5, offset by the scroll amount.
          Object next = render.invoke(null, parsedPage, 1536, 896, 1.5, offset, none);
          // Checked again because the view may close while the render is running.
          if (!alive) return;
          draw.invoke(canvas, next.getClass().getMethod("image").invoke(next), 0, 0);
          // Published for hit testing in slot and for maxScroll.
          frame = next;
          Bukkit.getScheduler().runTask(plugin, () -> {
            if (!current()) return;
            // The view opens only after the first drawn frame; later frames just redraw the
            // canvas.
            if (view == null) try {
              Object proxy = Proxy.newProxyInstance(contentType.getClassLoader(), new Class[]{contentType}, this);
              view = openView.invoke(framework, player, proxy, defaultOptions);
              // Show the close hint once per player.
              if (closeHints.add(player.getUniqueId())) player.sendMessage("Press Shift to close this menu.");
            } catch (Exception e) {
              finish(); sessions.remove(player.getUniqueId());
              player.sendMessage("The menu could not open. Load the menu pack and reopen your Codex.");
              plugin.getLogger().warning("MC GUI view failed: " + e.getClass().getSimpleName());
            }
          });
        } catch (Exception | LinkageError e) {
          // Failures after the session ended are dropped without logging.
          if (alive) {
            plugin.getLogger().log(Level.WARNING, "MC GUI render failed", e);
            Bukkit.getScheduler().runTask(plugin, () -> {
              // The two-argument remove leaves a newer session in place.
              if (current()) { finish(); sessions.remove(player.getUniqueId(), this); player.sendMessage("The new menu could not be drawn. Please retry /menu."); }
            });
          }
        } finally {
          // Renders again with the latest values if a pick or scroll arrived meanwhile; several
          // scrolls during one render cause a single extra render.
          queued.set(false); if (alive && (selected != picked || offset != scroll)) schedule();
        }
      });
    }
    /**
     * Also requires the world the menu opened in, so a world change invalidates the session.
     */
    boolean current() { return alive && player.isOnline() && world.equals(player.getWorld().getUID()) && sessions.get(player.getUniqueId()) == this; }
    /**
     * Returns -2 for no hit, the data-slot number, or -100 minus the data-pick index; for example,
     * data-pick 3 gives -103.
     */
    int slot(int x, int y) {
      Object f = frame; if (f == null) return -2;
      try {
        // Divides by 1.5 to map canvas pixels back to page units, matching the render scale.
        Object e = f.getClass().getMethod("elementAt", double.class, double.class).invoke(f, x / 1.5, y / 1.5);
        if (e == null) return -2; Object button = e.getClass().getMethod("closest", String.class).invoke(e, "[data-slot],[data-pick]");
        if (button == null) return -2;
        String action = (String) button.getClass().getMethod("attr", String.class).invoke(button, "data-slot");
        if (!action.isEmpty()) return Integer.parseInt(action);
        String pick = (String) button.getClass().getMethod("attr", String.class).invoke(button, "data-pick");
        return -100 - Integer.parseInt(pick);
      } catch (Exception e) { return -2; }
    }
    @Override public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      switch (method.getName()) {
        case "canvas" -> { return alive ? canvas : null; }
        case "pointer" -> { return null; }
        case "click" -> {
          int slot = slot((Integer) args[1], (Integer) args[2]);
          if (!current()) return null;
          // Decodes a pick, e.g. -103 sets picked to 3; scrolling resets to the top for the new
          // selection.
          if (slot <= -100) { picked = -100 - slot; scroll = 0; schedule(); return null; }
          if (slot == -1) { finish(); sessions.remove(player.getUniqueId()); return null; }
          // -3 reruns the menu command; -2 and unmapped slots give a null action, so nothing
          // happens.
          Runnable action = slot == -3 ? () -> player.performCommand("menu") : actions.get(slot);
          // gate.claim lets only one action run per gate, so a double click or a second menu
          // sharing the gate cannot fire twice.
          if (action != null && gate.claim(player.getUniqueId())) {
            finish(); sessions.remove(player.getUniqueId());
            // The action runs on the next tick, and only if the player is still online and in the
            // same world.
            Bukkit.getScheduler().runTask(plugin, () -> { if (player.isOnline() && world.equals(player.getWorld().getUID())) action.run(); });
          }
          return null;
        }
        case "scroll" -> {
          Object f = frame; if (f != null) {
            double max = ((Number) f.getClass().getMethod("maxScroll").invoke(f)).doubleValue();
            // Each wheel step moves 90 units, clamped to the range 0 to maxScroll; for example,
            // 100 plus 2 steps with a maximum of 250 gives 250.
            scroll = Math.max(0, Math.min(max, scroll + (Integer) args[3] * 90));
            schedule();
          }
          return null;
        }
        // The framework closed the view itself, so the session is only marked dead and its gate
        // expired.
        case "closed" -> { alive = false; gate.expire(); sessions.remove(player.getUniqueId(), this); return null; }
        case "toString" -> { return "WelveLio menu view"; }
        // The proxy uses identity for hashing and equality.
        case "hashCode" -> { return System.identityHashCode(proxy); }
        case "equals" -> { return proxy == args[0]; }
        default -> { return null; }
      }
    }
    /**
     * Expires the gate and closes the view if one opened, ignoring errors; callers remove the
     * session from the map themselves.
     */
    void finish() {
      alive = false; gate.expire();
      if (view != null) try { Class.forName("ai.resourcepack.ui.framework.api.View", true, engine.getClass().getClassLoader()).getMethod("close").invoke(view); } catch (Exception ignored) {}
    }
  }
  /**
   * shutdownNow interrupts a running render and drops any queued renders.
   */
  @Override public void close() { if (active == this) active = null; for (Session s : List.copyOf(sessions.values())) s.finish(); sessions.clear(); drawings.shutdownNow(); }
}
