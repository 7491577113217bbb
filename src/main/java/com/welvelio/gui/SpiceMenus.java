/*
 * Shows players on Arrakis a spice-selling menu and runs each sale as a prepare-then-settle
 * exchange with the HouseBridge service. The flow is open to pick a buyer, then review to show the
 * count and a confirm button, then sellAll to recheck the count, then sell. sell sends a prepare
 * request, passes the reply to bridge.sellSpice and then settles by request id. call runs each
 * bridge request off the main thread and delivers the reply back on it, and the shared busy set
 * limits each player to one request at a time. On join, and from the collect button, pending
 * request ids are fetched and settled in order.
 */
package com.welvelio.gui;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

final class SpiceMenus implements Listener {
  private final JavaPlugin plugin;
  private final HouseBridge bridge;
  private final Consumer<Player> back;
  /**
   * Holds ids of players with a bridge request in flight. call adds the id and the main-thread
   * reply task removes it, so a second request is refused until the first answers.
   */
  private final Set<UUID> busy = new HashSet<>();

  /**
   * Marks menu inventories so click and drag can recognise them. actions maps raw slot numbers to
   * what a click runs, and owner limits clicks to the player the panel was built for.
   */
  private static final class Panel implements InventoryHolder {
    final UUID owner;
    final Inventory inventory;
    final Map<Integer, Runnable> actions = new HashMap<>();
    final GuiSession gate;

    Panel(Player p) {
      owner = p.getUniqueId();
      gate = new GuiSession(owner);
      // 27 slots make three rows of nine, so every slot used by put (4 to 26) is in the top
      // inventory.
      inventory = Bukkit.createInventory(this, 27, Component.text("Arrakis · Spice buyer", NamedTextColor.GOLD));
    }

    public Inventory getInventory() { return inventory; }
  }

  SpiceMenus(JavaPlugin plugin, HouseBridge bridge, Consumer<Player> back) {
    this.plugin = plugin;
    this.bridge = bridge;
    this.back = back;
    Bukkit.getPluginManager().registerEvents(this, plugin);
  }

  /**
   * Requires an online player in a world named exactly "arrakis" with the normal environment.
   * Callbacks check it again because the player may leave between request and reply.
   */
  private static boolean arrakis(Player p) {
    return p.isOnline() && p.getWorld().getName().equals("arrakis")
        && p.getWorld().getEnvironment() == World.Environment.NORMAL;
  }

  /**
   * Treats the amount as minor units with two decimals: 12345 gives "123.45 DM" and -5 gives
   * "-0.05 DM".
   */
  private static String money(long amount) {
    return BigDecimal.valueOf(amount, 2).toPlainString() + " DM";
  }

  private static JsonObject action(String name) {
    JsonObject q = new JsonObject();
    q.addProperty("action", name);
    return q;
  }

  private void call(Player p, JsonObject q, Consumer<JsonObject> done) {
    if (!arrakis(p)) {
      p.sendMessage("Spice buyers are available on Arrakis only.");
      return;
    }
    if (!busy.add(p.getUniqueId())) {
      p.sendMessage("Your spice sale is being processed.");
      return;
    }
    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
      JsonObject data = null;
      String error = null;
      try {
        data = bridge.spice(p.getUniqueId(), q);
      } catch (Exception e) {
        error = e.getMessage();
      }
      // Copies the outcome into effectively final locals so the main-thread lambda can capture
      // them.
      JsonObject result = data;
      String message = error;
      // Bukkit refuses to schedule tasks for a disabled plugin, so the reply is dropped here.
      if (!plugin.isEnabled()) return;
      Bukkit.getScheduler().runTask(plugin, () -> {
        // Cleared before the online check so a player who left is not kept marked busy.
        busy.remove(p.getUniqueId());
        if (!p.isOnline()) return;
        // A missing reply or one with rejectedStatus counts as a rejection. The service's message
        // is preferred, then the exception text, then the generic text.
        if (result == null || result.has("rejectedStatus")) p.sendMessage(result != null && result.has("message") ? result.get("message").getAsString()
            : message == null ? "Spice service unavailable. No unconfirmed inventory sale is made; committed sales remain payable." : message);
        else done.accept(result);
      });
    });
  }

  void open(Player p) { open(p, null); }

  void open(Player p, String selected) {
    if (!arrakis(p)) {
      p.sendMessage("Spice buyers are available on Arrakis only.");
      return;
    }
    Panel panel = new Panel(p);
    int guildCount;
    // Counted synchronously on the main thread; if the count throws, no menu opens.
    try { guildCount = bridge.spiceCount(p, "guild"); }
    catch (Exception e) {
      p.sendMessage("Spice inventory unavailable.");
      return;
    }
    // No action is given, so this slot is information only. The newline splits the lore into two
    // lines.
    put(panel, 4, Material.ORANGE_DYE, "Melange Spice", guildCount + " raw-spice units (1 block = 9)\nP&O pays your personal bank account", null, null);
    put(panel, 11, Material.PLAYER_HEAD, "Spacing Guild · Navigator",
        "Sell eligible guild spice at the current authorised rate\nReview your sale", () -> review(p, "guild"), "spice_guild");
    put(panel, 15, Material.PLAYER_HEAD, "Smuggler · Esmar Tuek",
        "Contraband spice only\nAn active Smuggler quest is required and checked at sale", () -> review(p, "smuggler"), "spice_smuggler");
    put(panel, 26, Material.GOLD_INGOT, "Collect pending payments", "Retry committed P&O spice payments", () -> recover(p), null);
    put(panel, 22, Material.ARROW, "Back", "Imperial Codex", () -> back.accept(p), null);
    show(p, panel);
  }

  private void review(Player p, String channel) {
    if (!arrakis(p)) return;
    int count;
    try { count = bridge.spiceCount(p, channel); }
    catch (Exception e) { p.sendMessage("Spice inventory unavailable."); return; }
    if (count == 0) { p.sendMessage("You have no matching spice for this buyer."); return; }
    Panel panel = new Panel(p);
    put(panel, 13, Material.ORANGE_DYE, "Sell " + count + " spice",
        (channel.equals("guild") ? "Spacing Guild" : "Esmar Tuek") + "\nCurrent authorised price and Trust levy applied at confirmation.\nP&O pays your personal bank account.", null, null);
    put(panel, 11, Material.ARROW, "Back", "Choose buyer", () -> open(p), null);
    // Captures the count shown here so sellAll can refuse the sale if the inventory changed since
    // review.
    put(panel, 15, Material.EMERALD, "Confirm sale", "Sell all " + count + " eligible spice", () -> sellAll(p, channel, count), null);
    show(p, panel);
  }

  /**
   * The command entry passes no expected count, so it sells whatever matches now.
   */
  void sellAll(Player p, String channel) { sellAll(p, channel, null); }

  private void sellAll(Player p, String channel, Integer expectedCount) {
    // Any channel other than guild or smuggler only prints the usage text.
    if (!Set.of("guild", "smuggler").contains(channel)) {
      p.sendMessage("/sellall [guild|smuggler]");
      return;
    }
    if (!arrakis(p)) {
      p.sendMessage("Spice buyers are available on Arrakis only.");
      return;
    }
    int count;
    try { count = bridge.spiceCount(p, channel); }
    catch (Exception e) { p.sendMessage("Spice inventory unavailable."); return; }
    // For example, review showed 64 but 60 remain now: nothing is sold and review reopens showing
    // 60.
    if (expectedCount != null && count != expectedCount) {
      p.sendMessage("Your spice inventory changed. Review the sale again.");
      review(p, channel);
      return;
    }
    sell(p, channel, count);
  }

  private void sell(Player p, String channel, int count) {
    if (count < 1) {
      p.sendMessage("You have no matching spice for this buyer.");
      return;
    }
    // Closed before the async request so the stale confirm button cannot be clicked again.
    p.closeInventory();
    JsonObject q = action("prepare");
    // A fresh id ties the prepare request to the later settle request.
    UUID request = UUID.randomUUID();
    q.addProperty("requestId", request.toString());
    q.addProperty("channel", channel);
    q.addProperty("amount", count);
    q.addProperty("confirmed", true);
    // The prepare reply is passed unchanged to bridge.sellSpice. settle runs only if that call
    // returns without throwing.
    call(p, q, permit -> {
      if (!arrakis(p)) { p.sendMessage("Return to Arrakis to sell spice."); return; }
      try { bridge.sellSpice(p, permit); }
      catch (Exception e) { p.sendMessage(e.getMessage() == null ? "Spice sale not confirmed." : e.getMessage()); return; }
      settle(p, request, true);
    });
  }

  private void settle(Player p, UUID id, boolean notify) {
    JsonObject q = action("settle");
    q.addProperty("requestId", id.toString());
    call(p, q, data -> {
      // Expects amount and netMinor in the settle reply, with netMinor formatted by money.
      if (notify) p.sendMessage("Sold " + data.get("amount").getAsInt() + " Melange Spice. P&O paid "
          + money(data.get("netMinor").getAsLong()) + " to your bank account.");
    });
  }

  @EventHandler
  public void join(PlayerJoinEvent e) {
    // 120 ticks is about six seconds at the normal 20 ticks per second.
    Bukkit.getScheduler().runTaskLater(plugin, () -> recover(e.getPlayer()), 120L);
  }

  private void recover(Player p) {
    if (!arrakis(p)) return;
    // Turns the reply's pending array of UUID strings into a list and settles it from index 0.
    call(p, action("pending"), data -> recoverNext(p,
        data.getAsJsonArray("pending").asList().stream().map(v -> UUID.fromString(v.getAsString())).toList(), 0));
  }

  // Settles pending requests one after another; each settle starts only once the previous one has succeeded.
  private void recoverNext(Player p, List<UUID> ids, int index) {
    // A rejected settle never reaches this callback, so the chain also ends there.
    if (index >= ids.size() || !arrakis(p)) return;
    JsonObject q = action("settle");
    q.addProperty("requestId", ids.get(index).toString());
    call(p, q, data -> recoverNext(p, ids, index + 1));
  }

  /**
   * Builds one named item with gray lore lines and registers its action under the same slot number
   * that click looks up.
   */
  private static void put(Panel panel, int slot, Material material, String name, String lore, Runnable action, String art) {
    ItemStack item = new ItemStack(material);
    ItemMeta meta = item.getItemMeta();
    meta.displayName(Component.text(name, NamedTextColor.GOLD));
    meta.lore(Arrays.stream(lore.split("\n")).map(line -> Component.text(line, NamedTextColor.GRAY)).toList());
    // Only the two buyer heads pass a tag; it is stored under the welvelio:menu_art key.
    if (art != null) meta.getPersistentDataContainer().set(new NamespacedKey("welvelio", "menu_art"),
        PersistentDataType.STRING, art);
    item.setItemMeta(meta);
    panel.inventory.setItem(slot, item);
    if (action != null) panel.actions.put(slot, action);
  }

  private void show(Player p, Panel panel) {
    // Bedrock players get a form instead. Only slots with an action become choices, each labelled
    // with the plain text of its display name.
    if (BedrockForms.isBedrock(p)) {
      var choices = panel.actions.entrySet().stream()
          .map(entry -> new BedrockForms.Choice(PlainTextComponentSerializer.plainText()
              .serialize(panel.inventory.getItem(entry.getKey()).getItemMeta().displayName()), "", entry.getValue())).toList();
      BedrockForms.show(plugin, p, "Arrakis · Spice buyer", "P&O pays your personal bank account", choices);
      return;
    }
    // Falls back to the vanilla chest view when MCGUIMenus.show returns false.
    if (!MCGUIMenus.show(p, "Arrakis · Spice buyer", "Guild trade and quest-authorised smuggling", panel.inventory, panel.actions, panel.gate)) p.openInventory(panel.inventory);
  }

  @EventHandler
  public void click(InventoryClickEvent e) {
    if (!(e.getView().getTopInventory().getHolder() instanceof Panel panel)) return;
    // Cancelled before the owner check so no viewer can move items in a panel.
    e.setCancelled(true);
    if (!panel.owner.equals(e.getWhoClicked().getUniqueId())) return;
    // Raw slots 0 to 26 are the panel, so clicks in the player's own inventory find no action.
    Runnable action = panel.actions.get(e.getRawSlot());
    // The action runs on the next tick and only if the gate's claim succeeds.
    if (action != null && panel.gate.claim(e.getWhoClicked().getUniqueId())) Bukkit.getScheduler().runTask(plugin, action);
  }

  @EventHandler
  public void drag(InventoryDragEvent e) {
    // Any drag touching a panel view is cancelled, keeping its items fixed.
    if (e.getView().getTopInventory().getHolder() instanceof Panel) e.setCancelled(true);
  }
}
