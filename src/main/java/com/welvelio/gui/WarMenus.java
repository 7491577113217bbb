/*
 * Shows clan-war rosters as chest panels (or as forms through BedrockForms and MCGUIMenus), backed
 * by bridge calls that run off the main thread. open reads the war list and either goes straight
 * to muster for a single war or lists the wars. muster draws team cards, eight roster slots and
 * save and launch buttons. choose edits a draft list that it shares with muster. Each Panel maps
 * raw slots to Runnables, which clicked runs a tick later. request allows one in-flight bridge
 * call per player through pending, which is cleared on reply or quit.
 */
package com.welvelio.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

final class WarMenus implements Listener {
  private final JavaPlugin plugin;
  private final HouseBridge bridge;
  /**
   * UUIDs of players whose bridge call is still running; request drops any new call while the id
   * is here.
   */
  private final Set<UUID> pending = new HashSet<>();
  /**
   * Inventory positions of the eight roster entries: draft index i is drawn at SLOTS[i], as two
   * rows of four.
   */
  private static final int[] SLOTS = {19,20,21,22,28,29,30,31};

  WarMenus(JavaPlugin plugin, HouseBridge bridge) {
    // Registering in the constructor makes the click, drag and quit handlers live as soon as the
    // instance exists.
    this.plugin = plugin; this.bridge = bridge; Bukkit.getPluginManager().registerEvents(this, plugin);
  }

  /**
   * Gives the fallback when the field is absent or JSON null, so optional strings never come back
   * null unless the fallback is.
   */
  private static String text(JsonObject value, String field, String fallback) {
    return value.has(field) && !value.get(field).isJsonNull() ? value.get(field).getAsString() : fallback;
  }
  /**
   * An absent or null flag reads as false, so missing permissions such as editable or canLaunch
   * mean off.
   */
  private static boolean yes(JsonObject value, String field) {
    return value.has(field) && !value.get(field).isJsonNull() && value.get(field).getAsBoolean();
  }

  /**
   * The holder marks an inventory as one of these panels; actions serves chest clicks, choices
   * serves form buttons, and description gathers the text of non-clickable items.
   */
  private static final class Panel implements InventoryHolder {
    final UUID owner; final GuiSession gate; final Inventory inventory; final String title; final String baseDescription; String description;
    final Map<Integer, Runnable> actions = new HashMap<>(); final List<BedrockForms.Choice> choices = new ArrayList<>();
    Panel(Player player, String title, String description) {
      owner = player.getUniqueId(); gate = new GuiSession(owner); this.title = title; baseDescription = description; this.description = description;
      // The 54 slots are six rows, all filled first with an unnamed gray pane, so unused slots
      // show nothing and have no action.
      inventory = Bukkit.createInventory(this, 54, Component.text(title, NamedTextColor.GOLD));
      ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE); ItemMeta meta = filler.getItemMeta();
      meta.displayName(Component.empty()); filler.setItemMeta(meta);
      for (int i = 0; i < 54; i++) inventory.setItem(i, filler);
    }
    public Inventory getInventory() { return inventory; }
  }

  /**
   * Each newline in body becomes its own gray lore line. An action is stored under both the slot
   * and a form choice. Without one, the item's text is appended to description so the form view
   * still shows it.
   */
  private void put(Panel panel, int slot, String title, String body, Material material, Runnable action) {
    ItemStack item = new ItemStack(material); ItemMeta meta = item.getItemMeta();
    meta.displayName(Component.text(title, NamedTextColor.GOLD));
    meta.lore(Arrays.stream(body.split("\n")).map(l -> Component.text(l, NamedTextColor.GRAY)).toList());
    item.setItemMeta(meta); panel.inventory.setItem(slot, item);
    if (action != null) { panel.actions.put(slot, action); panel.choices.add(new BedrockForms.Choice(title, body, action)); }
    else panel.description += "\n\n" + title + "\n" + body;
  }

  private void show(Player player, Panel panel) {
    // The form path returns before any inventory opens, so no gate expiry is scheduled for it.
    if (BedrockForms.isBedrock(player)) { BedrockForms.show(plugin, player, panel.title, panel.description, List.copyOf(panel.choices)); return; }
    // For MCGUIMenus the muster room gets only its header text, while other panels also carry the
    // appended info-item texts.
    String description = panel.title.equals("War Muster Room") ? panel.baseDescription : panel.description;
    // A true result means MCGUIMenus showed the panel itself, so the chest and its expiry are
    // skipped.
    if (MCGUIMenus.show(player, panel.title, description, panel.inventory, panel.actions, panel.gate)) return;
    // At the normal 20 ticks per second, the expiry below fires two minutes after the chest opens.
    player.openInventory(panel.inventory);
    // Expire the click gate after 2400 ticks
    Bukkit.getScheduler().runTaskLater(plugin, panel.gate::expire, 2400L);
  }

  private void request(Player player, JsonObject request, Consumer<JsonObject> done) {
    // The id enters pending before anything else, and a duplicate returns silently. The open
    // inventory is closed so stale panels can't be clicked. The world UUID is kept so a reply that
    // arrives after a world change is dropped.
    UUID id = player.getUniqueId(); UUID world = player.getWorld().getUID(); if (!pending.add(id)) return; player.closeInventory();
    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
      JsonObject local = null; String failure = null;
      // An IOException's own message is shown. If that message is null, data is also null, so the
      // player sees "War muster unavailable." instead.
      try { local = bridge.warMuster(id, request); } catch (Exception error) { failure = error instanceof IOException ? error.getMessage() : "War muster is temporarily unavailable.";}
      // Effectively final copies for the inner lambda. A disabled plugin gets no main-thread task.
      JsonObject data = local; String message = failure; if (!plugin.isEnabled()) return;
      Bukkit.getScheduler().runTask(plugin, () -> {
        // pending is cleared before the online and world checks, so a discarded reply still frees
        // the player for the next call.
        pending.remove(id); if (!player.isOnline() || !world.equals(player.getWorld().getUID())) return;
        if (message != null) { player.sendMessage(message); return; }
        // A reply needs "ok" true; otherwise its "message" field, or the default text, is shown.
        if (data == null || !yes(data, "ok")) { player.sendMessage(data == null ? "War muster unavailable." : text(data, "message", "War muster unavailable.")); return; }
        done.accept(data);
      });
    });
  }

  void open(Player player) {
    JsonObject request = new JsonObject(); request.addProperty("action", "read");
    request(player, request, data -> {
      JsonArray wars = data.getAsJsonArray("wars");
      // Exactly one war skips the list and opens its muster with a draft built from the saved
      // selection.
      if (wars.size() == 1) { JsonObject war = wars.get(0).getAsJsonObject(); muster(player, war, selected(war)); return; }
      Panel panel = new Panel(player, "War Marshal", "Clan warfare · 8 players per side. Larger wars are administered on the website.");
      // War buttons run from slot 10 and stop before 45, so at most 35 wars are listed (10 to 44).
      int slot = 10; for (JsonElement value : wars) {
        if (slot >= 45) break; JsonObject war = value.getAsJsonObject();
        put(panel, slot++, text(war, "title", "Clan war"), "War ID: " + text(war, "warId", "") + "\nOpen your team muster.", Material.FILLED_MAP, () -> muster(player, war, selected(war)));
      }
      if (wars.isEmpty()) put(panel, 22, "No current clan war", "Agree a war and calendar hour in the website War Exchange first.", Material.MAP, null);
      // Closes the inventory and sends a chat line that opens the War Exchange page when clicked.
      put(panel, 49, "War Exchange", "Open the existing website War Exchange", Material.WRITABLE_BOOK, () -> { player.closeInventory(); player.sendMessage(Component.text("Open War Exchange →", NamedTextColor.GOLD).clickEvent(ClickEvent.openUrl("https://www.sandkeep.example/government.html"))); });
      show(player, panel);
    });
  }

  /**
   * Copies the saved UUIDs and pads with null to eight, where null means an empty slot. A longer
   * list keeps its extra entries, but muster only draws the first eight.
   */
  private static List<String> selected(JsonObject war) {
    List<String> slots = new ArrayList<>(); for (JsonElement value : war.getAsJsonArray("selected")) slots.add(value.getAsString());
    while (slots.size() < 8) slots.add(null); return slots;
  }
  /**
   * Linear search of candidates by uuid. A null uuid, or one not among the candidates, gives null,
   * which is then drawn as an empty slot.
   */
  private static JsonObject member(JsonObject war, String uuid) {
    if (uuid != null) for (JsonElement value : war.getAsJsonArray("candidates")) { JsonObject player = value.getAsJsonObject(); if (uuid.equals(text(player, "uuid", ""))) return player; }
    return null;
  }
  /**
   * Formats the team's server and the homeBlock position's x and z, or a placeholder when
   * homeBlock is absent or null.
   */
  private static String home(JsonObject team) {
    String block = "Home Block pending";
    if (team.has("homeBlock") && !team.get("homeBlock").isJsonNull()) {
      JsonObject house = team.getAsJsonObject("homeBlock"); JsonObject position = house.getAsJsonObject("position");
      block = text(team, "homeServer", "") + " · " + position.get("x").getAsInt() + ", " + position.get("z").getAsInt();
    }
    return block;
  }
  /**
   * Every mutating call gets a fresh requestId, the war's revision and a deep copy of party. The
   * war must carry revision and party or the Gson getters fail.
   */
  private JsonObject action(JsonObject war, String operation) {
    JsonObject request = new JsonObject(); request.addProperty("action", operation); request.addProperty("warId", text(war, "warId", "")); request.addProperty("requestId", UUID.randomUUID().toString()); request.addProperty("revision", war.get("revision").getAsLong()); request.add("party", war.getAsJsonObject("party").deepCopy()); return request;
  }

  private void muster(Player player, JsonObject war, List<String> choices) {
    // startsAt is read as epoch milliseconds and always formatted in UTC, whatever the server's
    // zone.
    String start = war.has("block") && !war.get("block").isJsonNull()
      ? "Scheduled: " + DateTimeFormatter.ofPattern("dd MMM HH:mm 'UTC'").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(war.getAsJsonObject("block").get("startsAt").getAsLong()))
      : "Calendar agreement pending";
    Panel panel = new Panel(player, "War Muster Room", text(war, "title", "Clan War") + "\n" + start + " · 8 vs 8\nWar ID: " + text(war, "warId", "") + "\nSave writes directly to the website.");
    // Team cards go at slots 2, 6, 10 and so on, four apart; two teams land at 2 and 6.
    int slot = 2; for (JsonElement value : war.getAsJsonArray("teams")) {
      // A team is the player's own when its partyKey equals the war's partyKey.
      JsonObject team = value.getAsJsonObject(); boolean own = text(team, "partyKey", "").equals(text(war, "partyKey", ""));
      String color = text(team, "color", "");
      // Only the color "Blue" gets a blue banner; every other value gets red.
      put(panel, slot, color + " · " + text(team, "name", "Team"), (own ? "Your team" : "Opposing team · read only") + "\n" + team.get("count").getAsInt() + " / " + team.get("capacity").getAsInt() + "\nProvince: " + home(team), color.equals("Blue") ? Material.BLUE_BANNER : Material.RED_BANNER, null); slot += 4;
    }
    boolean editable = yes(war, "editable");
    for (int i = 0; i < SLOTS.length; i++) {
      // index is a per-iteration copy for the lambda. choices is the same list passed into choose,
      // so edits there survive the return to muster.
      int index = i; JsonObject assigned = member(war, choices.get(i)); String name = assigned != null ? text(assigned, "name", "Verified member") : "Empty slot " + (i + 1);
      put(panel, SLOTS[i], name, assigned == null ? "Choose a verified member or accepted guest." : (yes(assigned, "guest") ? "Accepted guest" : "Clan or client member") + "\nClick to change.", assigned == null ? Material.LIGHT_GRAY_STAINED_GLASS_PANE : Material.PLAYER_HEAD, editable ? (() -> choose(player, war, choices, index, 0)) : null);
    }
    if (war.has("invite") && !war.get("invite").isJsonNull()) {
      JsonObject invite = war.getAsJsonObject("invite"); String code = text(invite, "code", "");
      // An empty code means the key is closed or full; otherwise the code is shown along with the
      // /rosterkey usage.
      put(panel, 34, "Team roster key", code.isEmpty() ? "This key is closed or all slots are filled." : code + "\nShare only with eligible guests. They type /rosterkey " + code + " in chat.", Material.TRIPWIRE_HOOK, null);
    } else put(panel, 34, "Team roster key", "Save once to obtain your team's single invite key.", Material.TRIPWIRE_HOOK, null);
    put(panel, 45, "Back", "War Marshal", Material.ARROW, () -> open(player));
    // Back and Refresh both call open, which reloads from the bridge and rebuilds the draft from
    // "selected", so unsaved picks are lost.
    put(panel, 47, "Refresh", "Reload the authoritative roster and status", Material.COMPASS, () -> open(player));
    if (editable) put(panel, 49, "Save roster", "Write your selected players directly to the shared war roster.", Material.EMERALD, () -> {
      // Null slots are skipped, so "players" holds only filled slots in slot order.
      JsonObject save = action(war, "save"); JsonArray members = new JsonArray(); for (String value : choices) if (value != null) members.add(value); save.add("players", members);
      // After a successful save, open reloads so the panel shows the stored roster and revision.
      request(player, save, ignored -> { player.sendMessage("Roster saved to the website."); open(player); });
    });
    // Only the reply's canLaunch flag enables the button; otherwise a clock item explains the
    // status.
    if (yes(war, "canLaunch")) put(panel, 51, "Launch War", "Both teams are full and the agreed hour has begun. Either leader can launch.", Material.NETHERITE_SWORD, () -> request(player, action(war, "launch"), ignored -> { player.sendMessage("War launched."); open(player); }));
    else put(panel, 51, "Launch War", yes(war, "launched") ? "Already launched." : "At the agreed hour, both teams must be full for manual launch. Otherwise the automatic launch is attempted 15 minutes later.", Material.CLOCK, null);
    show(player, panel);
  }

  /**
   * Lists candidates not already in the draft, plus whoever holds this slot now, 36 per page in
   * slots 0 to 35.
   */
  private void choose(Player player, JsonObject war, List<String> draft, int slot, int page) {
    Panel panel = new Panel(player, "Choose team member", "Slot " + (slot + 1) + " · current eligible players only");
    List<JsonObject> candidates = new ArrayList<>();
    for (JsonElement value : war.getAsJsonArray("candidates")) {
      JsonObject candidate = value.getAsJsonObject(); String uuid = text(candidate, "uuid", "");
      if (!draft.contains(uuid) || uuid.equals(draft.get(slot))) candidates.add(candidate);
    }
    // Page p shows indexes p*36 up to min(size, p*36+36)-1. With 40 candidates, page 1 shows
    // indexes 36 to 39 in slots 0 to 3.
    for (int i = page * 36; i < Math.min(candidates.size(), page * 36 + 36); i++) {
      JsonObject candidate = candidates.get(i); String uuid = text(candidate, "uuid", "");
      // Picking writes the UUID into the shared draft and redraws muster from the same war object,
      // without a reload.
      put(panel, i - page * 36, text(candidate, "name", "Verified member"), yes(candidate, "guest") ? "Accepted team guest" : "Clan or client member", Material.PLAYER_HEAD, () -> { draft.set(slot, uuid); muster(player, war, draft); });
    }
    put(panel, 45, "Back", "Keep the current draft", Material.ARROW, () -> muster(player, war, draft));
    put(panel, 49, "Clear slot", "Leave room for a team guest", Material.BARRIER, () -> { draft.set(slot, null); muster(player, war, draft); });
    if (page > 0) put(panel, 47, "Previous page", "More candidates", Material.ARROW, () -> choose(player, war, draft, slot, page - 1));
    // A next page exists only while (page+1)*36 < size: with 40 candidates, page 0 qualifies
    // (36<40) and page 1 does not (72<40 is false).
    if ((page + 1) * 36 < candidates.size()) put(panel, 51, "Next page", "More candidates", Material.ARROW, () -> choose(player, war, draft, slot, page + 1));
    show(player, panel);
  }


  /**
   * Sends the typed roster key as a join request, and on success reports the team and warId from
   * the reply.
   */
  void accept(Player player, String code) {
    JsonObject request = new JsonObject(); request.addProperty("action", "join"); request.addProperty("code", code);
    request(player, request, data -> player.sendMessage("War roster joined: " + text(data, "team", "Team") + " · " + text(data, "warId", "")));
  }

  @EventHandler
  public void clicked(InventoryClickEvent event) {
    if (!(event.getView().getTopInventory().getHolder() instanceof Panel panel)) return;
    // Every click in a panel view is cancelled, including clicks in the player's own inventory.
    // Only the owner's plain left click inside the panel goes further.
    event.setCancelled(true); if (!(event.getWhoClicked() instanceof Player player) || !panel.owner.equals(player.getUniqueId()) || event.getClickedInventory() != panel.inventory || event.getClick() != ClickType.LEFT) return;
    // The click is inside the top inventory here, so the raw slot equals the panel slot used as
    // the actions key.
    Runnable action = panel.actions.get(event.getRawSlot());
    // The action runs only when panel.gate.claim returns true, one tick later, and only if the
    // player is still online with this panel still on top.
    if (action != null && panel.gate.claim(player.getUniqueId())) Bukkit.getScheduler().runTask(plugin, () -> { if (player.isOnline() && player.getOpenInventory().getTopInventory() == panel.inventory) action.run(); });
  }
  /**
   * Drags are cancelled so items can't be moved into or out of a panel.
   */
  @EventHandler public void dragged(InventoryDragEvent event) { if (event.getView().getTopInventory().getHolder() instanceof Panel) event.setCancelled(true); }
  /**
   * Clearing pending on quit keeps an abandoned call from blocking the player's next session.
   */
  @EventHandler public void quit(PlayerQuitEvent event) { pending.remove(event.getPlayer().getUniqueId()); }
}
