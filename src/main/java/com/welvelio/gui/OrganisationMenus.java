/*
 * Builds chest menus for an in-game codex and for a player's organisations (clans, companies and
 * offices), with screens for members, message, estate claims, Home Block, war transport and war
 * reports. Organisation data is fetched from the bridge on an async task, and each screen is then
 * built on the main thread as a Panel: an inventory plus two maps from slot to action, one for
 * Java clicks and one for Bedrock form choices. show hands a finished panel to Bedrock forms, to
 * MCGUIMenus, or opens the inventory directly. The click listener then runs the clicked slot's
 * action on the next tick once the panel's gate accepts the click. The shared busy set stops a
 * second load or action for the same player while one is in flight.
 */
package com.welvelio.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance serves every player. The Consumer callbacks open screens whose code lives
 * elsewhere, and the Predicate decides per player whether artwork backgrounds are used.
 */
final class OrganisationMenus implements Listener {
    private final JavaPlugin plugin;
    private final HouseBridge bridge;
    private final Consumer<Player> mentat;
    private final Consumer<Player> travel;
    private final Consumer<Player> house;
    private final Consumer<Player> quests;
    private final Consumer<Player> exchange;
    private final Consumer<Player> spice;
    /**
     * Tested only in the int overload of panel. Even when it is true, Bedrock players get the
     * plain trimmed panel.
     */
    private final Predicate<Player> artwork;
    /**
     * Holds the UUIDs of players with a fetch or action in flight. When add returns false, open,
     * loadOrganisation and perform return at once. Each main-thread callback removes the entry
     * again.
     */
    private final Set<UUID> busy = new HashSet<>();

    /**
     * Also acts as the InventoryHolder, which is how the click, drag and close handlers tell these
     * menus apart from any other inventory.
     */
    private static final class Panel implements InventoryHolder {
        final UUID owner;
        final GuiSession gate;
        /**
         * Java click targets, including the neighbour slots that wide artwork buttons share.
         */
        final Map<Integer, Runnable> actions = new HashMap<>();
        /**
         * A TreeMap, so Bedrock form buttons come out in ascending slot order. Only the primary
         * slot of a wide button is stored here, never its aliases.
         */
        final Map<Integer, BedrockForms.Choice> choices = new TreeMap<>();
        String title;
        /**
         * When true, put swaps every icon for transparent paper so the background artwork shows
         * through.
         */
        boolean artwork;
        Inventory inventory;
        /**
         * Each panel gets its own GuiSession, so every new screen starts with a fresh gate.
         */
        Panel(Player p) { owner = p.getUniqueId(); gate = new GuiSession(owner); }
        @Override public Inventory getInventory() { return inventory; }
    }

    OrganisationMenus(JavaPlugin plugin, HouseBridge bridge, Consumer<Player> mentat, Consumer<Player> travel,
                      Consumer<Player> house, Consumer<Player> quests, Consumer<Player> exchange,
                      Consumer<Player> spice, Predicate<Player> artwork) {
        this.plugin = plugin; this.bridge = bridge; this.mentat = mentat; this.travel = travel;
        this.house = house; this.quests = quests; this.exchange = exchange; this.spice = spice;
        this.artwork = artwork;
        // Registering here means that constructing the object is enough to receive the click, drag
        // and close events below.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Builds the root screen. The Clan, Company and POL entries go through open, so each of them
     * fetches fresh data before anything is drawn.
     */
    void console(Player p) {
        // The int overload picks the artwork background as 0xE340 + screen. The console is screen
        // 0, so it uses background(0xE340).
        Panel panel = panel(p, "Imperial Codex", 0);
        // The spice entry exists only when the player stands in a world named exactly arrakis.
        // Elsewhere slot 28 stays empty.
        if (p.getWorld().getName().equals("arrakis")) {
            put(panel, 28, "Spice buyers", "Spacing Guild · Smuggler · P&O payout",
                    Material.ORANGE_DYE, () -> spice.accept(p));
        }
        put(panel, 34, "Exchange", "Buy, sell and collect your purchases", Material.CHEST, () -> exchange.accept(p));
        // This item replaces the one put just placed in slot 34, changing the name and lore the
        // player sees. The action and Bedrock choice that put registered are kept. In artwork mode
        // it also replaces the transparent paper with a visible chest.
        ItemStack exchangeIcon = new ItemStack(Material.CHEST);
        ItemMeta exchangeMeta = exchangeIcon.getItemMeta();
        exchangeMeta.displayName(Component.text("Exchange", NamedTextColor.GOLD));
        exchangeMeta.lore(List.of(Component.text("Buy · Sell · Add held item", NamedTextColor.GRAY)));
        exchangeIcon.setItemMeta(exchangeMeta);
        panel.inventory.setItem(34, exchangeIcon);
        put(panel, 31, "Mission journal", "Personal Experience and Reputation", Material.WRITABLE_BOOK,
                () -> quests.accept(p));
        put(panel, 4, "Item lore archive", "Preview the shared item lore cards", Material.WRITABLE_BOOK,
                () -> lore(p));
        // In artwork mode, 19, 22 and 25 are wide slots. So slots 18 to 20 open clans, 21 to 23
        // open companies and 24 to 26 open offices.
        put(panel, 19, "Clan", "Your clan and Home Block", Material.GREEN_BANNER, () -> open(p, "clans"));
        put(panel, 22, "Company", "Your companies and Home Blocks", Material.CYAN_BANNER,
                () -> open(p, "companies"));
        put(panel, 25, "POL", "Your current political offices", Material.PURPLE_BANNER, () -> open(p, "offices"));
        put(panel, 37, "Your Mentat", "Your personal briefing", Material.BOOK, () -> mentat.accept(p));
        put(panel, 40, "Spacing Guild", "Transport and boarding windows", Material.COMPASS, () -> travel.accept(p));
        put(panel, 43, "Your House", "Your allegiance and adviser", Material.NETHER_STAR, () -> house.accept(p));
        close(panel, p);
        show(p, panel);
    }

    /**
     * Fetches organisations off the main thread, then renders back on it. A null kind shows the
     * start overview; any other kind goes to choose for that array.
     */
    void open(Player p, String kind) {
        // A call made while this player already has a load or action in flight is dropped without
        // a message.
        if (!busy.add(p.getUniqueId())) return;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            JsonObject data = null;
            // Any exception from the bridge becomes a null result, which is reported to the player
            // below.
            try { data = bridge.organisations(p.getUniqueId()); } catch (Exception ignored) {}
            JsonObject result = data;
            // Bukkit rejects tasks scheduled by a disabled plugin, so nothing is scheduled if the
            // plugin stopped during the fetch.
            if (!plugin.isEnabled()) return;
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The entry is cleared before the online check, so a player who left during the
                // fetch does not stay marked busy.
                busy.remove(p.getUniqueId());
                if (!p.isOnline()) return;
                if (result == null) {
                    p.sendMessage("Your organisation keys are temporarily unavailable. Please reopen the menu.");
                    return;
                }
                if (kind == null) start(p, result); else choose(p, result, kind);
            });
        });
    }

    /**
     * Only clans and companies are accepted; any other kind returns silently. The id must equal
     * the id string of one row in that kind's array.
     */
    void openHomeNpc(Player p, String kind, String id) {
        if (!Set.of("clans", "companies").contains(kind)) return;
        loadOrganisation(p, kind, id, (data, row) -> organisation(p, data, kind, row));
    }

    /**
     * Reloads all organisation data so the claims screen shows the counts as they stand now, for
     * example after an expansion.
     */
    private void refreshClaims(Player p, String kind, String id) {
        loadOrganisation(p, kind, id, (data, row) -> claims(p, data, kind, row));
    }

    /**
     * Shared loader that looks up one row by id in the kind's array. It passes both the whole
     * response and that row to render, so later screens can navigate back without refetching.
     */
    private void loadOrganisation(Player p, String kind, String id,
            BiConsumer<JsonObject, JsonObject> render) {
        if (!busy.add(p.getUniqueId())) return;
        // Read on the calling thread so the callback can tell whether the player changed world in
        // the meantime.
        UUID world = p.getWorld().getUID();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            JsonObject data = null;
            try { data = bridge.organisations(p.getUniqueId()); } catch (Exception ignored) {}
            JsonObject result = data;
            if (!plugin.isEnabled()) return;
            Bukkit.getScheduler().runTask(plugin, () -> {
                busy.remove(p.getUniqueId());
                // Drop the result if the player left or changed world while it was loading
                if (!p.isOnline() || !world.equals(p.getWorld().getUID())) return;
                if (result == null) { p.sendMessage("Your organisation data is temporarily unavailable."); return; }
                // Rows without an id are skipped. A response with no array for the kind falls
                // straight through to the message below.
                if (result.has(kind)) for (JsonElement item : result.getAsJsonArray(kind)) {
                    JsonObject row = item.getAsJsonObject();
                    if (row.has("id") && id.equals(row.get("id").getAsString())) {
                        render.accept(result, row);
                        return;
                    }
                }
                // Reached whenever no row matched, which covers a player who is not a current
                // member of that organisation.
                p.sendMessage("This organisation contact is available to current authorised members.");
            });
        });
    }

    /**
     * Fills slots 18 to 26 with one preview per kind, rendered by the bridge. The two arrays are
     * parallel: index i pairs kinds[i] with materials[i] in slot 18 + i. For example, TICKET at
     * index 4 uses PAPER in slot 22. Slots 18 and 26 lie on the trim columns, so those panes are
     * replaced.
     */
    void lore(Player p) {
        Panel panel = panel(p, "Item lore archive · Preview", false);
        String[] kinds = {"MENU", "EQUIPMENT", "KIT", "COMPONENT", "TICKET", "CASH", "RIHLA", "DEED", "QUEST"};
        Material[] materials = {Material.COMPASS, Material.IRON_SWORD, Material.CHEST, Material.AMETHYST_SHARD,
            Material.PAPER, Material.GOLD_NUGGET, Material.WRITABLE_BOOK, Material.MAP, Material.BOOK};
        for (int i = 0; i < kinds.length; i++) {
            final String kind = kinds[i];
            // MENU has no case of its own and takes the default facts.
            Map<String, String> facts = switch (kind) {
                case "EQUIPMENT" -> Map.of("Grade", "From issued equipment key", "House", "From House key",
                    "Durability", "From actual item");
                case "KIT" -> Map.of("Contents", "From kit definition", "State", "Design preview");
                case "COMPONENT" -> Map.of("Recipe", "From crafting definition");
                case "TICKET" -> Map.of("Route", "From passage key", "Departure", ":00 / :20 / :40");
                case "CASH" -> Map.of("Value", "From bank withdrawal", "State", "Design preview");
                case "RIHLA" -> Map.of("Recipient", "From RIA key", "Amount", "From transfer record");
                case "DEED" -> Map.of("Organisation", "From registered deed", "Holder", "From current authority");
                case "QUEST" -> Map.of("Objective", "From mission key", "Progress", "From verified events");
                default -> Map.of("Service", "Sietch Network", "Access", "Current JARVIS keys");
            };
            try {
                // None of the listed kinds contains an underscore, so the label passed is the kind
                // itself.
                panel.inventory.setItem(18 + i,
                    bridge.lorePreview(kind, materials[i], kind.replace('_', ' '), facts));
            } catch (Exception unavailable) {
                // The first failure abandons the whole screen: the message is sent and no menu
                // opens, even if earlier previews were already set.
                p.sendMessage("The lore renderer is temporarily unavailable.");
                return;
            }
        }
        put(panel, 45, "Back", "Imperial Codex", Material.ARROW, () -> console(p));
        close(panel, p);
        show(p, panel);
    }

    /**
     * All three buttons reuse the data already fetched; nothing is reloaded from here.
     */
    private void start(Player p, JsonObject data) {
        Panel panel = panel(p, "Your organisations", false);
        put(panel, 19, "Clan", "Your clan and Home Block", Material.GREEN_BANNER, () -> choose(p, data, "clans"));
        put(panel, 22, "Company", "Your companies and Home Blocks", Material.CYAN_BANNER,
                () -> choose(p, data, "companies"));
        put(panel, 25, "POL", "Your current political offices", Material.PURPLE_BANNER,
                () -> choose(p, data, "offices"));
        close(panel, p);
        show(p, panel);
    }

    /**
     * The kind's array must be present in data. With exactly one row the list is skipped and that
     * organisation opens directly, so its Back leads to start rather than to a list.
     */
    private void choose(Player p, JsonObject data, String kind) {
        JsonArray rows = data.getAsJsonArray(kind);
        if (rows.size() == 1) { organisation(p, data, kind, rows.get(0).getAsJsonObject()); return; }
        // Clans get the green trim and gold title; companies and offices get the cyan trim and
        // aqua title.
        Panel panel = panel(p, kind.equals("clans") ? "Your clan"
                : kind.equals("companies") ? "Your companies" : "Your political offices",
                !kind.equals("clans"));
        // With no rows, the only entry is a chat link to the website page for this kind.
        if (rows.isEmpty()) {
            put(panel, 22, "No current organisation", "Create or join through the existing website flow",
                    Material.WRITABLE_BOOK, () -> website(p, kind));
        } else {
            // Up to 36 rows go into slots 0 to 35 in array order, overwriting the trim panes in
            // the top row and side columns. Rows after the 36th are not shown.
            for (int i = 0; i < Math.min(rows.size(), 36); i++) {
                JsonObject row = rows.get(i).getAsJsonObject();
                put(panel, i, name(row), "Open organisation", Material.PAPER, () -> organisation(p, data, kind, row));
            }
        }
        put(panel, 45, "Back", "Your organisations", Material.ARROW, () -> start(p, data));
        close(panel, p);
        show(p, panel);
    }

    private void organisation(Player p, JsonObject data, String kind, JsonObject row) {
        boolean company = !kind.equals("clans");
        // Every row must carry canManage; it gates Set Home Block here and expansion on the claims
        // screen.
        boolean manage = row.get("canManage").getAsBoolean();
        String title = name(row);
        // Artwork screens: clans 1, companies 2, anything else 3. That gives backgrounds 0xE341,
        // 0xE342 and 0xE343.
        Panel panel = panel(p, title, kind.equals("clans") ? 1 : kind.equals("companies") ? 2 : 3);
        // A row without a members array shows a count of 1.
        int count = row.has("members") ? row.getAsJsonArray("members").size() : 1;
        String role = manage ? "Leader / manager" : "Member";
        // A homeBlock that is absent and one that is JSON null both count as no Home Block.
        JsonObject home = row.has("homeBlock") && !row.get("homeBlock").isJsonNull()
                ? row.getAsJsonObject("homeBlock") : null;
        String homeText = home == null ? "Not set" : home.get("worldName").getAsString();
        // Example lore: "5 / 9 chunks · Expand your estate", or "5 / ? chunks" when claimCapacity
        // is null. The icon set just below then replaces what the player sees, but this action
        // still applies.
        put(panel, 31, "Manage claims",
            row.has("usedChunks") ? row.get("usedChunks").getAsInt() + " / "
                + (row.has("claimCapacity") && !row.get("claimCapacity").isJsonNull()
                    ? row.get("claimCapacity").getAsInt() : "?") + " chunks · Expand your estate"
                : "View estate and unlocked claim capacity",
            Material.MAP, () -> refreshClaims(p, kind, row.get("id").getAsString()));
        ItemStack claimIcon = new ItemStack(Material.MAP);
        ItemMeta claimMeta = claimIcon.getItemMeta();
        claimMeta.displayName(Component.text("Manage claims", NamedTextColor.GOLD));
        claimMeta.lore(List.of(Component.text("North · East · South · West · All", NamedTextColor.GRAY)));
        claimIcon.setItemMeta(claimMeta);
        panel.inventory.setItem(31, claimIcon);
        // Clicking the header redraws this screen from the same data without refetching.
        put(panel, 4, title, "Role: " + role + "\nMembers: " + count + "\nHome Block: " + homeText,
                company ? Material.CYAN_BANNER : Material.GREEN_BANNER, () -> organisation(p, data, kind, row));
        // Non-managers get a grey button that sends a message and redraws the screen. Managers go
        // to the confirmation screen first.
        put(panel, 19, "Set Home Block", manage
                ? "Register your current planet position\nExisting deed and claim revision are rechecked"
                : "Current organisation management required", manage ? Material.GOLD_BLOCK : Material.GRAY_DYE,
                () -> {
            if (manage) confirmHome(p, data, kind, row);
            else {
                p.sendMessage("Current organisation management is required.");
                organisation(p, data, kind, row);
            }
        });
        // travel-home is sent only when a Home Block is registered; otherwise the click just
        // redraws the screen.
        put(panel, 22, "Travel Home", home == null ? "Unavailable · no registered game Home Block"
                : "Registered game Home Block\nBoarding :00–:05, :20–:25, :40–:45\nOrganisation passage · no fare charged",
                home == null ? Material.GRAY_DYE : Material.ENDER_PEARL, () -> {
            if (home != null) perform(p, kind, row, "travel-home", null);
            else organisation(p, data, kind, row);
        });
        put(panel, 25, "Members", "View current key-linked roster", Material.PLAYER_HEAD,
                () -> members(p, data, kind, row));
        put(panel, 37, "MOTD", "Read your organisation message", Material.WRITABLE_BOOK,
                () -> motd(p, data, kind, row));
        put(panel, 40, "Your Mentat", "Your existing personal briefing", Material.BOOK, () -> mentat.accept(p));
        // The report is fetched fresh, and its Back button redraws this organisation from the data
        // held here.
        put(panel, 49, "War report", "Home Blocks conquered · Campaign progress\nWar control remains on the website",
                Material.IRON_SWORD, () -> warStatus(p, () -> organisation(p, data, kind, row)));
        // War Transport is enabled only when the row has a non-empty wars array.
        boolean war = row.has("wars") && !row.getAsJsonArray("wars").isEmpty();
        put(panel, 43, "War Transport", war ? "Deploy for an active war\nShared Imperial boarding windows"
                : "Unavailable · no active clan war",
                war ? Material.CROSSBOW : Material.GRAY_DYE, () -> {
            if (war) wars(p, data, kind, row); else organisation(p, data, kind, row);
        });
        // Back goes to the overview even when this screen was reached from a Home Block contact.
        put(panel, 45, "Back", "Your organisations", Material.ARROW, () -> start(p, data));
        close(panel, p);
        show(p, panel);
    }

    /**
     * The report is fetched off the main thread and the screen is built back on it. On failure,
     * only the message is sent and no screen opens.
     */
    private void warStatus(Player p, Runnable back) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            JsonObject report = null;
            try { report = bridge.warReport(p.getUniqueId()); } catch (Exception ignored) {}
            JsonObject result = report;
            if (!plugin.isEnabled()) return;
            Bukkit.getScheduler().runTask(plugin, () -> {
                // No busy entry is taken on this path, so it does not block, and is not blocked
                // by, other loads.
                if (!p.isOnline()) return;
                if (result == null) { p.sendMessage("War reports are temporarily unavailable."); return; }
                Panel screen = panel(p, "War report", false);
                // Gson returns null for a missing key, so a report without campaigns is shown the
                // same as an empty list.
                JsonArray campaigns = result.getAsJsonArray("campaigns");
                if (campaigns == null || campaigns.isEmpty()) {
                    put(screen, 22, "No active deployment", "No current roster lease.\nArrange wars through your Clan or POL control panel.",
                            Material.MAP, () -> warStatus(p, back));
                } else {
                    // Team cards from all campaigns fill slots 9 to 43 in order, at most 35 in
                    // total. Example lore: "3 / 8 Home Blocks", then "Campaign control: 37%", then
                    // "Roster: 12 / 20". The break leaves only the inner loop, so each later
                    // campaign also stops at its first team once the slots run out.
                    int slot = 9;
                    for (JsonElement value : campaigns) {
                        JsonObject campaign = value.getAsJsonObject();
                        for (JsonElement teamValue : campaign.getAsJsonArray("teams")) {
                            JsonObject team = teamValue.getAsJsonObject();
                            if (slot > 43) break;
                            put(screen, slot++, team.get("name").getAsString(),
                                    team.get("homeBlocks").getAsInt() + " / " + team.get("totalHomeBlocks").getAsInt()
                                            + " Home Blocks\nCampaign control: " + team.get("progressPercent").getAsInt()
                                            + "%\nRoster: " + team.get("players").getAsInt() + " / "
                                            + team.get("capacity").getAsInt(), Material.FILLED_MAP, () -> warStatus(p, back));
                        }
                    }
                }
                // back comes from the caller: it redraws the organisation, or just closes the
                // inventory when opened from a deed.
                put(screen, 45, "Back", "Your organisation", Material.ARROW, back);
                put(screen, 49, "Refresh", "Read the latest verified campaign report", Material.COMPASS,
                        () -> warStatus(p, back));
                close(screen, p);
                show(p, screen);
            });
        });
    }

    /**
     * The caller supplies the capture action, and it runs only when canCapture is true. Otherwise
     * the centre button closes the menu. The target needs canCapture, name and owner fields.
     */
    void warObjective(Player p, JsonObject target, Runnable capture) {
        Panel screen = panel(p, "Home Block deed", false);
        boolean allowed = target.get("canCapture").getAsBoolean();
        put(screen, 4, target.get("name").getAsString(),
                "Held by: " + target.get("owner").getAsString() + "\nRegistered campaign province",
                Material.FILLED_MAP, () -> warObjective(p, target, capture));
        put(screen, 22, allowed ? "Capture deed" : "Deed secured",
                allowed
                        ? "Take control of this Home Block for your war side.\nYour current roster, position and claim are verified again."
                        : "Only an opposing declared war roster can contest this deed.",
                allowed ? Material.WRITABLE_BOOK : Material.GRAY_DYE,
                () -> { if (allowed) capture.run(); else p.closeInventory(); });
        // Opened from here, the report's Back button simply closes the inventory.
        put(screen, 49, "War report", "Verified Home Block totals and campaign control",
                Material.IRON_SWORD, () -> warStatus(p, p::closeInventory));
        close(screen, p);
        show(p, screen);
    }

    /**
     * Clans get the green trim; every other kind gets cyan.
     */
    private void claims(Player p, JsonObject data, String kind, JsonObject row) {
        Panel screen = panel(p, "Estate claims · " + name(row), !kind.equals("clans"));
        // A row without usedChunks is treated as using one chunk.
        int used = row.has("usedChunks") ? row.get("usedChunks").getAsInt() : 1;
        // A missing or null capacity becomes 0. That shows "Unavailable" and disables every
        // expansion.
        int capacity = row.has("claimCapacity") && !row.get("claimCapacity").isJsonNull()
                ? row.get("claimCapacity").getAsInt() : 0;
        put(screen, 4, "Estate capacity", used + " / " + (capacity > 0 ? capacity : "Unavailable")
                + " chunks\nUses your existing paid claim entitlement\nNo native player claim permissions are granted",
                Material.MAP, () -> refreshClaims(p, kind, row.get("id").getAsString()));
        // Bounding box of the current estate decides how many chunks each expansion adds
        int width = 1, height = 1;
        if (row.has("claimedChunks") && row.getAsJsonArray("claimedChunks").size() > 0) {
            int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
            for (JsonElement v : row.getAsJsonArray("claimedChunks")) {
                JsonObject c = v.getAsJsonObject();
                int x = c.get("x").getAsInt(), z = c.get("z").getAsInt();
                minX = Math.min(minX, x); maxX = Math.max(maxX, x); minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z);
            }
            // Example: claimed chunks spanning x 2 to 4 and z 5 to 6 give width 3 and height 2.
            // Without claimedChunks both stay 1.
            width = maxX - minX + 1;
            height = maxZ - minZ + 1;
        }
        String[] directions = {"north", "east", "south", "west", "all"};
        // The slots form a cross around slot 22: north above at 13, east right at 23, south below
        // at 31, west left at 21, and all in the centre.
        int[] slots = {13, 23, 31, 21, 22};
        // North and south add a row as wide as the estate, and east and west a column as tall.
        // "All" adds the surrounding ring. For width 3 and height 2 that gives 3, 2, 3, 2 and
        // 2·3+2·2+4 = 14, the 5×4 box minus the 6 claimed.
        int[] additions = {width, height, width, height, 2 * width + 2 * height + 4};
        boolean manage = row.get("canManage").getAsBoolean();
        boolean home = row.has("homeBlock") && !row.get("homeBlock").isJsonNull();
        for (int i = 0; i < directions.length; i++) {
            String direction = directions[i];
            int addition = additions[i];
            int next = used + addition;
            // Example: with 5 used and capacity 9 at width 3, north gives next 8 and is allowed.
            // All gives next 19 and is refused with "Needs 19 chunks; unlocked limit 9".
            boolean allowed = manage && home && capacity > 0 && next <= capacity;
            // The refusal text names the first failing check, in the order management, Home Block,
            // capacity, then limit. Refused directions get a null action, so put removes any click
            // action and Bedrock choice for that slot.
            put(screen, slots[i], "Expand " + direction, allowed
                    ? "Add " + addition + " adjacent chunks\nResult: " + next + " / " + capacity
                    + "\nReview before applying"
                    : !manage ? "Current organisation management required"
                    : !home ? "Set your Home Block first"
                    : capacity == 0 ? "Claim entitlement unavailable"
                    : "Needs " + next + " chunks; unlocked limit " + capacity,
                    allowed ? Material.LIME_DYE : Material.GRAY_DYE, allowed ? () -> {
                        // next and capacity here are the values captured when the claims screen
                        // was drawn, not a fresh reading.
                        Panel confirm = panel(p, "Confirm claim expansion", !kind.equals("clans"));
                        put(confirm, 13, "Expand " + direction, "Add " + addition + " chunks around the current estate\n"
                                        + "Result: " + next + " / " + capacity + " chunks\n"
                                        + "Existing Home Block stays in place\n"
                                        + "Foreign claims and active wars are checked",
                                Material.MAP, () -> refreshClaims(p, kind, row.get("id").getAsString()));
                        put(confirm, 30, "Confirm expansion", "Use unlocked capacity; no new tier purchase",
                                Material.LIME_DYE, () -> perform(p, kind, row, "expand-claim", direction));
                        put(confirm, 32, "Cancel", "Leave the estate unchanged", Material.ARROW,
                                () -> claims(p, data, kind, row));
                        close(confirm, p);
                        show(p, confirm);
                    } : null);
        }
        put(screen, 45, "Back", "Organisation", Material.ARROW, () -> organisation(p, data, kind, row));
        close(screen, p);
        show(p, screen);
    }

    /**
     * The position is read once, when the screen is built. The set-home request that perform
     * builds holds no coordinates, only ids and revision fields, and the Player is handed to the
     * bridge.
     */
    private void confirmHome(Player p, JsonObject data, String kind, JsonObject row) {
        Panel panel = panel(p, "Confirm Home Block", !kind.equals("clans"));
        Location at = p.getLocation();
        // Clicking the summary rebuilds the screen, which reads the player's position again.
        put(panel, 13, "Set Home Block here", at.getWorld().getName() + " · "
                + at.getBlockX() + ", " + at.getBlockY() + ", " + at.getBlockZ()
                + "\nOne Home Block chunk\nYour deed is checked on confirmation", Material.GOLD_BLOCK,
                () -> confirmHome(p, data, kind, row));
        put(panel, 30, "Confirm current position", "Record this location through JARVIS", Material.LIME_DYE,
                () -> perform(p, kind, row, "set-home", null));
        put(panel, 32, "Cancel", "Preserve the registered location", Material.RED_DYE,
                () -> organisation(p, data, kind, row));
        close(panel, p);
        show(p, panel);
    }

    /**
     * The row must contain a wars array. Up to 36 wars go into slots 9 to 44, and each click sends
     * war-transport with that war's keyId.
     */
    private void wars(Player p, JsonObject data, String kind, JsonObject row) {
        Panel panel = panel(p, "War deployments", false);
        int slot = 9;
        for (JsonElement value : row.getAsJsonArray("wars")) {
            JsonObject war = value.getAsJsonObject();
            if (slot >= 45) break;
            put(panel, slot++, war.get("targetName").getAsString(), "Active war · deploy during boarding",
                    Material.CROSSBOW, () -> perform(p, kind, row, "war-transport", war.get("keyId").getAsString()));
        }
        put(panel, 45, "Back", "Organisation", Material.ARROW, () -> organisation(p, data, kind, row));
        close(panel, p);
        show(p, panel);
    }

    /**
     * Sends one organisation action through the bridge. Afterwards it reports the outcome and, for
     * claim and home changes, reloads the relevant screen.
     */
    private void perform(Player p, String kind, JsonObject row, String action, String war) {
        // While this player has any fetch or action in flight, the click is ignored.
        if (!busy.add(p.getUniqueId())) return;
        try {
            JsonObject input = new JsonObject();
            input.addProperty("action", action);
            // clans maps to clan, companies to company, and any other kind to protected.
            input.addProperty("kind", kind.equals("clans") ? "clan" : kind.equals("companies") ? "company" : "protected");
            input.addProperty("id", row.get("id").getAsString());
            // The row's value is copied as it is; Gson stores JSON null when the field is missing.
            input.add("authorityVersion", row.get("authorityVersion"));
            // A new random id is generated on every call, so each click builds a distinct request.
            input.addProperty("requestId", UUID.randomUUID().toString());
            if (Set.of("set-home", "expand-claim").contains(action)) {
                input.addProperty("confirmed", true);
                // set-home and expand-claim require claimRevision on the row; without it this line
                // throws before any request is sent, and the catch below clears busy.
                input.addProperty("expectedRevision", row.get("claimRevision").getAsInt());
            }
            // The extra argument is a direction for claim expansion and a war key otherwise
            if (war != null) input.addProperty(action.equals("expand-claim") ? "direction" : "warKeyId", war);
            // The menu closes before sending, so no further clicks can reach this panel while the
            // action runs.
            p.closeInventory();
            p.sendMessage("Jarvis executing matrix");
            // whenComplete may run on any thread, so the result is handled on the main thread
            // through runTask.
            bridge.action(p, input).whenComplete((result, error) -> {
                if (!plugin.isEnabled()) return;
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Cleared before the online check so the entry never outlives the request.
                    busy.remove(p.getUniqueId());
                    if (!p.isOnline()) return;
                    // Wrapped errors are unwrapped to their root cause. An IOException shows its
                    // own message; anything else gets the generic text.
                    if (error != null) {
                        Throwable failure = error;
                        while (failure.getCause() != null) failure = failure.getCause();
                        p.sendMessage(failure instanceof IOException ? failure.getMessage()
                                : "Your organisation action could not be confirmed. Reopen the menu.");
                        return;
                    }
                    // The message is optional. travel-home and war-transport show only this and
                    // reopen nothing.
                    if (result.has("message")) p.sendMessage(result.get("message").getAsString());
                    // After an expansion the claims screen is reloaded with fresh counts. After
                    // set-home, open reloads data and shows that kind's list, or the single
                    // organisation directly.
                    if (action.equals("expand-claim")) {
                        refreshClaims(p, kind, row.get("id").getAsString());
                    } else if (action.equals("set-home")) {
                        open(p, kind);
                    }
                });
            });
        } catch (Exception error) {
            // Reached when building the request or calling the bridge throws. The inventory may
            // already be closed at that point.
            busy.remove(p.getUniqueId());
            p.sendMessage("The organisation connector is temporarily unavailable.");
        }
    }

    /**
     * Up to 45 members go into slots 0 to 44, overwriting trim panes. Each entry needs a name and
     * a role, and clicking one just redraws the list.
     */
    private void members(Player p, JsonObject data, String kind, JsonObject row) {
        Panel panel = panel(p, "Members · " + name(row), !kind.equals("clans"));
        if (row.has("members")) {
            int slot = 0;
            for (JsonElement value : row.getAsJsonArray("members")) {
                if (slot >= 45) break;
                JsonObject person = value.getAsJsonObject();
                put(panel, slot++, person.get("name").getAsString(), person.get("role").getAsString(),
                        Material.PLAYER_HEAD, () -> members(p, data, kind, row));
            }
        }
        put(panel, 45, "Back", "Organisation", Material.ARROW, () -> organisation(p, data, kind, row));
        close(panel, p);
        show(p, panel);
    }

    private void motd(Player p, JsonObject data, String kind, JsonObject row) {
        // A missing motd becomes an empty string, which then shows the placeholder text.
        String message = row.has("motd") ? row.get("motd").getAsString() : "";
        Panel panel = panel(p, "MOTD · " + name(row), !kind.equals("clans"));
        put(panel, 22, name(row), message.isBlank() ? "No message has been published." : message,
                Material.WRITABLE_BOOK, () -> motd(p, data, kind, row));
        put(panel, 45, "Back", "Organisation", Material.ARROW, () -> organisation(p, data, kind, row));
        close(panel, p);
        show(p, panel);
    }

    /**
     * Closes the menu and sends a clickable chat link. Clans and companies have their own page;
     * every other kind gets the politics page.
     */
    private void website(Player p, String kind) {
        p.closeInventory();
        String url = kind.equals("clans") ? "https://portal.example/#clan/clan-overview"
                : kind.equals("companies") ? "https://portal.example/#company/company-overview"
                : "https://portal.example/#politics/politics-overview";
        p.sendMessage(Component.text("Open organisation website →", NamedTextColor.GOLD)
                .clickEvent(ClickEvent.openUrl(url)));
    }

    /**
     * Every row passed here must have a name field.
     */
    private static String name(JsonObject row) { return row.get("name").getAsString(); }

    /**
     * Plain 54-slot panel with a stained glass frame. The company flag picks the cyan glass and
     * aqua title; otherwise green and gold.
     */
    private Panel panel(Player p, String title, boolean company) {
        Panel panel = new Panel(p);
        panel.title = title;
        panel.inventory = Bukkit.createInventory(panel, 54,
                Component.text(title, company ? NamedTextColor.AQUA : NamedTextColor.GOLD));
        // Glass trim around the border of the chest
        for (int slot = 0; slot < 54; slot++) {
            // Rows 0 and 5 plus columns 0 and 8 make up the frame. For example, slot 27 (27 % 9 ==
            // 0) is trim while slot 28 is interior.
            if (slot < 9 || slot >= 45 || slot % 9 == 0 || slot % 9 == 8) {
                ItemStack trim = new ItemStack(company ? Material.CYAN_STAINED_GLASS_PANE
                        : Material.GREEN_STAINED_GLASS_PANE);
                // An empty display name keeps the pane from showing an item name.
                ItemMeta meta = trim.getItemMeta(); meta.displayName(Component.empty());
                trim.setItemMeta(meta); panel.inventory.setItem(slot, trim);
            }
        }
        return panel;
    }

    /**
     * Artwork is used only for non-Bedrock players who pass the predicate. Otherwise this falls
     * back to the trimmed panel, where only screen 2 (companies) gets the cyan style.
     */
    private Panel panel(Player p, String title, int screen) {
        if (artwork.test(p) && !BedrockForms.isBedrock(p)) {
            Panel panel = new Panel(p);
            panel.title = title;
            panel.artwork = true;
            // The inventory title is the background glyph in a custom font, so the text title is
            // not shown here. It is still kept in panel.title for the Bedrock and MCGUIMenus
            // paths.
            panel.inventory = Bukkit.createInventory(panel, 54, Component.text(
                    GuiArtwork.background(0xE340 + screen), NamedTextColor.WHITE)
                    .font(Key.key("welvelio", "house_selector")));
            return panel;
        }
        return panel(p, title, screen == 2);
    }

    /**
     * Splits description on newlines into gray lore lines. A null action unregisters the slot
     * rather than storing null.
     */
    private void put(Panel panel, int slot, String title, String description, Material material, Runnable action) {
        ItemStack item = new ItemStack(panel.artwork ? Material.PAPER : material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(title, NamedTextColor.GOLD));
        meta.lore(Arrays.stream(description.split("\n"))
                .map(line -> Component.text(line, NamedTextColor.GRAY)).toList());
        // With the transparent model, the item is invisible and the background artwork forms the
        // visible button.
        if (panel.artwork) meta.setItemModel(new NamespacedKey("welvelio", "drgui_transparent"));
        item.setItemMeta(meta); panel.inventory.setItem(slot, item);
        if (action == null) panel.actions.remove(slot); else panel.actions.put(slot, action);
        // Artwork buttons are three slots wide, so the neighbours share the item and action
        if (panel.artwork && Set.of(19, 22, 25, 37, 40, 43).contains(slot)) {
            for (int alias : new int[]{slot - 1, slot + 1}) {
                panel.inventory.setItem(alias, item.clone());
                if (action == null) panel.actions.remove(alias); else panel.actions.put(alias, action);
            }
        }
        // Only the primary slot becomes a Bedrock choice, so a wide artwork button appears once in
        // the form.
        if (action == null) panel.choices.remove(slot); else panel.choices.put(slot,
                new BedrockForms.Choice(title, description, action));
    }

    private void close(Panel panel, Player p) {
        // Slot 53 is the bottom-right corner, inside the frame.
        put(panel, 53, "Close", "Return to the game", Material.BARRIER, p::closeInventory);
    }

    /**
     * Bedrock players get a form built from the choices in slot order. Otherwise MCGUIMenus may
     * take over when it returns true, and failing that the chest opens directly.
     */
    private void show(Player p, Panel panel) {
        if (BedrockForms.isBedrock(p)) {
            BedrockForms.show(plugin, p, panel.title, "Current organisation keys",
                    List.copyOf(panel.choices.values()));
            return;
        }
        if (MCGUIMenus.show(p, panel.title, "Current organisation keys", panel.inventory, panel.actions, panel.gate)) return;
        p.openInventory(panel.inventory);
        // The gate expires after 2400 ticks, two minutes at the normal 20 ticks a second. After
        // that the open panel stops running actions.
        Bukkit.getScheduler().runTaskLater(plugin, panel.gate::expire, 2400L);
    }

    /**
     * Any click is cancelled whenever the top inventory is a Panel, including clicks in the
     * player's own inventory below, so no items can move.
     */
    @EventHandler public void click(InventoryClickEvent e) {
        if (!(e.getView().getTopInventory().getHolder() instanceof Panel panel)) return;
        e.setCancelled(true);
        // Only the panel's owner, clicking inside the top inventory with a plain left click, can
        // trigger an action.
        if (!(e.getWhoClicked() instanceof Player p) || !panel.owner.equals(p.getUniqueId())
                || e.getClickedInventory() != panel.inventory || e.getClick() != ClickType.LEFT) return;
        // The top inventory's raw slots come first, so the raw slot equals the panel slot index
        // used in put.
        Runnable action = panel.actions.get(e.getRawSlot());
        // The action runs only if the gate accepts this click.
        if (action == null || !panel.gate.claim(p.getUniqueId())) return;
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Deferred to the next tick, and skipped if by then the player is offline or has a
            // different inventory open.
            if (p.isOnline() && p.getOpenInventory().getTopInventory() == panel.inventory) action.run();
        });
    }

    @EventHandler public void drag(InventoryDragEvent e) {
        // Dragging is blocked for the same reason as clicks, so items cannot be spread into the
        // menu.
        if (e.getView().getTopInventory().getHolder() instanceof Panel) e.setCancelled(true);
    }

    @EventHandler public void closed(InventoryCloseEvent e) {
        // Closing a panel expires its gate, so a click queued after the close cannot run its
        // action.
        if (e.getInventory().getHolder() instanceof Panel panel) panel.gate.expire();
    }
}
