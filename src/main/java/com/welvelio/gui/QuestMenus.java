/*
 * Builds the quest-related menu screens for players and turns their choices into JSON requests. It
 * covers a quartermaster hub, a general mission journal with branch and quest lists, NPC contact
 * dashboards, a political decision wizard, a paid smuggler passage flow and an equipment refit
 * workshop. Most screens are built inside the callback of request, which runs the bridge call off
 * the main thread and hands the JSON result back on the main thread; the buttons on each screen
 * then call request again or open another screen. Each screen is a Panel whose slots map to
 * Runnables, shown as a chest inventory, through MCGUIMenus, or as a form choice list. Two
 * per-player maps are shared by all flows: pending allows one outstanding request per player, and
 * roleScope, set by openRole and cleared by open, starterJournal and quit, switches political
 * reads and screens into the NPC contact style.
 */
package com.welvelio.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Every screen this class opens carries a Panel holder, which is how the event handlers below tell
 * these inventories apart from all others.
 */
final class QuestMenus implements Listener {
    private final JavaPlugin plugin;
    private final HouseBridge bridge;
    /**
     * Runs when the journal's Back button is pressed; the journal itself does not decide which
     * screen that leads to.
     */
    private final Consumer<Player> back;
    /**
     * Player id to the id of that player's single in-flight request. request and smugglerRequest
     * start nothing while an entry exists, and a result is only applied if the entry still holds
     * the same operation id, so clearing an entry in close or quit makes any late result be
     * dropped.
     */
    private final Map<UUID, UUID> pending = new HashMap<>();
    /**
     * Present while the player browses through a particular NPC contact. load then adds the role
     * key as npcRole to political reads, and political results are shown as that contact's
     * dashboard, intro, turn-in and thanks screens instead of the branch and quest lists.
     */
    private final Map<UUID, PolQuestNpc.Role> roleScope = new HashMap<>();

    /**
     * Inventory holder for one built screen. actions is keyed by slot for chest clicks, while
     * choices keeps the same clickable entries in the order they were added for the form path;
     * non-clickable entries are folded into description instead.
     */
    private static final class Panel implements InventoryHolder {
        final UUID owner;
        /**
         * Created per panel for its owner; click only runs an action after gate.claim accepts, and
         * closing the panel or the timer set in show calls expire on it.
         */
        final GuiSession gate;
        final Map<Integer, Runnable> actions = new HashMap<>();
        final List<BedrockForms.Choice> choices = new ArrayList<>();
        final Inventory inventory;
        final String title;
        /**
         * Default body text; most NPC screens replace it before any put, since put appends every
         * informational entry to whatever is here.
         */
        String description = "Your current J.A.R.V.I.S. mission journal";
        Panel(Player p, String title) {
            owner = p.getUniqueId();
            gate = new GuiSession(owner);
            this.title = title;
            // 54 slots are six rows of nine, numbered 0 to 53. Across the screens below, row 0
            // holds the contact avatar and summary, 9 to 44 hold lists, and 45 to 53 hold
            // navigation.
            inventory = Bukkit.createInventory(this, 54, Component.text(title, NamedTextColor.GOLD));
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    QuestMenus(JavaPlugin plugin, HouseBridge bridge, Consumer<Player> back) {
        this.plugin = plugin;
        this.bridge = bridge;
        this.back = back;
        // Registration happens in the constructor, so no separate setup call is needed before the
        // event handlers work.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Entry hub: exchange and kits are supplied by the caller and run as they are. The missions
     * button goes through open, which clears any role scope. The last mission button builds a role
     * on the spot whose set of branch names has no "prologue", so openRole sends it to the
     * political journal rather than the prologue screen.
     */
    void quartermaster(Player p, Runnable exchange, Runnable kits) {
        Panel s = panel(p, "Gurney · Quartermaster");
        put(s, 20, "Exchange", "Buy and sell individual items", Material.EMERALD, exchange);
        put(s, 22, "Missions & turn-ins",
                "Collect your House T0 kit or repair its original armour.\n"
                + "Prepare four parts: one iron ingot, leather, copper ingot and quartz.\n"
                + "Other missions and rewards use your current central journal.",
                Material.WRITABLE_BOOK, () -> open(p));
        put(s, 24, "Stillsuit kits", "Published clan, company and office kits", Material.NETHERITE_CHESTPLATE, kits);
        put(s, 31, "Organisation workshop", "Upgrade your held original with researched MK and rarity templates",
                Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE, () -> workshop(p, 0));
        put(s, 34, "Gurney's missions", "Current bounty, campaign and ongoing duty missions",
                Material.BOOK, () -> openRole(p, new PolQuestNpc.Role("gurney_halleck", "Gurney Halleck",
                        p.getWorld().getName(), "*", Set.of("bounty-jobs", "war-service", "repeatables", "rd"), 0)));
        put(s, 49, "Close", "Return to the world", Material.ARROW, p::closeInventory);
        show(p, s);
    }

    /**
     * Returns the fallback when the key is missing or JSON null; otherwise Gson's string form, so
     * a number 5 gives "5". Screens use this both for display text and for state comparisons,
     * where the fallback "" matches no real state.
     */
    private static String text(JsonObject row, String key, String fallback) {
        return row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsString() : fallback;
    }

    /**
     * Reads a field of the nested "dialogue" object; a missing or non-object dialogue gives the
     * fallback, which the NPC screens pass as "" so the body is blank.
     */
    private static String dialogue(JsonObject row, String field, String fallback) {
        return row.has("dialogue") && row.get("dialogue").isJsonObject()
                ? text(row.getAsJsonObject("dialogue"), field, fallback) : fallback;
    }

    /**
     * Missing and null keys count as false, so optional flags such as canClaim or canStart only
     * enable a button when the server sends them true.
     */
    private static boolean yes(JsonObject row, String key) {
        return row.has(key) && !row.get(key).isJsonNull() && row.get(key).getAsBoolean();
    }

    /**
     * A quest counts as website-only when its execution requirements say website true and
     * minecraft not true. For example, website true together with minecraft true gives false, so
     * the quest is listed as a Minecraft / website quest.
     */
    private static boolean website(JsonObject row) {
        return row.has("executionRequirements") && !row.get("executionRequirements").isJsonNull()
                && yes(row.getAsJsonObject("executionRequirements"), "website")
                && !yes(row.getAsJsonObject("executionRequirements"), "minecraft");
    }

    /**
     * Every slot gets a nameless gray pane first, so unused cells show no tooltip text; put then
     * overwrites the slots it uses. The panel returned has no actions and the default description.
     */
    private Panel panel(Player p, String title) {
        Panel screen = new Panel(p, title);
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = filler.getItemMeta();
        meta.displayName(Component.empty());
        filler.setItemMeta(meta);
        for (int i = 0; i < 54; i++) screen.inventory.setItem(i, filler);
        return screen;
    }

    /**
     * Builds one entry: the title in gold, and one gray lore line per "\n"-separated line of
     * description. A null action makes the entry informational and appends its title and text to
     * the panel description, the body text of the form view; a non-null action makes it clickable
     * under this slot and adds it as a form choice.
     */
    private void put(Panel panel, int slot, String title, String description, Material material, Runnable action) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(title, NamedTextColor.GOLD));
        meta.lore(java.util.Arrays.stream(description.split("\n"))
                .map(line -> Component.text(line, NamedTextColor.GRAY)).toList());
        item.setItemMeta(meta);
        panel.inventory.setItem(slot, item);
        if (action == null) {
            panel.description = panel.description + "\n\n" + title + "\n" + description;
        }
        if (action != null) {
            panel.actions.put(slot, action);
            panel.choices.add(new BedrockForms.Choice(title, description, action));
        }
    }

    /**
     * Three display paths, tried in order. Players for whom BedrockForms.isBedrock is true get the
     * choice list and never see the chest. Next MCGUIMenus.show gets the chance to display the
     * screen; when it returns true nothing else happens here. Otherwise the chest opens and the
     * gate is expired after 2400 ticks, two minutes at the standard 20 ticks per second, so an
     * abandoned panel stops taking clicks.
     */
    private void show(Player p, Panel screen) {
        if (BedrockForms.isBedrock(p)) {
            BedrockForms.show(plugin, p, screen.title, screen.description, List.copyOf(screen.choices));
            return;
        }
        if (MCGUIMenus.show(p, screen.title, screen.description, screen.inventory, screen.actions, screen.gate)) return;
        p.openInventory(screen.inventory);
        Bukkit.getScheduler().runTaskLater(plugin, screen.gate::expire, 2_400L);
    }

    /**
     * Clearing pending makes every result still in flight fail the operation check in request and
     * smugglerRequest, so no screen pops up later; then every online player looking at a Panel has
     * it closed.
     */
    void close() {
        pending.clear();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getOpenInventory().getTopInventory().getHolder() instanceof Panel) p.closeInventory();
        }
    }

    /**
     * Top of the general journal. Clearing the role scope first matters: without it a later
     * political load would still carry the old npcRole and route to that contact's dashboard
     * instead of the branch list.
     */
    void open(Player p) {
        roleScope.remove(p.getUniqueId());
        Panel screen = panel(p, "Mission journal");
        put(screen, 20, "Personal Experience", "Your personal mission branches", Material.BOOK, () -> load(p, "personal", null, null, 0));
        put(screen, 24, "Reputation", "Your Reputation mission branches", Material.ENCHANTED_BOOK, () -> load(p, "pol", null, null, 0));
        put(screen, 45, "Website Mentat Report", "Open your full online journal", Material.MAP, () -> website(p));
        put(screen, 49, "Back", "Imperial Codex", Material.ARROW, () -> back.accept(p));
        show(p, screen);
    }

    /**
     * Goes straight to personal branch "h": load with a branch and no selection ends in quests, or
     * in open if no season is active.
     */
    void starterJournal(Player p) {
        roleScope.remove(p.getUniqueId());
        load(p, "personal", "h", null, 0);
    }

    /**
     * The role is stored before anything is read, because load, details and act look it up again
     * when their results arrive. A role whose branch set includes "prologue" gets the House
     * prologue screen instead of the political journal.
     */
    void openRole(Player p, PolQuestNpc.Role role) {
        roleScope.put(p.getUniqueId(), role);
        if (role.branches().contains("prologue")) {
            housePrologue(p, role);
            return;
        }
        load(p, "pol", null, null, 0);
    }

    /**
     * Reads personal data scoped to the role and renders a state machine from its housePrologue
     * object. Not required gives a welcome; a mentor other than this role points to account and
     * House selection; otherwise a four-line checklist is shown with one next step chosen in
     * order: introduction, starter kit, ready, or finish account. For example, introduced true and
     * kit false shows the starter equipment button that runs the start command.
     */
    private void housePrologue(Player p, PolQuestNpc.Role role) {
        JsonObject input = new JsonObject();
        input.addProperty("action", "read");
        input.addProperty("kind", "personal");
        input.addProperty("npcRole", role.key());
        request(p, input, data -> {
            Panel screen = panel(p, "NPC turn-in · " + role.name());
            // A missing or non-object housePrologue becomes an empty object, so every yes check on
            // it is false and the screen falls into the welcome-back case.
            JsonObject state = data.has("housePrologue") && data.get("housePrologue").isJsonObject()
                    ? data.getAsJsonObject("housePrologue") : new JsonObject();
            screen.description = text(state, "dialogue", "");
            roleAvatar(screen, data, role);
            if (!yes(state, "required")) {
                put(screen, 13, "Welcome back",
                        "Your established preparation is retained. Use the existing Guild Navigator for passage.",
                        Material.COMPASS, null);
            } else if (!role.key().equals(text(state, "mentor", ""))) {
                put(screen, 13, "Choose your House",
                        "Meet the adviser of your current House. Visit the existing account and House selection flow.",
                        Material.BOOK, null);
                put(screen, 31, "Open account and House selection",
                        "Complete your account and select a House before returning.", Material.MAP, () -> {
                            p.closeInventory();
                            p.sendMessage(Component.text("Open your account and House selection →",
                                    NamedTextColor.GOLD).clickEvent(ClickEvent.openUrl("https://cp.realm-portal.example/")));
                        });
            } else {
                put(screen, 13, "House Prologue",
                        "Account setup: " + (yes(state, "onboarding") ? "Verified" : "Pending") + "\n"
                                + "Profile: " + (yes(state, "profile") ? "Verified" : "Pending") + "\n"
                                + "Mentat introduction: " + (yes(state, "introduced") ? "Verified" : "Pending") + "\n"
                                + "Starter equipment: " + (yes(state, "kit") ? "Verified" : "Pending"),
                        Material.WRITABLE_BOOK, null);
                if (!yes(state, "introduced")) {
                    put(screen, 31, "Acknowledge House introduction",
                            "Record this matching Mentat interaction. Rewards are issued automatically on verification.",
                            Material.LIME_DYE, () -> {
                                // Recorded straight through the bridge on the main thread, without
                                // request; the screen is not rebuilt, so the message asks the
                                // player to reopen the contact to see the new state.
                                try { bridge.houseMentorIntroduction(p, role.key());
                                    p.sendMessage("Introduction recorded. Reopen this contact to refresh your verified progress.");
                                } catch (Exception error) { p.sendMessage("Return to your matching House Mentat."); }
                            });
                } else if (!yes(state, "kit")) {
                    put(screen, 31, "Your starter equipment",
                            "Open the existing starter objective; retain your original shovel and kit.",
                            Material.WOODEN_SHOVEL, () -> { p.closeInventory(); p.performCommand("start"); });
                } else if (yes(state, "ready")) {
                    put(screen, 31, "Your first passage is unlocked",
                            "Use the existing Guild Navigator to travel to your native world.", Material.COMPASS, null);
                } else {
                    put(screen, 31, "Finish account preparation",
                            "Complete the existing website profile and first sign-in requirements.", Material.MAP, () -> {
                                p.closeInventory();
                                p.sendMessage(Component.text("Open your account →", NamedTextColor.GOLD)
                                        .clickEvent(ClickEvent.openUrl("https://cp.realm-portal.example/")));
                            });
                }
            }
            // Runs the whole read again, so the checklist reflects the server state at that moment
            // rather than the data this screen was built from.
            put(screen, 49, "Refresh", "Check your actual progress and automatically recorded rewards",
                    Material.ARROW, () -> housePrologue(p, role));
            show(p, screen);
        });
    }

    /**
     * Decides whether a quest belongs on this contact's dashboard. The data must carry an
     * npcContact. The faction must match: "*" matches any, otherwise npcFaction must equal it,
     * with one exception for company quests and one role key. The quest must either name this role
     * in its dossier or cargo, or sit in one of the role's branches with npcRole, falling back to
     * issuer, equal to the role key. Example: role key "k" with branches {"rd"} accepts a quest in
     * branch "rd" that has no npcRole but issuer "k".
     */
    private boolean roleAllowed(JsonObject data, PolQuestNpc.Role role, JsonObject q) {
        String branch = text(q, "branch", "");
        // Because && binds tighter than ||, this is a dossier match or a cargo match, each
        // requiring its own object to be present.
        boolean contact = q.has("dossier") && !q.get("dossier").isJsonNull()
                && role.key().equals(text(q.getAsJsonObject("dossier"), "role", ""))
                || q.has("cargo") && !q.get("cargo").isJsonNull()
                && role.key().equals(text(q.getAsJsonObject("cargo"), "role", ""));
        return data.has("npcContact") && !data.get("npcContact").isJsonNull()
                && (role.faction().equals("*") || role.faction().equals(text(data, "npcFaction", ""))
                || branch.equals("company") && role.key().equals("roma_atani"))
                && (contact || role.branches().contains(branch) && role.key().equals(
                        text(q, "npcRole", text(q, "issuer", ""))));
    }

    /**
     * Decorates slots 4 and 8 of NPC screens; without an npcContact nothing is added. Slot 4 is a
     * head named after the contact and tagged "npc_avatar_" plus a cell; slot 8 is a paper tagged
     * "npc_world_" plus the role's world, or "imperial" for one role key.
     */
    private void roleAvatar(Panel screen, JsonObject data, PolQuestNpc.Role role) {
        if (!data.has("npcContact") || data.get("npcContact").isJsonNull()) return;
        JsonObject contact = data.getAsJsonObject("npcContact");
        JsonObject portrait = contact.has("avatar") && contact.get("avatar").isJsonObject()
                ? contact.getAsJsonObject("avatar") : new JsonObject();
        // The cell stays 7 unless the avatar names the one accepted atlas and carries an integer
        // from 0 to 7. A cell of 3 gives "npc_avatar_3", while 9 or a non-numeric value leaves 7,
        // the parse error being swallowed.
        int cell = 7;
        if (text(portrait, "atlas", "").equals("https://cp.realm-portal.example/assets/mentat-portraits-atlas-v1.png")
                && portrait.has("cell")) {
            try {
                int candidate = portrait.get("cell").getAsInt();
                if (candidate >= 0 && candidate <= 7) cell = candidate;
            } catch (RuntimeException ignored) {
            }
        }
        put(screen, 4, text(contact, "name", role.name()),
                text(contact, "role", "Quest contact"), Material.PLAYER_HEAD, null);
        // put already built the item's name and lore, so the stored item is fetched back, tagged
        // and stored again; put also appended the contact's name and role to the description,
        // because the entry has no action.
        ItemStack item = screen.inventory.getItem(4);
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(new NamespacedKey("welvelio", "menu_art"),
                PersistentDataType.STRING, "npc_avatar_" + cell);
        item.setItemMeta(meta);
        screen.inventory.setItem(4, item);
        ItemStack art = new ItemStack(Material.PAPER);
        ItemMeta artMeta = art.getItemMeta();
        artMeta.displayName(Component.text("Realm artwork", NamedTextColor.GOLD));
        artMeta.getPersistentDataContainer().set(new NamespacedKey("welvelio", "menu_art"),
                PersistentDataType.STRING, "npc_world_" + (role.key().equals("imperial_attendant")
                        ? "imperial" : role.world()));
        art.setItemMeta(artMeta);
        screen.inventory.setItem(8, art);
    }

    /**
     * Builds the contact's dashboard from one read. The available list holds allowed quests that
     * are not claimed and are either in progress (active or completed) or startable. A selected id
     * is looked up only in that list, and a miss falls through to the dashboard. The counts run
     * over all allowed quests instead, each quest counted at most once, by first match: claimed,
     * ready to claim, then active.
     */
    private void roleJournal(Player p, JsonObject data, PolQuestNpc.Role role, String selected) {
        ArrayList<JsonObject> available = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("quests")) {
            JsonObject q = e.getAsJsonObject();
            if (roleAllowed(data, role, q) && !text(q, "state", "").equals("claimed")
                    && (Set.of("active", "completed").contains(text(q, "state", "")) || yes(q, "canStart"))) {
                available.add(q);
            }
        }
        if (selected != null) {
            JsonObject row = available.stream().filter(q -> selected.equals(text(q, "id", ""))).findFirst().orElse(null);
            if (row != null) { roleSelected(p, data, role, row); return; }
        }
        Panel screen = panel(p, "NPC dashboard · " + role.name());
        screen.description = "";
        roleAvatar(screen, data, role);
        // Example: three allowed quests in states claimed, active with canClaim, and plain active
        // give "1 active · 1 ready · 1 claimed".
        int active = 0, ready = 0, claimed = 0;
        for (JsonElement e : data.getAsJsonArray("quests")) {
            JsonObject q = e.getAsJsonObject();
            if (!roleAllowed(data, role, q)) continue;
            if (text(q, "state", "").equals("claimed")) claimed++;
            else if (yes(q, "canClaim")) ready++;
            else if (text(q, "state", "").equals("active")) active++;
        }
        String stats = active + " active · " + ready + " ready · " + claimed + " claimed";
        if (data.has("npcSummary") && data.get("npcSummary").isJsonObject()) {
            JsonObject rep = data.getAsJsonObject("npcSummary");
            stats += "\nReputation " + text(rep, "xp", "—") + " / " + text(rep, "nextXP", "—");
            if (rep.has("percent") && !rep.get("percent").isJsonNull()) {
                // The percent is clamped to 0–100, so 130 shows as 100% and -5 as 0%.
                stats += "\nProgress: " + Math.max(0, Math.min(100, rep.get("percent").getAsInt())) + "%";
            }
        }
        put(screen, 5, "Mission overview", stats, Material.PAPER, null);
        ItemStack summary = screen.inventory.getItem(5);
        ItemMeta summaryMeta = summary.getItemMeta();
        summaryMeta.getPersistentDataContainer().set(new NamespacedKey("welvelio", "menu_art"),
                PersistentDataType.STRING, "npc_summary");
        summary.setItemMeta(summaryMeta);
        screen.inventory.setItem(5, summary);

        // List.sort is stable, so within each of the two groups the server's order is kept.
        ArrayList<JsonObject> ordered = new ArrayList<>(available);
        // Missions already in progress are listed before ones that can still be accepted.
        ordered.sort(Comparator.comparingInt(q -> Set.of("active", "completed").contains(
                text(q, "state", "")) ? 0 : 1));
        // Missions fill slots 9 to 44, at most 36; any beyond that are not shown, and this
        // dashboard has no paging.
        int slot = 9;
        for (JsonObject q : ordered) {
            if (slot >= 45) break;
            String status = Set.of("active", "completed").contains(text(q, "state", ""))
                    ? "Progress: " + text(q, "progress", "0") + " / " + text(q, "target", "1")
                    : "Eligible to accept";
            // Each button's lambda keeps this row and this data, so clicking opens the screen for
            // the data as it was read, not a fresh read.
            put(screen, slot++, text(q, "title", "Mission"), status + "\n" + text(q, "id", "") + " · "
                    + text(q, "objective", ""), Material.WRITABLE_BOOK, () -> roleSelected(p, data, role, q));
        }
        if (ordered.isEmpty()) put(screen, 13, "No eligible missions", "Read the website journal for the full record.", Material.MAP, null);
        // Only one role key gets the passage button. Its meaning depends on the role's world: in
        // "guild_lobby" it opens the quote screen, anywhere else it asks the bridge to return the
        // player, and a failure only sends a message.
        if (role.key().equals("esmar_tuek")) {
            put(screen, 47, role.world().equals("guild_lobby") ? "Personal smuggler passage" : "Smuggler return",
                    role.world().equals("guild_lobby")
                            ? "Opt in with Esmar or board your paid one-hour personal route."
                            : "Return to the Guild from your confirmed smuggler arrival.",
                    Material.COMPASS, () -> {
                        if (role.world().equals("guild_lobby")) smugglerMenu(p, data, role);
                        else try { bridge.returnSmuggler(p); } catch (Exception failure) {
                            p.sendMessage("Meet Esmar Tuek on Arrakis to return.");
                        }
                    });
        }
        // Only these role keys get the decisions button; for all other contacts slot 48 stays a
        // pane.
        if (Set.of("thufir_hawat", "piter_de_vries", "hasimir_fenring", "roma_atani", "imperial_attendant",
                "stilgar", "jessica_atreides", "gaius_helen_mohiam", "alia_atreides",
                "edric", "guild_navigator", "duncan_idaho")
                .contains(role.key())) {
            put(screen, 48, "POL decisions", "See only current executable political decisions", Material.BOOK,
                    () -> roleDecisionDashboard(p, data, role));
        }
        put(screen, 49, "Website journal", "Full mission choices and history", Material.MAP, () -> website(p));
        show(p, screen);
    }

    /**
     * Variant of request for the passage flow. The NPC check runs first, and any failure stops
     * here. The board action fails early when the world it names is not online. The callback runs
     * on the main thread only if this operation is still the pending one and the player is online
     * and in the world they started in; errors show the exception's own message.
     */
    private void smugglerRequest(Player p, JsonObject input, Consumer<JsonObject> callback) {
        try { bridge.questCharacterNpc(p, "esmar_tuek"); } catch (Exception unavailable) {
            p.sendMessage("Meet Esmar Tuek first."); return;
        }
        UUID id = p.getUniqueId(); UUID world = p.getWorld().getUID(); UUID operation = UUID.randomUUID();
        // putIfAbsent starts the request only when none is pending, silently dropping a second
        // click, and closing the inventory only after the marker is set means a rejected click
        // leaves the current screen open.
        if (pending.putIfAbsent(id, operation) != null) return; p.closeInventory();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            JsonObject result = null; String error = null;
            try {
                if (text(input, "action", "").equals("smuggler_board") && !bridge.worldOnline("arrakis")) throw new IllegalStateException("Arrakis is currently unavailable.");
                result = bridge.guild(id, input);
            } catch (Exception failure) { error = failure.getMessage(); }
            JsonObject response = result; String message = error;
            Bukkit.getScheduler().runTask(plugin, () -> { if (!pending.remove(id, operation) || !p.isOnline() || !p.getWorld().getUID().equals(world)) return;
                if (response == null) { p.sendMessage(message == null ? "The smuggler passage is unavailable." : message); return; }
                callback.accept(response);
            });
        });
    }

    /**
     * Renders the quote in three states: not eligible, eligible but not yet allowed (opt-in), and
     * allowed (fare and confirm). The data passed in is the dashboard's earlier read and is used
     * for the avatar and for finding the introduction quest.
     */
    private void smugglerMenu(Player p, JsonObject data, PolQuestNpc.Role role) {
        JsonObject input = new JsonObject(); input.addProperty("action", "smuggler_quote");
        smugglerRequest(p, input, quote -> {
            Panel screen = panel(p, "NPC turn-in · " + role.name());
            screen.description = "A personal smuggler passage is distinct from sanctioned Guild travel. Unsanctioned arrival may carry the existing in-game bounty.";
            roleAvatar(screen, data, role);
            if (!yes(quote, "eligible")) {
                put(screen, 13, "Ordinary Guild passage", "Your current lawful route is available. Use the normal Guild Navigator.", Material.COMPASS, null);
            } else if (!yes(quote, "allowed")) {
                put(screen, 13, "Personal passage", "Opt in with Esmar if ordinary Arrakis passage is unavailable. One hour from the verified introduction.", Material.COMPASS, null);
                put(screen, 31, "Opt in to smuggling", "Register the existing smuggler introduction and personal permission.", Material.LIME_DYE, () -> {
                    // The introduction quest is looked up in the dashboard's data, not a fresh
                    // read, so its state is the one seen when the dashboard was built.
                    JsonObject introduction = data.getAsJsonArray("quests").asList().stream().map(JsonElement::getAsJsonObject)
                            .filter(q -> text(q, "id", "").equals("POL-SMUGGLERS-01")).findFirst().orElse(null);
                    if (introduction == null) { p.sendMessage("The current smuggler mission is unavailable."); return; }
                    Runnable emit = () -> { try { bridge.smugglerIntroduction(p); p.sendMessage("Introduction recorded. Reopen personal passage after J.A.R.V.I.S. verifies it."); }
                        catch (Exception error) { p.sendMessage("Meet Esmar Tuek in the Guild lobby."); } };
                    // If the quest can still be started, it is started first and the introduction
                    // is recorded only from the start request's success callback, so a failed
                    // start records nothing. Otherwise the introduction is recorded at once.
                    if (yes(introduction, "canStart") && !Set.of("active", "completed", "claimed").contains(text(introduction, "state", ""))) {
                        JsonObject start = new JsonObject(); start.addProperty("action", "start");
                        start.addProperty("kind", "pol"); start.addProperty("definitionId", "POL-SMUGGLERS-01");
                        start.addProperty("requestId", UUID.randomUUID().toString()); start.addProperty("confirmed", true);
                        request(p, start, ignored -> emit.run());
                    } else emit.run();
                });
            } else {
                // The fare is in minor units: fareMinor 1250 shows as "12.50 DM". The expiry is
                // epoch milliseconds printed as an ISO-8601 UTC instant.
                long expiry = quote.get("permitExpiresAt").getAsLong(); int price = quote.get("fareMinor").getAsInt();
                put(screen, 13, "Personal passage to Arrakis", "Fare: " + String.format(Locale.ROOT, "%.2f DM", price / 100.0)
                        + "\nPermission expires: " + Instant.ofEpochMilli(expiry)
                        + "\nExisting unsanctioned-arrival rules apply.", Material.COMPASS, null);
                if (yes(quote, "affordable")) put(screen, 31, "Confirm paid passage", "Reserve this exact fare; payment settles only after arrival.", Material.LIME_DYE, () -> {
                    JsonObject board = new JsonObject(); board.addProperty("action", "smuggler_board");
                    // keyId, version and fareMinor are copied from the quote unchanged, so the
                    // booking refers to exactly the quoted offer; the requestId is new for each
                    // click.
                    board.addProperty("requestId", UUID.randomUUID().toString()); board.add("keyId", quote.get("keyId"));
                    board.add("version", quote.get("version")); board.add("fareMinor", quote.get("fareMinor"));
                    board.addProperty("destination", "arrakis");
                    // The ticket from the second request is handed to the bridge for dispatch; a
                    // failure there only informs the player.
                    smugglerRequest(p, board, ticket -> { try { bridge.dispatchGuild(p, ticket); } catch (Exception error) { p.sendMessage("The transfer was not dispatched; unused reservation expires."); } });
                }); else put(screen, 31, "Insufficient funds", "Your personal central bank account must cover the fare.", Material.CLOCK, null);
            }
            put(screen, 33, "Starter spice shovel", "Open the existing starter objective for your original shovel; no duplicate issue.", Material.WOODEN_SHOVEL, () -> {
                p.closeInventory(); p.performCommand("start");
            });
            put(screen, 49, "Back", "Return to Esmar's missions", Material.ARROW, () -> load(p, "pol", null, null, 0));
            show(p, screen);
        });
    }

    /**
     * Lists the decisions the server returns for this role, reading through decisionRequest so the
     * decisions endpoint is used. The contact argument is the earlier quest read and is only
     * passed on for the avatar and to later screens. The second line of each entry depends on the
     * row: website kind, then an explicit fundingRequired false, otherwise funding; an absent
     * fundingRequired therefore reads as "Review funding and confirm."
     */
    private void roleDecisionDashboard(Player p, JsonObject contact, PolQuestNpc.Role role) {
        JsonObject input = new JsonObject(); input.addProperty("action", "read"); input.addProperty("npcRole", role.key());
        decisionRequest(p, role, input, data -> {
            Panel screen = panel(p, "NPC dashboard decision · " + role.name());
            screen.description = "Choose a decision you currently have the authority to execute.";
            roleAvatar(screen, contact, role);
            int slot = 9;
            for (JsonElement e : data.getAsJsonArray("decisions")) {
                JsonObject row = e.getAsJsonObject();
                if (slot >= 45) break;
                put(screen, slot++, text(row, "title", "Decision"),
                        "Required Reputation: " + text(row, "level", "—") + "\n" + (text(row, "kind", "").equals("website")
                                ? "Continue through the verified website workflow."
                                : row.has("fundingRequired") && !yes(row, "fundingRequired")
                                ? "Review the parameter and confirm." : "Review funding and confirm."),
                        Material.BOOK, () -> roleDecisionDetails(p, contact, role, row, null, null));
            }
            // The slot counter still at 9 means the loop added no decision.
            if (slot == 9) put(screen, 13, "No executable decisions",
                    "Your current office, authority and cooldown determine what appears here.", Material.MAP, null);
            put(screen, 48, "Back", "Mission dashboard", Material.ARROW, () -> load(p, "pol", null, null, 0));
            put(screen, 49, "Website", "Full decision definitions and history", Material.MAP, () -> decisionWebsite(p));
            show(p, screen);
        });
    }

    private void decisionWebsite(Player p) { decisionWebsite(p, null); }

    /**
     * The decision id is appended only when it is 1 to 32 characters of capitals, digits and
     * hyphens: "POL-D-7" is appended, while "pol-d-7" or a longer id is dropped and the plain
     * decisions view opens.
     */
    private void decisionWebsite(Player p, String decision) {
        p.closeInventory();
        String url = "https://clans.realm-portal.example/#quests/quests?xp=pol&view=decisions";
        if (decision != null && decision.matches("[A-Z0-9-]{1,32}")) url += "&decision=" + decision;
        p.sendMessage(Component.text("Review POL decisions on the website →", NamedTextColor.GOLD)
                .clickEvent(ClickEvent.openUrl(url)));
    }

    /**
     * A step-by-step wizard that calls itself with one more choice filled in. A website decision
     * only links out. Otherwise, while no account is chosen and funding is required or
     * unspecified, it lists accounts; then, if the row has parameters and none is chosen, it lists
     * them; finally it shows a confirm screen. Example: a funded decision with parameters starts
     * with accounts; picking "A1" reopens with account "A1" and lists parameters; picking value
     * "v" reopens with both and shows confirm.
     */
    private void roleDecisionDetails(Player p, JsonObject contact, PolQuestNpc.Role role, JsonObject row,
                                     String account, String parameter) {
        Panel screen = panel(p, "NPC turn-in decision · " + role.name());
        screen.description = dialogue(row, "introduction", "");
        roleAvatar(screen, contact, role);
        String kind = text(row, "kind", "");
        String fee = text(row, "feeMinor", "0");
        String amount;
        // feeMinor is in minor units: "12345" shows "123.45 DM", and anything BigDecimal cannot
        // parse shows "—".
        try { amount = new BigDecimal(fee).movePointLeft(2).toPlainString() + " DM"; }
        catch (NumberFormatException invalid) { amount = "—"; }
        put(screen, 13, text(row, "title", "Decision"),
                "Required Reputation: " + text(row, "level", "—") + "\nBase cost: " + amount
                        + "\nAward: " + text(row, "reputation", "—") + " Reputation", Material.BOOK, null);
        if (kind.equals("website")) {
            put(screen, 31, "Open website workflow", "This decision requires the existing website controls.",
                    Material.MAP, () -> decisionWebsite(p, text(row, "id", "")));
        } else if (account == null && (!row.has("fundingRequired") || yes(row, "fundingRequired"))) {
            int slot = 18;
            for (JsonElement e : row.getAsJsonArray("accounts")) {
                JsonObject a = e.getAsJsonObject(); if (slot >= 35) break;
                String id = text(a, "id", "");
                // Accounts whose available balance is below the fee, or whose numbers cannot be
                // parsed, are skipped, so only accounts able to pay are offered; at most 17 fit in
                // slots 18 to 34.
                try { if (new java.math.BigInteger(text(a, "availableMinor", "0")).compareTo(new java.math.BigInteger(fee)) < 0) continue; }
                catch (NumberFormatException invalid) { continue; }
                put(screen, slot++, text(a, "name", "Funding account"),
                        "Account " + text(a, "number", "") + " · available "
                                + new BigDecimal(text(a, "availableMinor", "0")).movePointLeft(2).toPlainString() + " DM",
                        Material.GOLD_INGOT, () -> roleDecisionDetails(p, contact, role, row, id, parameter));
            }
        } else if (row.has("parameters") && parameter == null) {
            int slot = 18;
            for (JsonElement item : row.getAsJsonArray("parameters")) {
                JsonObject value = item.getAsJsonObject(); if (slot >= 35) break;
                put(screen, slot++, text(value, "label", "Parameter"), "Select this exact parameter", Material.PAPER,
                        () -> roleDecisionDetails(p, contact, role, row, account, text(value, "value", "")));
            }
        } else {
            // The confirm screen shows the parameter's label when it can be found among the row's
            // parameters, otherwise the raw value.
            String parameterLabel = parameter;
            if (parameter != null && row.has("parameters")) for (JsonElement entry : row.getAsJsonArray("parameters")) {
                JsonObject option = entry.getAsJsonObject();
                if (parameter.equals(text(option, "value", ""))) { parameterLabel = text(option, "label", parameter); break; }
            }
            put(screen, 22, "Confirmed selection", (account == null ? "No separate funding required" : "Funding account " + account)
                    + (parameter == null ? "" : "\nParameter: " + parameterLabel), Material.GOLD_INGOT, null);
            // Created once per confirm screen, so repeated clicks on this screen send the same
            // requestId, while reopening the screen produces a new one.
            UUID requestId = UUID.randomUUID();
            put(screen, 31, "Confirm and execute", "Commit the reviewed decision once through J.A.R.V.I.S.",
                    Material.LIME_DYE, () -> {
                        JsonObject input = new JsonObject(); input.addProperty("action", "execute");
                        input.addProperty("npcRole", role.key()); input.addProperty("decisionId", text(row, "id", ""));
                        input.addProperty("requestId", requestId.toString());
                        if (account != null) input.addProperty("sourceAccount", account);
                        input.addProperty("confirmed", true);
                        if (parameter != null) input.addProperty("parameter", parameter);
                        decisionRequest(p, role, input, result -> roleDecisionResult(p, contact, role, row, result));
                    });
        }
        put(screen, 49, "Back", "Current executable decisions", Material.ARROW,
                () -> roleDecisionDashboard(p, contact, role));
        show(p, screen);
    }

    /**
     * Shown after an execution succeeds; keyId falls back to "Recorded" and xp to "—" when the
     * result lacks them.
     */
    private void roleDecisionResult(Player p, JsonObject contact, PolQuestNpc.Role role, JsonObject row,
                                    JsonObject result) {
        Panel screen = panel(p, "NPC next quest decision · " + role.name());
        screen.description = dialogue(row, "turnIn", "");
        roleAvatar(screen, contact, role);
        put(screen, 13, text(row, "title", "Decision"), "Reference: " + text(result, "keyId", "Recorded")
                + "\nReputation: " + text(result, "xp", "—"), Material.LIME_DYE, null);
        put(screen, 31, "Next decision", "See the remaining current eligible decisions", Material.BOOK,
                () -> roleDecisionDashboard(p, contact, role));
        put(screen, 49, "Later", "Return to the contact dashboard", Material.ARROW, () -> load(p, "pol", null, null, 0));
        show(p, screen);
    }

    /**
     * Checks the contact through the bridge before sending; the true flag makes request call the
     * decisions endpoint instead of the quests one. An exception from the check or from starting
     * the request only shows a message.
     */
    private void decisionRequest(Player p, PolQuestNpc.Role role, JsonObject input, Consumer<JsonObject> callback) {
        try { bridge.questCharacterNpc(p, role.key()); request(p, input, callback, true); }
        catch (Exception unavailable) { p.sendMessage("Return to this political quest contact."); }
    }

    /**
     * Website-only quests and quests already in progress open the full details; anything else gets
     * the contact's introduction screen first.
     */
    private void roleSelected(Player p, JsonObject data, PolQuestNpc.Role role, JsonObject row) {
        if (website(row)) { details(p, "pol", data, text(row, "branch", ""), 0, row); return; }
        if (!Set.of("active", "completed").contains(text(row, "state", ""))) { roleIntro(p, data, role, row); return; }
        details(p, "pol", data, text(row, "branch", ""), 0, row);
    }

    /**
     * Accept passes the row to act with "start"; with the role scope still set, act's follow-up
     * load goes through roleJournal with this quest's id, which reopens the quest while it is
     * still listed.
     */
    private void roleIntro(Player p, JsonObject data, PolQuestNpc.Role role, JsonObject row) {
        Panel screen = panel(p, "NPC next quest · " + role.name());
        screen.description = dialogue(row, "introduction", "");
        roleAvatar(screen, data, role);
        put(screen, 13, text(row, "title", "Next mission"), text(row, "objective", "")
                + "\nReputation: " + text(row, "xp", "—"), Material.WRITABLE_BOOK, null);
        put(screen, 30, "Accept", "Accept exactly this mission", Material.LIME_DYE,
                () -> act(p, "pol", text(row, "branch", ""), 0, row, "start"));
        put(screen, 32, "Later", "Return to the contact's mission dashboard", Material.ARROW,
                () -> roleJournal(p, data, role, null));
        show(p, screen);
    }

    /**
     * Shown after a scoped political claim; Next quest searches for a follow-up in the same
     * branch.
     */
    private void roleThanks(Player p, JsonObject data, PolQuestNpc.Role role, JsonObject row) {
        Panel screen = panel(p, "NPC turn-in · " + role.name());
        screen.description = dialogue(row, "turnIn", "");
        roleAvatar(screen, data, role);
        put(screen, 13, text(row, "title", "Completed mission"),
                "Verified reward recorded through J.A.R.V.I.S.", Material.LIME_DYE, null);
        put(screen, 31, "Next quest", "Find the next eligible mission in this selected arc", Material.BOOK,
                () -> roleNext(p, role, row));
        put(screen, 49, "Later", "Return to the mission dashboard", Material.ARROW, () -> load(p, "pol", null, null, 0));
        show(p, screen);
    }

    /**
     * After a turn-in, looks for the next quest in the same branch that is startable and not
     * claimed. It must either share the completed quest's metric, when it has one, or list the
     * completed id in requires, and it must pass roleAllowed. The first match in server order
     * opens. If none matches, the dashboard opens.
     */
    private void roleNext(Player p, PolQuestNpc.Role role, JsonObject completed) {
        JsonObject input = new JsonObject();
        input.addProperty("action", "read");
        input.addProperty("kind", "pol");
        input.addProperty("npcRole", role.key());
        // The search uses a fresh read scoped to this role; if that read fails, the player only
        // sees the error message.
        request(p, input, data -> {
            String id = text(completed, "id", "");
            String branch = text(completed, "branch", "");
            String metric = text(completed, "metric", "");
            for (JsonElement e : data.getAsJsonArray("quests")) {
                JsonObject q = e.getAsJsonObject();
                if (!branch.equals(text(q, "branch", "")) || !yes(q, "canStart")
                        || text(q, "state", "").equals("claimed")) continue;
                // An empty metric never counts as a link, so quests without a metric can only
                // follow through requires.
                boolean next = !metric.isEmpty() && metric.equals(text(q, "metric", ""));
                if (q.has("requires")) for (JsonElement req : q.getAsJsonArray("requires")) {
                    if (id.equals(req.getAsString())) next = true;
                }
                if (next && roleAllowed(data, role, q)) { roleSelected(p, data, role, q); return; }
            }
            roleJournal(p, data, role, null);
        });
    }

    /**
     * Closes the menu and sends a clickable chat line instead of showing anything in-game.
     */
    private void website(Player p) {
        p.closeInventory();
        p.sendMessage(Component.text("Open your Mentat Report →", NamedTextColor.GOLD)
                .clickEvent(ClickEvent.openUrl("https://clans.realm-portal.example/#quests/quests")));
    }

    /**
     * Pages through the organisations the server returns, 36 per page in slots 0 to 35. With 40
     * owners, page 0 shows owners 0 to 35 with Next at 53, and page 1 shows owners 36 to 39 in
     * slots 0 to 3 with Previous at 45.
     */
    private void workshop(Player p, int page) {
        JsonObject input = new JsonObject();
        input.addProperty("action", "read_refits");
        input.addProperty("kind", "pol");
        request(p, input, data -> {
            Panel screen = panel(p, "Organisation workshop");
            JsonArray owners = data.getAsJsonArray("owners");
            int offset = page * 36;
            for (int i = offset; i < Math.min(owners.size(), offset + 36); i++) {
                JsonObject owner = owners.get(i).getAsJsonObject();
                put(screen, i - offset, text(owner, "label", "Organisation"),
                        "Use your specialist’s researched MK and rarity for this organisation",
                        Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE, () -> prepareRefit(p, owner));
            }
            if (owners.isEmpty()) put(screen, 22, "Specialist required",
                    "Your current organisation deed must grant equipment research authority.",
                    Material.GRAY_DYE, null);
            if (page > 0) put(screen, 45, "Previous", "Earlier organisations", Material.ARROW, () -> workshop(p, page - 1));
            if (offset + 36 < owners.size()) put(screen, 53, "Next", "More organisations", Material.ARROW,
                    () -> workshop(p, page + 1));
            put(screen, 49, "Back", "Mission journal", Material.ARROW, () -> open(p));
            show(p, screen);
        });
    }

    /**
     * Takes the held-item snapshot and the NPC id on the main thread before sending; if either
     * call throws, its message or a fallback is shown and nothing is sent. The returned plan is
     * rendered for review, and its output material falls back to the template icon when the name
     * matches no Material.
     */
    private void prepareRefit(Player p, JsonObject owner) {
        try {
            JsonObject input = new JsonObject(); input.addProperty("action", "prepare_refit"); input.addProperty("kind", "pol");
            JsonObject selected = new JsonObject(); selected.add("kind", owner.get("kind")); selected.add("id", owner.get("id"));
            input.add("owner", selected); input.add("snapshot", bridge.refitSnapshot(p));
            input.addProperty("requestId", UUID.randomUUID().toString());
            input.addProperty("npcUuid", bridge.starterNpc(p).toString()); input.addProperty("confirmed", true);
            request(p, input, permit -> {
                JsonObject plan = permit.getAsJsonObject("plan"); JsonObject output = plan.getAsJsonObject("output");
                Panel screen = panel(p, "Review equipment refit");
                StringBuilder cost = new StringBuilder("Surrender the held original and:");
                // Each template id is shown with "dr_" removed and underscores as spaces, so
                // "dr_a_b" reads "1 a b".
                for (JsonElement token : plan.getAsJsonObject("consume").getAsJsonArray("templates")) {
                    cost.append("\n1 ").append(token.getAsJsonObject().get("id").getAsString()
                            .replace("dr_", "").replace('_', ' '));
                }
                Material material = Material.matchMaterial(output.get("material").getAsString());
                put(screen, 13, "MK " + output.get("equipmentMark").getAsString() + " · "
                                + output.get("quality").getAsString().replace('_', ' '),
                        "Original identity, name, lore and wear retained.\n"
                                + "Existing enchantments scale with the next tier.\n"
                                + "Reputation level " + plan.get("requiredReputationLevel").getAsString() + " required.\n"
                                + cost, material == null ? Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE : material, null);
                put(screen, 30, "Refit original",
                        cost + "\nOne minute between refits. Review expires after 30 seconds.",
                        Material.LIME_DYE, () -> confirmRefit(p, input));
                put(screen, 32, "Back", "Return without consuming anything", Material.ARROW, () -> workshop(p, 0));
                show(p, screen);
            });
        } catch (Exception failure) {
            p.sendMessage(Component.text(failure.getMessage() == null
                    ? "Hold your original near Gurney’s quartermaster." : failure.getMessage(), NamedTextColor.RED));
        }
    }

    /**
     * The verified result of the second request goes to the bridge; false tells the player this
     * refit was already processed.
     */
    private void confirmRefit(Player p, JsonObject input) {
        request(p, input, verified -> {
            try {
                boolean done = bridge.refitEquipment(p, verified);
                p.sendMessage(Component.text(done ? "Original equipment upgraded. Organisation name and MK are purple."
                        : "This refit was already processed.", NamedTextColor.GREEN));
            } catch (Exception failure) {
                p.sendMessage(Component.text(failure.getMessage() == null
                        ? "Refit not confirmed. Reopen the workshop." : failure.getMessage(), NamedTextColor.RED));
            }
        });
    }

    private void request(Player p, JsonObject input, Consumer<JsonObject> result) {
        request(p, input, result, false);
    }

    /**
     * Common path for all reads and actions. It does nothing while this player has a request
     * pending; otherwise it records a new operation id, closes the menu and calls the bridge off
     * the main thread. Failures become a message: an IOException's own text, or a fixed text for
     * any other exception. Back on the main thread the result is dropped if the operation was
     * superseded or cleared, the player left or changed world, or another inventory is open. The
     * marker is removed before the callback runs, so the callback may start the next request.
     */
    private void request(Player p, JsonObject input, Consumer<JsonObject> result, boolean decision) {
        UUID owner = p.getUniqueId();
        if (pending.containsKey(owner)) return;
        UUID operation = UUID.randomUUID(), world = p.getWorld().getUID(); pending.put(owner, operation);
        p.closeInventory(); p.sendMessage(Component.text("Jarvis executing matrix", NamedTextColor.GOLD));
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            JsonObject data = null; String error = null;
            // decision chooses which bridge endpoint is called; either way the returned JSON is
            // what reaches the callback.
            try { data = decision ? bridge.decisions(owner, input) : bridge.quests(owner, input); }
            catch (Exception failure) { error = failure instanceof IOException ? failure.getMessage()
                    : "The mission journal is unavailable. Reopen it before retrying."; }
            JsonObject received = data; String message = error;
            if (!plugin.isEnabled()) return;
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!operation.equals(pending.get(owner))) return; pending.remove(owner);
                // The marker is already gone at this point, so a player who changed world can
                // start a fresh request right away.
                if (!p.isOnline() || !world.equals(p.getWorld().getUID())) return;
                if (message != null) { p.sendMessage(message); return; }
                // Skip the result if the player has opened another inventory in the meantime.
                if (p.getOpenInventory().getType() != InventoryType.CRAFTING) return;
                result.accept(received);
            });
        });
    }

    /**
     * Reads one kind of data and routes it. With a role scope, political reads carry the role key
     * and end at that contact's dashboard, which then uses selected; branch is ignored there.
     * Without scope, no branch gives the branch list, a branch without selection gives its quests,
     * and a selection opens its details if the id is in the data, otherwise the branch's quests.
     */
    private void load(Player p, String kind, String branch, String selected, int page) {
        JsonObject input = new JsonObject();
        input.addProperty("action", "read");
        input.addProperty("kind", kind);
        PolQuestNpc.Role contact = roleScope.get(p.getUniqueId());
        if (contact != null && kind.equals("pol")) input.addProperty("npcRole", contact.key());
        request(p, input, data -> {
            // Any state other than "active", including a missing one, shows the message and
            // returns to the journal top, which also clears the role scope.
            if (!"active".equals(text(data, "state", ""))) {
                p.sendMessage("No active quest season is available.");
                open(p);
                return;
            }
            PolQuestNpc.Role role = roleScope.get(p.getUniqueId());
            if (role != null && kind.equals("pol")) { roleJournal(p, data, role, selected); return; }
            if (branch == null) branches(p, kind, data);
            else if (selected == null) quests(p, kind, data, branch, page);
            else {
                JsonObject row = null;
                // If several rows share the id, the last one wins.
                for (JsonElement entry : data.getAsJsonArray("quests")) if (selected.equals(text(entry.getAsJsonObject(), "id", ""))) row = entry.getAsJsonObject();
                if (row == null) quests(p, kind, data, branch, page); else details(p, kind, data, branch, page, row);
            }
        });
    }

    /**
     * Branches appear in the order they first show up among the quests, a quest without a branch
     * counting as "missions". Titles come from the "branches" array only for ids that already have
     * quests; branch entries without quests are not listed.
     */
    private void branches(Player p, String kind, JsonObject data) {
        Panel screen = panel(p, kind.equals("pol") ? "Reputation branches" : "Personal mission branches");
        LinkedHashMap<String, String> branches = new LinkedHashMap<>();
        for (JsonElement entry : data.getAsJsonArray("quests")) {
            String id = text(entry.getAsJsonObject(), "branch", "missions");
            branches.putIfAbsent(id, id);
        }
        if (data.has("branches")) for (JsonElement entry : data.getAsJsonArray("branches")) {
            JsonObject branch = entry.getAsJsonObject(); String id = text(branch, "id", ""); if (branches.containsKey(id)) branches.put(id, text(branch, "title", id));
        }
        int slot = 0;
        for (Map.Entry<String, String> branch : branches.entrySet()) {
            if (slot >= 45) break; String id = branch.getKey();
            put(screen, slot++, branch.getValue(), "Open this mission branch", Material.WRITABLE_BOOK, () -> quests(p, kind, data, id, 0));
        }
        put(screen, 49, "Back", "Mission journal", Material.ARROW, () -> open(p));
        show(p, screen);
    }

    /**
     * Lists quests whose branch equals this one exactly, 36 per page in slots 0 to 35, leaving row
     * 4 and the bottom row for shortcuts and navigation. The buttons reuse the data from the last
     * read; only Refresh reads again.
     */
    private void quests(Player p, String kind, JsonObject data, String branch, int page) {
        ArrayList<JsonObject> rows = new ArrayList<>();
        for (JsonElement entry : data.getAsJsonArray("quests")) {
            JsonObject row = entry.getAsJsonObject();
            if (branch.equals(text(row, "branch", ""))) rows.add(row);
        }
        int offset = page * 36; Panel screen = panel(p, "Missions · " + branch);
        for (int i = offset; i < Math.min(rows.size(), offset + 36); i++) {
            JsonObject row = rows.get(i); boolean web = website(row);
            put(screen, i - offset, text(row, "title", "Quest"), text(row, "state", "Pending") + "\n"
                    + (web ? "Website quest" : "Minecraft / website quest") + "\n"
                    + text(row, "progress", "0") + " / " + text(row, "target", "0"),
                    web ? Material.WRITABLE_BOOK : Material.LIGHT_BLUE_DYE,
                    () -> details(p, kind, data, branch, page, row));
        }
        // In personal branch "e", three shortcuts switch to political reads of named branches;
        // without a role scope, each lands on that branch's quest list.
        if (kind.equals("personal") && branch.equals("e")) {
            put(screen, 36, "Official Spice Harvesting", "Reputation careers · genuine harvested spice",
                    Material.ORANGE_DYE, () -> load(p, "pol", "spice-harvesting", null, 0));
            put(screen, 38, "Smuggling Jobs", "Native roaming smuggler contracts", Material.CHEST,
                    () -> load(p, "pol", "smugglers", null, 0));
            put(screen, 40, "Bounty Jobs", "Accept and complete an actual bounty", Material.MAP,
                    () -> load(p, "pol", "bounty-jobs", null, 0));
        }
        if (kind.equals("pol") && branch.equals("bounty-jobs")) put(screen, 40, "View active bounties",
                "Open /dune bounty on Arrakis", Material.PAPER, () -> { p.closeInventory(); p.performCommand("dune bounty"); });
        put(screen, 45, "Branches", "Choose another branch", Material.ARROW, () -> branches(p, kind, data));
        if (page > 0) put(screen, 47, "Previous", "Previous missions", Material.PAPER, () -> quests(p, kind, data, branch, page - 1));
        put(screen, 49, "Refresh", "Read current verified quest records", Material.CLOCK, () -> load(p, kind, branch, null, page));
        if (offset + 36 < rows.size()) put(screen, 51, "Next", "More missions", Material.PAPER, () -> quests(p, kind, data, branch, page + 1));
        show(p, screen);
    }

    private void details(Player p, String kind, JsonObject data, String branch, int page, JsonObject row) {
        PolQuestNpc.Role role = roleScope.get(p.getUniqueId());
        Panel screen = panel(p, role != null && kind.equals("pol") ? "NPC turn-in · " + role.name() : "Quest dossier");
        if (role != null && kind.equals("pol")) {
            // With a role scope, the body is the contact's turn-in dialogue when the quest can be
            // claimed, otherwise its context dialogue.
            screen.description = yes(row, "canClaim") ? dialogue(row, "turnIn", "") : dialogue(row, "context", "");
            roleAvatar(screen, data, role);
        }
        String title = text(row, "title", "Quest"), state = text(row, "state", "Pending");
        String description = text(row, "objective", "Complete the verified objective.")
                + "\nProgress: " + text(row, "progress", "0") + " / " + text(row, "target", "0")
                + "\nState: " + state + "\n" + (kind.equals("pol") ? "Reputation: " : "XP: ")
                + text(row, "xp", "Not configured");
        // personalXP is read as an integer, and baseDMMinor as minor units: 2500 shows as "25.00
        // DM".
        if (row.has("personalXP") && !row.get("personalXP").isJsonNull()) {
            description += "\nBase Personal XP: " + row.get("personalXP").getAsInt();
        }
        if (row.has("baseDMMinor") && !row.get("baseDMMinor").isJsonNull()) {
            description += "\nBase funded reward: "
                    + String.format(Locale.ROOT, "%.2f DM", row.get("baseDMMinor").getAsLong() / 100.0);
        }
        put(screen, 13, title, description, website(row) ? Material.WRITABLE_BOOK : Material.LIGHT_BLUE_DYE, null);
        // Slot 31 holds the one primary action, chosen by the first matching case: website link,
        // claim, citizen briefing, completed but unconfigured reward, cooldown still running,
        // start, otherwise a disabled entry. Example: a completed quest with rewardConfigured
        // true, no cooldown and neither canClaim nor canStart shows "Awaiting verified progress".
        if (website(row)) put(screen, 31, "Open website journal", "This objective belongs to the website", Material.MAP, () -> website(p));
        else if (yes(row, "canClaim")) put(screen, 31, "Claim verified reward", "Revalidate the objective and current reward", Material.LIME_DYE, () -> act(p, kind, branch, page, row, "claim"));
        else if (text(row, "metric", "").equals("citizen-introduction") && state.equals("active"))
            put(screen, 31, "Read citizen briefing", "Read and acknowledge your Imperial Citizen introduction", Material.BOOK, () -> introduction(p, kind, data, branch, page, row));
        else if (state.equals("completed") && !yes(row, "rewardConfigured"))
            put(screen, 31, "Reward policy unavailable", "Your objective is verified. Its reward must be configured before claiming.", Material.GRAY_DYE, null);
        else if (row.has("cooldownUntil") && !row.get("cooldownUntil").isJsonNull()
                && row.get("cooldownUntil").getAsLong() > System.currentTimeMillis())
            put(screen, 31, "Mission cooling down", "Available after " + Instant.ofEpochMilli(row.get("cooldownUntil").getAsLong()), Material.CLOCK, null);
        else if (yes(row, "canStart") && !state.equals("active") && !state.equals("claimed") && !state.equals("completed"))
            put(screen, 31, "Start mission", "Accept this objective through J.A.R.V.I.S.", Material.LIME_DYE, () -> act(p, kind, branch, page, row, "start"));
        else put(screen, 31, state.equals("claimed") ? "Reward claimed" : "Awaiting verified progress", "No reward can be issued from an unverified objective", Material.GRAY_DYE, null);
        // The slot 33 extras are each gated on the quest id, metric or a field, and on the state
        // still allowing the step.
        if (kind.equals("pol") && Set.of("POL-ELYTRA-REFINE", "POL-ELYTRA-CONTAMINATE",
                "POL-SPICE-UPGRADE-REFINE", "POL-SPICE-UPGRADE-CONTAMINATE")
                .contains(text(row, "id", "")) && (yes(row, "canStart") || Set.of("active", "completed", "claimed").contains(state))) {
            put(screen, 33, "Refine at NPC", "Stand near an Arrakis Smuggler.\nTurn in the ingredients shown in this quest.",
                    Material.ORANGE_DYE, () -> refine(p, kind, data, branch, page, row));
        }
        if (kind.equals("pol") && text(row, "id", "").equals("POL-SMUGGLERS-01") && !state.equals("claimed")
                && (yes(row, "canStart") || state.equals("active"))) {
            put(screen, 33, "Meet the underground network",
                    "Stand near an Arrakis Smuggler.\nAccept Esmar Tuek’s introduction, then claim the quest.",
                    Material.ORANGE_DYE, () -> {
                        try { bridge.smugglerIntroduction(p); p.sendMessage("Introduction recorded. Refresh this quest in a few seconds."); }
                        catch (Exception failure) { p.sendMessage(failure.getMessage() == null
                                ? "Visit an Arrakis Smuggler first." : failure.getMessage()); }
                    });
        }
        if (kind.equals("pol") && Set.of("POL-BOUNTY-01", "POL-BOUNTY-02").contains(text(row, "id", ""))
                && !state.equals("claimed")) {
            put(screen, 33, "View active bounty jobs",
                    "On Arrakis, use the native bounty list and accept a target.", Material.MAP, () -> {
                        p.closeInventory(); p.performCommand("dune bounty");
                    });
        }
        if (kind.equals("pol") && text(row, "id", "").equals("POL-ORDOS-03") && state.equals("active")
                && !yes(row, "canClaim")) {
            put(screen, 33, "Open Exchange",
                    "Buy one item from another seller. The actual settled central payment will verify this mission.",
                    Material.GOLD_INGOT, () -> { p.closeInventory(); p.performCommand("exchange"); });
        }
        if (kind.equals("pol") && row.has("research") && !state.equals("claimed")
                && (yes(row, "canStart") || state.equals("active") || state.equals("completed"))) {
            put(screen, 33, "Submit research samples",
                    "Stand near Gurney Halleck.\nSurrender the materials shown in this quest.",
                    Material.SMITHING_TABLE, () -> research(p, kind, branch, page, row));
        }
        if (kind.equals("pol") && Set.of("pol-jerboa-meat-25", "pol-jerboa-meat-50").contains(text(row, "metric", ""))
                && !state.equals("claimed") && !yes(row, "canClaim") && (yes(row, "canStart") || state.equals("active"))) {
            put(screen, 33, "Surrender cooked Jerboa meat",
                    "Stand near Shadout Mapes on Arrakis.\nSurrender the required genuine cooked Jerboa meat; no reuse of previous turn-ins.",
                    Material.COOKED_RABBIT, () -> meatTurnin(p, kind, branch, page, row));
        }
        if (kind.equals("pol") && row.has("supply") && !row.get("supply").isJsonNull()
                && !state.equals("claimed") && !yes(row, "canClaim")
                && (yes(row, "canStart") || state.equals("active"))) {
            JsonObject supply = row.getAsJsonObject("supply");
            put(screen, 33, "Surrender mission supplies",
                    "Stand near " + text(supply, "contact", "the mission contact") + ".\nSurrender "
                            + supply.get("quantity").getAsInt() + " genuine "
                            + text(supply, "label", "supplies") + ".",
                    Material.CHEST, () -> supplyTurnin(p, kind, branch, page, row));
        }
        // For dossier quests, slot 22 shows the contact text and the next role while the quest is
        // active and not claimable; action buttons appear only when this contact is the next role
        // and the dossier is not complete.
        if (kind.equals("pol") && role != null && row.has("dossier") && !row.get("dossier").isJsonNull()
                && !yes(row, "canClaim") && state.equals("active")) {
            JsonObject dossier = row.getAsJsonObject("dossier"); String next = text(dossier, "role", "");
            put(screen, 22, "Mission contact", text(dossier, "dialogue", "") + "\nNext: " + next.replace('_', ' '), Material.WRITABLE_BOOK, null);
            if (role.key().equals(next) && !yes(dossier, "complete")) {
                int stage = dossier.get("stage").getAsInt();
                // Stages 0 and 1 each record one interaction; from stage 2 the player picks an
                // answer, one button per answer from slot 34 on, and the answer's index is sent.
                // The index is copied into i so each lambda keeps its own value.
                if (stage < 2) put(screen, 33, stage == 0 ? "Record briefing" : "Record witness clue",
                        "Confirm this actual NPC interaction", Material.BOOK, () -> dossierStep(p, data, role, row, stage, null));
                else if (dossier.has("answers")) {
                    int n = 0;
                    for (JsonElement answer : dossier.getAsJsonArray("answers")) {
                        int i = n++;
                        put(screen, 34 + i, answer.getAsString(), "Submit this conclusion", Material.PAPER,
                                () -> dossierStep(p, data, role, row, stage, i));
                    }
                }
            }
        }
        // Cargo quests move through phases named by the server. The seal, pickup, deliver and
        // partner buttons only appear at the contact named as target, and deliver also needs
        // routeReady, otherwise a waiting entry shows. Escort and wait are informational and shown
        // at any contact.
        if (kind.equals("pol") && role != null && row.has("cargo") && !row.get("cargo").isJsonNull()
                && state.equals("active") && !yes(row, "canClaim")) {
            JsonObject cargo = row.getAsJsonObject("cargo");
            String phase = text(cargo, "stage", ""); String target = text(cargo, "role", "");
            put(screen, 22, "Assigned manifest", text(cargo, "quantity", "—") + " × "
                    + text(cargo, "item", "Cargo") + "\nNext contact: " + target.replace('_', ' ')
                    + " · " + text(cargo, "server", "").replace('-', ' '), Material.CHEST, null);
            if (role.key().equals(target) && phase.equals("seal")) put(screen, 33, "Seal original cargo",
                    "Surrender the required genuine supplies into your bound parcel", Material.CHEST,
                    () -> cargoMission(p, role, row, phase));
            if (role.key().equals(target) && phase.equals("pickup")) put(screen, 33, "Collect sealed cargo",
                    "Receive the original company-funded parcel assigned to you", Material.CHEST,
                    () -> cargoMission(p, role, row, phase));
            if (role.key().equals(target) && phase.equals("deliver")) {
                if (yes(cargo, "routeReady")) put(screen, 33, "Deliver sealed parcel",
                        "Surrender the exact original cargo after the required confirmed passage", Material.PAPER,
                        () -> cargoMission(p, role, row, phase));
                else put(screen, 33, "Confirmed passage required",
                        "Take the assigned Guild route after sealing or collecting your parcel", Material.CLOCK, null);
            }
            if (role.key().equals(target) && phase.equals("partner")) {
                String partner = text(cargo, "partnerState", "");
                // partnerState "choose" opens the candidate list; "accept" offers accept or
                // decline for the incoming pair; any other value means this player's offer awaits
                // an answer and can be withdrawn.
                if (partner.equals("choose")) put(screen, 33, "Choose a mission partner",
                        "Select a player with the matching active mission and current affiliation", Material.PLAYER_HEAD,
                        () -> cargoPartners(p, data, role, row, 0));
                else if (partner.equals("accept")) {
                    put(screen, 33, "Accept cooperative assignment",
                            "Confirm the exact incoming partner assignment", Material.LIME_DYE,
                            () -> cargoPartner(p, role, row, "accept", text(cargo, "pairId", "")));
                    put(screen, 34, "Decline invitation",
                            "Close the unaccepted invitation without moving any cargo", Material.RED_DYE,
                            () -> cargoPartner(p, role, row, "decline", text(cargo, "pairId", "")));
                } else {
                    put(screen, 33, "Waiting for your partner",
                            "Both players must expressly accept the exact cooperative assignment", Material.CLOCK, null);
                    put(screen, 34, "Withdraw invitation",
                            "Close the unaccepted invitation without moving any cargo", Material.RED_DYE,
                            () -> cargoPartner(p, role, row, "withdraw", text(cargo, "pairId", "")));
                }
            }
            if (phase.equals("escort")) put(screen, 33, "Escort the carrier",
                    "Complete your own confirmed Guild passage on the same assigned route within two minutes of your partner. The carrier delivers the parcel.",
                    Material.COMPASS, null);
            if (phase.equals("wait")) put(screen, 33, "Waiting for assigned carrier",
                    "The other accepted party must complete their assigned step.", Material.CLOCK, null);
        }
        // Personal starter quests: the first id collects the kit, and the second prepares repair
        // parts and surrenders kit and parts; each button calls starter with its own operation.
        if (kind.equals("personal") && (yes(row, "canStart") || Set.of("active", "completed", "claimed").contains(state))) {
            if (text(row, "id", "").equals("S1-H-01")) put(screen, 33, "Collect House T0 kit",
                    "Available directly from /start.\nFour Common MK 0 stillsuit pieces at half durability.\n"
                            + "One Uncommon MK I wooden spice shovel.\nOne original kit per account and season.",
                    Material.NETHERITE_CHESTPLATE, () -> starter(p, kind, branch, page, row, "obtain"));
            if (text(row, "id", "").equals("S1-H-02")) {
                put(screen, 29, "Prepare four repair parts",
                        "Buy, craft with genuine spice or collect native 5% mob drops.\n"
                                + "Repair plate, Binding patch, Tool fitting, Calibration piece.\n"
                                + "Optional: prepare all four from the ordinary materials.",
                        Material.IRON_INGOT, () -> starter(p, kind, branch, page, row, "parts"));
                put(screen, 33, "Surrender original kit & parts",
                        "Hand in the four original bound armour pieces\n"
                                + "and all four verified repair parts.\nThen claim this quest to receive the intact kit.",
                        Material.ANVIL, () -> starter(p, kind, branch, page, row, "repair"));
            }
        }
        // The recipe text is fixed; only the presence of a non-null recipe field decides whether
        // it appears.
        if (row.has("recipe") && !row.get("recipe").isJsonNull()) put(screen, 22, "Revealed recipe",
                "Craft on Arrakis · Very Rare · MK XI\nNetherite | Membrane | Netherite\n"
                        + "Iron | Diamond | Iron\nContaminated spice | Membrane | Contaminated spice", Material.ELYTRA, null);
        // The role scope is read at click time, so a scope cleared since the screen was built
        // sends the player to the quest list instead.
        put(screen, 45, "Back", "Mission selection", Material.ARROW, () -> {
            PolQuestNpc.Role currentRole = roleScope.get(p.getUniqueId());
            if (currentRole != null && kind.equals("pol")) roleJournal(p, data, currentRole, null);
            else quests(p, kind, data, branch, page);
        });
        // Refreshing with this quest's id as the selection reopens these details after the read,
        // as long as the quest is still in the data.
        put(screen, 49, "Refresh", "Read current progress", Material.CLOCK, () -> load(p, kind, branch, text(row, "id", ""), page));
        show(p, screen);
    }

    /**
     * Prepares a refinement. The NPC id is looked up first, and a failure there aborts with its
     * message. The permit returned by the server is handed to the bridge, and on success the quest
     * is reloaded by id so its new progress shows.
     */
    private void refine(Player p, String kind, JsonObject data, String branch, int page, JsonObject row) {
        try {
            JsonObject input = new JsonObject();
            input.addProperty("action", "prepare_refine"); input.addProperty("kind", "pol");
            input.addProperty("definitionId", text(row, "id", "")); input.addProperty("requestId", UUID.randomUUID().toString());
            input.addProperty("npcUuid", bridge.refinerNpc(p).toString()); input.addProperty("confirmed", true);
            request(p, input, permit -> {
                try {
                    bridge.refineSpice(p, permit);
                    p.sendMessage(Component.text("Spice refined. Your quest receipt is queued for confirmation.",
                            NamedTextColor.GREEN));
                    load(p, kind, branch, text(row, "id", ""), page);
                } catch (Exception failure) {
                    p.sendMessage(Component.text(failure.getMessage() == null
                            ? "Refinement unavailable. Reopen the quest." : failure.getMessage(), NamedTextColor.RED));
                }
            });
        } catch (Exception failure) {
            p.sendMessage(Component.text(failure.getMessage() == null
                    ? "Visit an Arrakis Smuggler first." : failure.getMessage(), NamedTextColor.RED));
        }
    }

    /**
     * Same pattern as refine, with the NPC id from starterNpc; a failure after the permit leaves
     * the quest as it was and tells the player to refresh.
     */
    private void research(Player p, String kind, String branch, int page, JsonObject row) {
        try {
            JsonObject input = new JsonObject();
            input.addProperty("action", "prepare_research"); input.addProperty("kind", "pol");
            input.addProperty("definitionId", text(row, "id", "")); input.addProperty("requestId", UUID.randomUUID().toString());
            input.addProperty("npcUuid", bridge.starterNpc(p).toString()); input.addProperty("confirmed", true);
            request(p, input, permit -> {
                try { bridge.research(p, permit); load(p, kind, branch, text(row, "id", ""), page); }
                catch (Exception failure) { p.sendMessage(Component.text(failure.getMessage() == null
                        ? "Research receipt pending. Refresh your quest." : failure.getMessage(), NamedTextColor.RED)); }
            });
        } catch (Exception failure) {
            p.sendMessage(Component.text(failure.getMessage() == null
                    ? "Visit Gurney Halleck." : failure.getMessage(), NamedTextColor.RED));
        }
    }

    /**
     * Same prepare-then-apply pattern, with the NPC looked up by a fixed role key.
     */
    private void meatTurnin(Player p, String kind, String branch, int page, JsonObject row) {
        try {
            JsonObject input = new JsonObject();
            input.addProperty("action", "prepare_husbandry_turnin"); input.addProperty("kind", "pol");
            input.addProperty("definitionId", text(row, "id", "")); input.addProperty("requestId", UUID.randomUUID().toString());
            input.addProperty("npcUuid", bridge.questCharacterNpc(p, "shadout_mapes").toString());
            input.addProperty("confirmed", true);
            request(p, input, permit -> {
                try { bridge.husbandryTurnin(p, permit); load(p, kind, branch, text(row, "id", ""), page); }
                catch (Exception failure) { p.sendMessage(failure.getMessage() == null
                        ? "Meat turn-in not confirmed." : failure.getMessage()); }
            });
        } catch (Exception failure) {
            p.sendMessage(failure.getMessage() == null ? "Visit Shadout Mapes on Arrakis." : failure.getMessage());
        }
    }

    /**
     * The NPC role comes from the quest's supply object; if supply or its role is missing, the
     * exception is caught below and the fallback message is shown.
     */
    private void supplyTurnin(Player p, String kind, String branch, int page, JsonObject row) {
        try {
            JsonObject input = new JsonObject();
            input.addProperty("action", "prepare_pol_supply"); input.addProperty("kind", "pol");
            input.addProperty("definitionId", text(row, "id", ""));
            input.addProperty("requestId", UUID.randomUUID().toString());
            input.addProperty("npcUuid", bridge.questCharacterNpc(p,
                    row.getAsJsonObject("supply").get("role").getAsString()).toString());
            input.addProperty("confirmed", true);
            request(p, input, permit -> {
                try { bridge.polSupplyTurnin(p, permit); load(p, kind, branch, text(row, "id", ""), page); }
                catch (Exception failure) { p.sendMessage(failure.getMessage() == null
                        ? "Supply turn-in not confirmed." : failure.getMessage()); }
            });
        } catch (Exception failure) {
            p.sendMessage(failure.getMessage() == null
                    ? "Visit the named quest contact." : failure.getMessage());
        }
    }

    /**
     * Sends one dossier step, with the answer index only when the player chose an answer. The
     * result screen shows the server's dialogue and either completion or the next contact;
     * Continue reloads the quest by id, which under a role scope goes through the dashboard back
     * to the quest while it is still listed.
     */
    private void dossierStep(Player p, JsonObject data, PolQuestNpc.Role role, JsonObject row,
                             int stage, Integer answer) {
        try {
            JsonObject input = new JsonObject(); input.addProperty("action", "dossier_step");
            input.addProperty("kind", "pol"); input.addProperty("definitionId", text(row, "id", ""));
            input.addProperty("requestId", UUID.randomUUID().toString()); input.addProperty("confirmed", true);
            input.addProperty("npcRole", role.key());
            input.addProperty("npcUuid", bridge.questCharacterNpc(p, role.key()).toString());
            input.addProperty("stage", stage); if (answer != null) input.addProperty("answer", answer);
            request(p, input, result -> {
                Panel screen = panel(p, "NPC turn-in · " + role.name()); screen.description = text(result, "dialogue", "");
                roleAvatar(screen, data, role);
                put(screen, 13, text(row, "title", "Mission"), yes(result, "complete")
                        ? "Completed · return to claim the verified reward" : "Next contact: "
                        + text(result, "nextRole", "").replace('_', ' '), Material.WRITTEN_BOOK, null);
                put(screen, 31, "Continue", "Return to current mission", Material.LIME_DYE,
                        () -> load(p, "pol", text(row, "branch", ""), text(row, "id", ""), 0));
                show(p, screen);
            });
        } catch (Exception failure) { p.sendMessage("Visit the exact named mission contact."); }
    }

    /**
     * Sends the current phase for the quest; on success the bridge applies the permit and the
     * quest is reloaded by id.
     */
    private void cargoMission(Player p, PolQuestNpc.Role role, JsonObject row, String phase) {
        try {
            JsonObject input = new JsonObject(); input.addProperty("action", "prepare_pol_cargo");
            input.addProperty("kind", "pol"); input.addProperty("definitionId", text(row, "id", ""));
            input.addProperty("requestId", UUID.randomUUID().toString()); input.addProperty("confirmed", true);
            input.addProperty("npcRole", role.key());
            input.addProperty("npcUuid", bridge.questCharacterNpc(p, role.key()).toString());
            input.addProperty("phase", phase);
            request(p, input, permit -> { try { bridge.polCargo(p, permit); load(p, "pol",
                    text(row, "branch", ""), text(row, "id", ""), 0); } catch (Exception failure) {
                p.sendMessage(failure.getMessage() == null ? "Cargo not confirmed." : failure.getMessage()); }});
        } catch (Exception unavailable) { p.sendMessage("Visit the exact assigned cargo contact."); }
    }

    /**
     * Shows eligible partners from the cargo object, 30 per page in slots 9 to 38. With 31
     * candidates, page 0 fills slots 9 to 38 and adds Next, and page 1 shows the last one at slot
     * 9 with Previous. A missing candidates array counts as empty.
     */
    private void cargoPartners(Player p, JsonObject data, PolQuestNpc.Role role, JsonObject row, int page) {
        JsonObject cargo = row.getAsJsonObject("cargo"); Panel screen = panel(p, "NPC turn-in · " + role.name());
        screen.description = ""; roleAvatar(screen, data, role);
        JsonArray candidates = cargo.has("candidates") ? cargo.getAsJsonArray("candidates") : new JsonArray();
        int offset = page * 30, slot = 9;
        for (int i = offset; i < Math.min(offset + 30, candidates.size()); i++) {
            JsonObject candidate = candidates.get(i).getAsJsonObject(); String id = text(candidate, "id", "");
            put(screen, slot++, text(candidate, "name", "Eligible partner"),
                    "Offer this exact cooperative assignment", Material.PLAYER_HEAD,
                    () -> cargoPartner(p, role, row, "offer", id));
        }
        if (candidates.size() == 0) put(screen, 13, "No current eligible partners",
                "A matching active mission and current affiliation are required.", Material.CLOCK, null);
        if (page > 0) put(screen, 45, "Previous", "More eligible partners", Material.ARROW,
                () -> cargoPartners(p, data, role, row, page - 1));
        if (offset + 30 < candidates.size()) put(screen, 53, "Next", "More eligible partners",
                Material.ARROW, () -> cargoPartners(p, data, role, row, page + 1));
        put(screen, 49, "Back", "Selected mission", Material.ARROW,
                () -> details(p, "pol", data, text(row, "branch", ""), 0, row));
        show(p, screen);
    }

    /**
     * phase names the partner step: "offer" sends the chosen player as partnerId, while accept,
     * decline and withdraw send the existing pair as pairId. The quest is reloaded whatever the
     * result contains.
     */
    private void cargoPartner(Player p, PolQuestNpc.Role role, JsonObject row, String phase, String id) {
        try {
            JsonObject input = new JsonObject(); input.addProperty("action", "cargo_partner");
            input.addProperty("kind", "pol"); input.addProperty("definitionId", text(row, "id", ""));
            input.addProperty("requestId", UUID.randomUUID().toString()); input.addProperty("confirmed", true);
            input.addProperty("npcRole", role.key());
            input.addProperty("npcUuid", bridge.questCharacterNpc(p, role.key()).toString());
            input.addProperty("phase", phase); input.addProperty(phase.equals("offer") ? "partnerId" : "pairId", id);
            request(p, input, result -> load(p, "pol", text(row, "branch", ""), text(row, "id", ""), 0));
        } catch (Exception unavailable) { p.sendMessage("Meet Edric with your current cooperative mission."); }
    }

    /**
     * operation is "obtain", "parts" or "repair" as passed by details; the permit is applied by
     * the bridge and the quest reloaded, and any failure leaves a red message.
     */
    private void starter(Player p, String kind, String branch, int page, JsonObject row, String operation) {
        try {
            JsonObject input = new JsonObject();
            input.addProperty("action", "prepare_starter"); input.addProperty("kind", "personal");
            input.addProperty("definitionId", text(row, "id", "")); input.addProperty("operation", operation);
            input.addProperty("requestId", UUID.randomUUID().toString()); input.addProperty("access", "journal");
            input.addProperty("confirmed", true);
            request(p, input, permit -> {
                try {
                    bridge.starterKit(p, permit);
                    load(p, kind, branch, text(row, "id", ""), page);
                } catch (Exception failure) {
                    p.sendMessage(Component.text(failure.getMessage() == null
                            ? "Your equipment exchange remains available. Reopen the quest."
                            : failure.getMessage(), NamedTextColor.RED));
                }
            });
        } catch (Exception failure) {
            p.sendMessage(Component.text(failure.getMessage() == null
                    ? "Open /start in Survival or Adventure mode." : failure.getMessage(), NamedTextColor.RED));
        }
    }

    /**
     * Informational briefing; confirming records it directly through the bridge rather than
     * through request, so the reward only shows up after the player refreshes.
     */
    private void introduction(Player p, String kind, JsonObject data, String branch, int page, JsonObject row) {
        Panel screen = panel(p, "Imperial Citizen briefing");
        put(screen, 13, "Welcome, Imperial Citizen", "Your House determines normal travel authority."
                + "\nGuild travel uses boarding windows and your central bank."
                + "\nClan and company actions follow current deeds."
                + "\nBlue missions require ingame actions or item turn-ins."
                + "\nWebsite missions use your linked website account."
                + "\nRead your Mentat Report for current news and duties.", Material.WRITTEN_BOOK, null);
        put(screen, 30, "I understand", "Confirm that you have read this briefing", Material.LIME_DYE, () -> {
            try {
                bridge.citizenIntroduction(p); p.closeInventory();
                p.sendMessage(Component.text("Citizen briefing submitted. Refresh your mission journal in a few seconds to claim its verified reward.", NamedTextColor.GREEN));
            } catch (Exception unavailable) { p.sendMessage("The briefing could not be recorded. Please reopen the journal."); }
        });
        put(screen, 32, "Back", "Return without confirming", Material.ARROW, () -> details(p, kind, data, branch, page, row));
        show(p, screen);
    }

    /**
     * Starts or claims a quest; a claim carries the row's revision as read. After success, one
     * quest id also triggers a kit refresh, a scoped political claim reads the contact's data
     * again and shows the thanks screen, and everything else reloads the quest by id. The
     * follow-up requests can run from inside this callback because request removed the pending
     * marker before calling it.
     */
    private void act(Player p, String kind, String branch, int page, JsonObject row, String action) {
        JsonObject input = new JsonObject();
        input.addProperty("action", action); input.addProperty("kind", kind);
        input.addProperty("definitionId", text(row, "id", "")); input.addProperty("requestId", UUID.randomUUID().toString());
        input.addProperty("confirmed", true);
        if (action.equals("claim")) input.add("revision", row.get("revision"));
        request(p, input, result -> {
            p.sendMessage(Component.text(action.equals("claim") ? "Verified quest reward recorded."
                    : "Mission accepted.", NamedTextColor.GREEN));
            if (action.equals("claim") && text(row, "id", "").equals("S1-H-02")) {
                try { bridge.refreshKits(p); }
                catch (Exception unavailable) { p.sendMessage("Your intact replacement remains queued for delivery."); }
            }
            PolQuestNpc.Role role = roleScope.get(p.getUniqueId());
            if (action.equals("claim") && role != null && kind.equals("pol")) {
                JsonObject read = new JsonObject(); read.addProperty("action", "read"); read.addProperty("kind", "pol");
                read.addProperty("npcRole", role.key());
                request(p, read, data -> roleThanks(p, data, role, row));
                return;
            }
            load(p, kind, branch, text(row, "id", ""), page);
        });
    }

    @EventHandler
    public void click(InventoryClickEvent e) {
        // Every click is cancelled while a Panel is on top, including clicks in the player's own
        // inventory below, so no item can be moved in or out.
        if (!(e.getView().getTopInventory().getHolder() instanceof Panel panel)) return;
        e.setCancelled(true);
        // Only the owner's plain left clicks on the panel itself go further; shift, right and
        // number-key clicks do nothing.
        if (!(e.getWhoClicked() instanceof Player p) || !panel.owner.equals(p.getUniqueId())
                || e.getClickedInventory() != panel.inventory || e.getClick() != ClickType.LEFT) return;
        // For the top inventory the raw slot equals the panel slot, so the slot keys used in put
        // line up; filler and informational slots have no action.
        Runnable action = panel.actions.get(e.getRawSlot());
        if (action == null || !panel.gate.claim(p.getUniqueId())) return;
        // The action runs on the next tick, outside the click event, and only if the same panel is
        // still on top, because actions close or replace inventories.
        Bukkit.getScheduler().runTask(plugin, () -> { if (p.isOnline() && p.getOpenInventory().getTopInventory() == panel.inventory) action.run(); });
    }

    @EventHandler public void drag(InventoryDragEvent e) {
        if (e.getView().getTopInventory().getHolder() instanceof Panel) e.setCancelled(true);
    }

    @EventHandler public void closed(InventoryCloseEvent e) {
        // Closing the panel expires its gate, so it accepts no further action.
        if (e.getInventory().getHolder() instanceof Panel panel) panel.gate.expire();
    }

    /**
     * Dropping the marker makes any result still in flight fail its operation check; dropping the
     * scope means the next session starts unscoped.
     */
    @EventHandler public void quit(PlayerQuitEvent e) {
        pending.remove(e.getPlayer().getUniqueId());
        roleScope.remove(e.getPlayer().getUniqueId());
    }
}
