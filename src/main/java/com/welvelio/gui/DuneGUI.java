/*
 * Runs a server plugin that lets players choose a House, see their Mentat and book Spacing Guild
 * passage, with chest screens for Java players and forms for Bedrock players. Player records come
 * from asynchronous bridge calls in fetch, which caches each reply, updates the sidebar and
 * nameplates, and then passes the JSON to a screen builder on the server thread. Each chest screen
 * is a Screen holder that maps slots to actions, and the click handler runs an action only for the
 * screen's owner, after its gate allows it. A booking waits in GuildBookings until the
 * once-per-second tick finds it due and boards the player. The requests map and the boarding set
 * allow at most one register call and one Guild call per player at a time.
 */
package com.welvelio.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.boss.DragonBattle;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/** House selection, Mentat and Spacing Guild travel screens. */
public final class DuneGUI extends JavaPlugin implements Listener, CommandExecutor {
    /**
     * Created first in onEnable, because every menu object below takes it in its constructor.
     */
    private HouseBridge bridge;
    /**
     * Assigned after the other menu objects, which is harmless: their lambdas read this field only
     * when a player triggers them, not when they are built.
     */
    private OrganisationMenus organisations;
    private MCGUIMenus modernMenus;
    private EcologyArtwork ecologyArtwork;
    private QuestMenus quests;
    private WarMenus warMenus;
    private SpiceMenus spice;
    private ItemPreviewMenu itemPreviews;
    /**
     * Fails fast when called off the main thread or after disable, because the organisation menu
     * opens inventories, which must happen on the server thread.
     */
    public void warObjective(Player player, JsonObject target, Runnable capture) {
        if (!Bukkit.isPrimaryThread() || !isEnabled()) throw new IllegalStateException("Open objectives on the server thread");
        organisations.warObjective(player, target, capture);
    }

    /**
     * polQuestNpcs is assigned late in onEnable, so this null check covers calls that arrive
     * before it exists or after a failed start.
     */
    public void updateImperialQuestNpc(UUID uuid, String name, String term) {
        if (polQuestNpcs != null) polQuestNpcs.imperialAppearance(uuid, name, term);
    }

    public void openNativeQuestContact(Player p, String role) {
        if (polQuestNpcs != null) polQuestNpcs.nativeContact(p, role);
    }

    /**
     * Holds each player's in-flight register call as owner to operation token. fetch and
     * refreshSidebar share it, so a sidebar refresh in flight also blocks a menu fetch. A stale
     * callback is dropped when its token no longer matches.
     */
    private final Map<UUID, UUID> requests = new HashMap<>();
    /**
     * Holds the last register reply per player. toggleSidebar redraws from it at once while a
     * fresh request runs. Entries are removed on quit, on world change and when a refresh fails.
     */
    private final Map<UUID, JsonObject> records = new HashMap<>();
    /**
     * One shared boss bar that tick retitles every second. Players are added while they are in the
     * lobby world and removed when they leave it.
     */
    private BossBar departure;
    private NamespacedKey registrar;
    private PersonalSidebar sidebar;
    private PublicNameplates nameplates;
    /**
     * Maps each lobby world's UID to the dragon controller detached by tick. onDisable restores
     * each entry before clearing the map.
     */
    private final Map<UUID, DragonController.Detached> detached = new HashMap<>();
    /**
     * Worlds already warned about a failed detach, so the warning is logged once per world instead
     * of every second.
     */
    private final Set<UUID> dragonWarnings = new HashSet<>();
    /**
     * Stays null when its constructor throws in onEnable. The travel screen then leaves out its
     * book passage button.
     */
    private ExistingGuildService guild;
    private final GuildBookings bookings = new GuildBookings();
    /**
     * Players with a Guild call or a boarding in flight. guildRequest and board add to it before
     * going async and remove from it on return. cancelBooking, quit and world change also remove
     * the id, so any callback still pending finds no entry and does nothing.
     */
    private final Set<UUID> boarding = new HashSet<>();
    /**
     * Players whose client reported the GUI pack as loaded. While a player is absent from it,
     * screens use plain titles and fallback materials instead of glyph fonts and item models.
     */
    private final Set<UUID> guiPackLoaded = new HashSet<>();
    /**
     * The last pack sent to each player, so a non-forced offer skips sending the same pack again.
     */
    private final Map<UUID, NetworkArtworkPolicy.Pack> offeredGuiPacks = new HashMap<>();

    /**
     * Reads gui-pack.yml on every call, so edits take effect without a restart. The lobby uses the
     * lobby.url and lobby.sha1 keys; every other world uses world.url and world.sha1.
     */
    private NetworkArtworkPolicy.Pack guiPack(Player player) {
        final boolean inLobby = lobby(player);

        final java.io.File file = new java.io.File(getDataFolder(), "gui-pack.yml");

        // Without the file, the policy gets null url and hash, and the choice of pack is left to
        // NetworkArtworkPolicy.select.
        if (!file.isFile()) return NetworkArtworkPolicy.select(inLobby, null, null);

        final YamlConfiguration data = YamlConfiguration.loadConfiguration(file);

        final String prefix = inLobby ? "lobby." : "world.";
        return NetworkArtworkPolicy.select(
                inLobby,
                data.getString(prefix + "url"),
                data.getString(prefix + "sha1"));
    }
    /**
     * The epoch second of the last departure broadcast. The initial -1 never equals a real second,
     * so the first notice is always sent.
     */
    private long lastDepartureNotice = -1L;

    /**
     * Parallel to IDS: index i gives both a House id and the centre slot of its tile in the
     * 54-slot chest. For the first three entries the tile is a 3x3 block around the centre; for
     * the last two it is the two rows from the centre down. For example, centre 29 covers slots 28
     * to 30 and 37 to 39.
     */
    static final int[] CENTRES = {10, 13, 16, 29, 33};
    /**
     * The order matters. Index lookups into this array choose the tile position and the background
     * glyph offset for each House.
     */
    static final String[] IDS = {"atreides", "harkonnen", "corrino", "ordos", "fremen"};
    private static final Set<String> HOUSE_IDS = Set.of(IDS);

    /**
     * Marks inventories this plugin opened, so the event handlers can find them through getHolder.
     * It records the owner and the world at open time so a delayed action can check both still
     * hold. actions maps raw slot numbers to the work a left click triggers.
     */
    private static final class Screen implements InventoryHolder {
        final UUID owner, worldId; final GuiSession gate;
        final Map<Integer, Runnable> actions = new HashMap<>(); Inventory inventory;
        Screen(Player player) { owner = player.getUniqueId(); worldId = player.getWorld().getUID(); gate = new GuiSession(owner); }
        public Inventory getInventory() { return inventory; }
    }

    /**
     * Runs once at plugin start, and the order matters: the bridge and menu objects are created
     * first, then commands and listeners are registered, then timers start. The Guild service may
     * fail to start; the plugin then stays up without booking.
     */
    @Override public void onEnable() {
        bridge = new HouseBridge();
        spice =
                new SpiceMenus(this, bridge, player -> organisations.console(player));
        exchange =
                new ExchangeMenus(this, bridge, player -> organisations.console(player), player -> guiPackLoaded.contains(player.getUniqueId()));
        quests = new QuestMenus(this, bridge, player -> organisations.console(player));
        warMenus = new WarMenus(this, bridge);
        itemPreviews = new ItemPreviewMenu(
                this,
                bridge,
                player -> guiPackLoaded.contains(player.getUniqueId()));
        // The callbacks route the console's buttons back into this class: Mentat and House
        // selection both start with fetch, and the others open the Guild, quests, exchange or
        // spice menus. The last callback lets the console check whether the pack is loaded.
        organisations =
                new OrganisationMenus(this, bridge, player -> fetch(player, null, 0, null, data -> mentat(player, data)), player -> openGuild(player, null), player -> fetch(player, null, 0, null, data -> select(player, data, null)), player -> quests.open(player), player -> exchange.open(player), player -> spice.open(player), player -> guiPackLoaded.contains(player.getUniqueId()));
        registrar = new NamespacedKey(this, "house_registrar");
        modernMenus = new MCGUIMenus(this);
        ecologyArtwork = new EcologyArtwork(this);
        new PlanetTexturePacks(this);
        sidebar = new PersonalSidebar(this);
        nameplates = new PublicNameplates(this);
        // Every command in this list must be declared in the plugin descriptor. requireNonNull
        // stops the start at once if one is missing, rather than failing later on a null executor.
        for (String command : List.of("start", "spice", "sellall", "exchange", "house", "mentat", "drgui", "drscoreboard", "guildtravel", "clan", "company", "polgui")) Objects.requireNonNull(getCommand(command)).setExecutor(this);
        try {
            // The last callback turns the sidebar on if it is off and then refreshes it, so a
            // balance request always ends with the scoreboard visible.
            guild = new ExistingGuildService(player -> spice.open(player), this::openGuild, player -> exchange.open(player), player -> quests.open(player), player -> organisations.console(player), player -> {
                if (!sidebar.enabled(player)) sidebar.toggle(player);
                refreshSidebar(player);
                player.sendMessage("Your central bank balance appears in your personal scoreboard.");
            });
            getLogger().info("Spacing Guild lobby entry connected to current House keys and twenty-minute boarding windows.");
        } catch (RuntimeException unavailable) {
            getLogger().warning("Spacing Guild travel consumer unavailable; no journeys can be booked.");
        }
        getServer().getPluginManager().registerEvents(this, this);
        departure = Bukkit.createBossBar("Spacing Guild · next Imperial departure", BarColor.YELLOW, BarStyle.SOLID);
        // Runs tick every 20 ticks, about once per second. This drives the departure bar, due
        // boardings and the lobby dragon handling.
        Bukkit.getScheduler().runTaskTimer(this, this::tick, 20L, 20L);
        // Delayed by 40 ticks so the lobby world can load before the registrar is checked or
        // spawned.
        Bukkit.getScheduler().runTaskLater(this, this::ensureRegistrar, 40L);
        new QuartermasterNpc(this, player -> quests.quartermaster(player, () -> exchange.open(player), () -> exchange.openKits(player)));
        // Players who talk to the war_marshal role get the war menu; every other role opens its
        // quest role menu.
        polQuestNpcs = new PolQuestNpc(this, (player, role) -> { if (role.key().equals("war_marshal")) warMenus.open(player); else quests.openRole(player, role); });
        // Starts after 80 ticks and repeats every 600 ticks. It strips legacy navigator items and
        // refreshes every online player's sidebar data.
        Bukkit.getScheduler().runTaskTimer(this, () -> Bukkit.getOnlinePlayers().forEach(player -> { removeOldNavigators(player); refreshSidebar(player); }), 80L, 600L);
        getLogger().info("House selector and Mentat screens enabled; central J.A.R.V.I.S. bridge; no Core/Lobby replacement.");
    }

    /**
     * Closes each subsystem that holds resources, clears per-player state and restores detached
     * dragon controllers. Last it closes any open Screen, so no queued click action can run
     * against a disabled plugin.
     */
    @Override public void onDisable() {
        if (modernMenus != null) modernMenus.close();
        if (nameplates != null) nameplates.close();
        if (exchange != null) exchange.close();
        if (itemPreviews != null) itemPreviews.close();
        if (quests != null) quests.close();
        requests.clear(); records.clear(); bookings.clear(); boarding.clear(); if (guild != null) guild.close(); GuiSession.clear(); if (sidebar != null) sidebar.clear();
        // A failed restore is ignored so the other worlds' controllers are still restored.
        for (DragonController.Detached controller : detached.values()) try { controller.restore(); } catch (ReflectiveOperationException ignored) {}
        detached.clear();
        if (departure != null) departure.removeAll();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof Screen) player.closeInventory();
        }
    }

    /**
     * The lobby is found by its world name alone. Travel, the registrar, pack choice and the
     * departure bar all depend on this test.
     */
    private boolean lobby(Player p) { return p.getWorld().getName().equals("guild_lobby"); }

    /**
     * Checks run top to bottom and the first match wins, so the specific drgui subcommands must
     * come before the plain /drgui console branch. The scoreboard and travel checks also match a
     * single argument under any registered command. Anything left for a player opens the Mentat
     * for /mentat when a House is set, and House selection otherwise. Non-player senders get no
     * reply.
     */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no argument the market defaults to guild; any argument is lower-cased in the root
        // locale before it is passed on.
        if (sender instanceof Player player && command.getName().equals("sellall")) { spice.sellAll(player, args.length == 0 ? "guild" : args[0].toLowerCase(Locale.ROOT)); return true; }
        if (sender instanceof Player player && (command.getName().equals("spice") || command.getName().equals("drgui") && args.length == 1 && args[0].equalsIgnoreCase("spice"))) { spice.open(player); return true; }
        if (sender instanceof Player player && (command.getName().equals("exchange") || command.getName().equals("drgui") && args.length == 1 && args[0].equalsIgnoreCase("exchange"))) { exchange.open(player); return true; }
        // Expects exactly /drgui previewitem <uuid> <revision>. A wrong argument count, a bad
        // number and a bad UUID all raise IllegalArgumentException, because NumberFormatException
        // is a subclass of it, so they all end in the single usage message below.
        if (sender instanceof Player player && (command.getName().equals("drgui") && args.length > 0 && args[0].equalsIgnoreCase("previewitem"))) {
            try {
                if (args.length != 3) throw new IllegalArgumentException();
                final int revision = Integer.parseInt(args[2]);
                // Only revisions from 1 to 999999 are accepted, for example 0 or 1000000 are
                // rejected.
                if (revision < 1 || revision > 999999) throw new IllegalArgumentException();
                itemPreviews.open(
                        player,
                        UUID.fromString(args[1]),
                        revision);
            } catch (IllegalArgumentException invalid) {
                player.sendMessage("Use /drgui previewitem <saved-design-id> <revision>");
            }
            return true;
        }
        if (sender instanceof Player player && (command.getName().equals("drgui") && args.length == 1 && args[0].equalsIgnoreCase("quests"))) { quests.open(player); return true; }
        if (sender instanceof Player player && (command.getName().equals("drgui") && args.length == 2 && args[0].equalsIgnoreCase("movenpc"))) { polQuestNpcs.move(player, args[1]); return true; }
        if (sender instanceof Player player && (command.getName().equals("drgui") && args.length == 1 && args[0].equalsIgnoreCase("lore"))) { organisations.lore(player); return true; }
        if (sender instanceof Player player && (command.getName().equals("drgui") && args.length == 0)) { organisations.console(player); return true; }
        if (sender instanceof Player player && (command.getName().equals("drgui") && args.length == 1 && args[0].equalsIgnoreCase("item"))) { giveCodex(player, true); return true; }
        // Maps the command name to the organisation tab: clan opens clans, company opens
        // companies, and polgui opens offices.
        if (sender instanceof Player player && List.of("clan", "company", "polgui").contains(command.getName())) { organisations.open(player, command.getName().equals("clan") ? "clans" : command.getName().equals("company") ? "companies" : "offices"); return true; }
        if (sender instanceof Player player && command.getName().equals("rosterkey")) { if (args.length != 1) player.sendMessage("Use /rosterkey <team invite code>"); else warMenus.accept(player, args[0]); return true; }
        if (sender instanceof Player player && command.getName().equals("warmuster")) { warMenus.open(player); return true; }
        if (sender instanceof Player player && command.getName().equals("start")) { quests.starterJournal(player); return true; }
        if (sender instanceof Player player && command.getName().equals("drgui") && args.length == 1 && args[0].equalsIgnoreCase("organisations")) { organisations.open(player, null); return true; }
        // The open menu is closed first so that, once the pack loads, the reopened menu is
        // rendered with its artwork.
        if (sender instanceof Player player && command.getName().equals("drgui") && args.length == 1 && args[0].equalsIgnoreCase("pack")) { player.closeInventory(); offerGuiPack(player); player.sendMessage("Loading the WelveLio GUI pack. Reopen your menu after loading."); return true; }
        if (sender instanceof Player player && (command.getName().equals("drscoreboard") || (args.length == 1 && args[0].equalsIgnoreCase("scoreboard")))) { toggleSidebar(player); return true; }
        // /guildtravel cancel drops the pending booking. Any other form, including a travel
        // argument on another command, opens the Guild screen.
        if (sender instanceof Player player && (command.getName().equals("guildtravel") || (args.length == 1 && args[0].equalsIgnoreCase("travel")))) {
            if (args.length == 1 && args[0].equalsIgnoreCase("cancel")) cancelBooking(player);
            else openGuild(player, null);
            return true;
        }
        if (sender instanceof Player player) {
            fetch(player, null, 0, null, data -> { if (command.getName().equals("mentat") && selection(data) != null) mentat(player, data); else select(player, data, null); });
            return true;
        }
        return true;
    }

    /**
     * Gives the player one Imperial Codex unless they already carry one. explain is false on join,
     * so a background grant stays silent.
     */
    private void giveCodex(Player p, boolean explain) {
        // Legacy navigators are removed before the scan, so an old item cannot take the slot the
        // new Codex needs.
        removeOldNavigators(p);
        final NamespacedKey itemId =
                new NamespacedKey("executableitems", "ei-id");

        // A Codex is recognised by its executableitems ei-id string, not by material or name.
        for (final ItemStack stack : p.getInventory().getContents()) {
            if (stack == null || !stack.hasItemMeta()) continue;

            final PersistentDataContainer data =
                    stack.getItemMeta().getPersistentDataContainer();

            if ("dr_imperial_codex".equals(
                    data.get(itemId, PersistentDataType.STRING))) {
                if (explain) p.sendMessage("Your Imperial Codex is already in your inventory.");
                return;
            }
        }

        // firstEmpty returns -1 when every storage slot is full; the grant is then skipped instead
        // of dropping an item on the ground.
        if (p.getInventory().firstEmpty() < 0) {
            if (explain) p.sendMessage("Make one inventory slot available, then use /drgui item.");
            return;
        }
        try {
            ItemStack codex = bridge.menuItem(p);
            // The slot is read before addItem, because after the insert firstEmpty would point to
            // the next free slot and the hook would get the wrong one.
            int insertedSlot = p.getInventory().firstEmpty();
            p.getInventory().addItem(codex);
            // A failure in the item hook is only logged, so the player keeps the Codex even when
            // the hook cannot run.
            try { bridge.addedItem(p, codex, insertedSlot); }
            catch (Exception eventFailure) { getLogger().warning("ExecutableItems inventory hook unavailable: " + eventFailure.getClass().getSimpleName()); }
            if (explain) p.sendMessage("Imperial Codex received. Right-click to open WelveLio.");
        } catch (Exception unavailable) {
            if (explain) p.sendMessage("The Imperial Codex item is temporarily unavailable. /drgui still opens your console.");
            getLogger().warning("Imperial Codex item could not be built: " + unavailable.getClass().getSimpleName());
        }
    }

    /**
     * Clears every slot holding a nether star or blaze rod that has any string data value equal to
     * menu_opener. Other materials are skipped before the data is read.
     */
    private void removeOldNavigators(Player p) {
        final PlayerInventory inventory = p.getInventory();
        // Works by index, not by getContents, so the matching slot can be cleared in place with
        // setItem.
        for (int slot = 0; slot < inventory.getSize();
             slot++) {
            final ItemStack stack = inventory.getItem(slot);

            if (stack == null || !stack.hasItemMeta()) continue;
            if (stack.getType() != Material.NETHER_STAR
                    && stack.getType() != Material.BLAZE_ROD) continue;

            final PersistentDataContainer data =
                    stack.getItemMeta().getPersistentDataContainer();

            // Every key in the container is checked, because the namespace of the marker key is
            // not fixed.
            boolean legacyNavigator = false;
            for (final NamespacedKey key : data.getKeys()) {
                if (data.has(key, PersistentDataType.STRING)
                        && "menu_opener".equals(data.get(key, PersistentDataType.STRING))) {
                    legacyNavigator = true;
                    break;
                }
            }

            if (legacyNavigator) inventory.setItem(slot, null);
        }
    }

    /**
     * Outside the lobby, this asks the bridge to send the player back instead of opening the
     * booking screen. In the lobby, a player with no confirmed House is sent to House selection
     * first.
     */
    private void openGuild(Player p, String pendingDestination) {
        if (!lobby(p)) {
            try { bridge.returnGuild(p); } catch (Exception unavailable) { p.sendMessage("The Guild could not confirm your return. Please retry."); }
            return;
        }
        fetch(p, null, 0, null, data -> {
            String house = selection(data);
            if (house == null) { p.sendMessage("Choose and confirm your House before Guild passage."); select(p, data, null); return; }
            travelMenu(p, data);
        });
    }

    /**
     * Builds the booking permit from a register reply: the House, the key id and the version. It
     * returns null when there is no valid House or key. A malformed key id or a missing version
     * throws a RuntimeException, which is caught and also gives null.
     */
    private static GuildBookings.Permit permit(JsonObject data) {
        String house = selection(data);
        if (house == null || !data.has("keyId") || data.get("keyId").isJsonNull()) return null;
        try { return new GuildBookings.Permit(house, UUID.fromString(data.get("keyId").getAsString()), data.get("version").getAsInt()); }
        catch (RuntimeException invalid) { return null; }
    }

    /**
     * Every render of the travel screen first gets a fresh quote from the Guild. The quote is
     * stored on the record under guildQuote, which renderTravelMenu reads.
     */
    private void travelMenu(Player p, JsonObject data) {
        JsonObject q = new JsonObject(); q.addProperty("action", "quote");
        guildRequest(p, q, quote -> { data.add("guildQuote", quote); renderTravelMenu(p, data); });
    }

    /**
     * Sends one Guild call off the main thread and delivers the reply on it. The boarding set lets
     * each player have only one such call at a time.
     */
    private void guildRequest(Player p, JsonObject input, Consumer<JsonObject> done) {
        UUID id = p.getUniqueId(); UUID world = p.getWorld().getUID();
        if (!boarding.add(id)) { p.sendMessage("J.A.R.V.I.S. is processing your passage."); return; }
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            JsonObject result = null; String failure = null;
            try { result = bridge.guild(id, input); } catch (Exception e) { failure = e.getMessage(); }
            JsonObject response = result; String message = failure;
            // After disable the scheduler no longer accepts this plugin's tasks, so the reply is
            // dropped here.
            if (!isEnabled()) return;
            Bukkit.getScheduler().runTask(this, () -> {
                // remove both releases the guard and checks that it was still held. When a cancel,
                // quit or world change already removed it, or the player left or changed world,
                // the reply is ignored.
                if (!boarding.remove(id) || !p.isOnline() || !p.getWorld().getUID().equals(world)) return;
                if (response == null) { p.sendMessage(message == null ? "The central Guild service is unavailable." : message); return; }
                done.accept(response);
            });
        });
    }

    /**
     * Draws the passage screen from a record that already holds guildQuote. A record without a
     * home route goes back to House selection, and one whose quote requires the prologue goes to
     * the Mentat.
     */
    private void renderTravelMenu(Player p, JsonObject data) {
        String house = selection(data); GuildRoutes.Route home = GuildRoutes.home(house);
        if (home == null) { select(p, data, null); return; }
        if (data.getAsJsonObject("guildQuote").has("prologueRequired") && data.getAsJsonObject("guildQuote").get("prologueRequired").getAsBoolean()) {
            p.sendMessage("Complete the House Prologue first: meet your matching named Mentat at the Guild spawn, finish your website account and profile, and obtain your original starter kit with /start.");
            mentat(p, data); return;
        }
        // Amounts are in minor units divided by 100 and formatted with a root locale, so the
        // decimal point is always a dot. For example, a fareMinor of 1250 shows as 12.50 DM. The
        // subsidy line appears only when the quote has subsidyMinor.
        String quote = "Guild fare: " + String.format(Locale.ROOT, "%.2f", data.getAsJsonObject("guildQuote").get("fareMinor").getAsInt() / 100.0) + " DM from your central personal bank account. Collected after arrival." + (data.getAsJsonObject("guildQuote").has("subsidyMinor") ? " Guild subsidy: " + String.format(Locale.ROOT, "%.2f", data.getAsJsonObject("guildQuote").get("subsidyMinor").getAsInt() / 100.0) + " DM." : "");
        GuildBookings.Booking booked = bookings.get(p.getUniqueId());
        String detail = quote + "\nTravel opens at :00, :20 and :40 for five minutes." + (booked == null ? "" : "\nYour passage is already booked.");
        if (BedrockForms.isBedrock(p)) {
            List<BedrockForms.Choice> choices = new ArrayList<>();
            for (GuildRoutes.Route route : GuildRoutes.ALL) {
                boolean allowed = quotedDestinations(data.getAsJsonObject("guildQuote")).contains(route.world());
                // Routes missing from the quote's destinations are still listed but greyed out,
                // and choosing one only redraws the menu.
                choices.add(new BedrockForms.Choice((allowed ? "§6" : "§8") + route.name() + (allowed ? (route.house().equals(house) ? " · Your House" : " · Imperial passage") : " · Unavailable"), allowed ? detail : "Another House world", allowed ? () -> bookPassage(p, data, route.world()) : () -> travelMenu(p, data), "https://www.spiceworld.example/assets/gui/guild-world-" + route.world().replace('_', '-') + (allowed ? "" : "-locked") + "-v1.png"));
            }
            choices.add(new BedrockForms.Choice("Cancel booking", "No fare has been charged", () -> { cancelBooking(p); travelMenu(p, data); }));
            choices.add(new BedrockForms.Choice("Your Mentat", "Return to your House adviser", () -> mentat(p, data)));
            BedrockForms.show(this, p, "Spacing Guild · Imperial passage", detail, choices);
            return;
        }

        // The background glyph is a fixed base plus the House index from IDS, so each House gets
        // its own background.
        int own = Arrays.asList(IDS).indexOf(house); Screen screen = screen(p, "Spacing Guild · Imperial passage", 0xE330 + own);
        for (int i = 0; i < GuildRoutes.ALL.size(); i++) {
            GuildRoutes.Route route = GuildRoutes.ALL.get(i);
            boolean allowed = quotedDestinations(data.getAsJsonObject("guildQuote")).contains(route.world());
            ItemStack item = icon(p, route.name(), allowed ? detail : "Unavailable · another House world", "drgui_transparent", allowed ? Material.ENDER_PEARL : Material.GRAY_DYE);
            int centre = CENTRES[i];
            // Each route gets the same tile layout as the House screen, and only allowed routes
            // have a click action. Unavailable tiles show an item that does nothing when clicked.
            for (int row = i < 3 ? -1 : 0; row <= 1; row++) for (int col = -1; col <= 1; col++) {
                int slot = centre + row * 9 + col; screen.inventory.setItem(slot, item.clone());
                if (allowed) screen.actions.put(slot, () -> bookPassage(p, data, route.world()));
            }
        }
        // The same action is bound to neighbouring slots so the wider painted button works along
        // its whole width. The same pattern covers 48 to 50 and 52 to 53 below.
        button(screen, p, 45, "Your Mentat", "Return to your House adviser", Material.ARROW, () -> mentat(p, data)); screen.actions.put(46, screen.actions.get(45));
        button(screen, p, 49, "Cancel booking", "No fare is taken for a cancelled booking", Material.BARRIER, () -> { cancelBooking(p); travelMenu(p, data); }); for (int slot : new int[] {48, 50}) screen.actions.put(slot, screen.actions.get(49));
        // Without a Guild service there is no book button. If a booking already exists, this
        // button rebooks to its destination.
        if (guild != null) { button(screen, p, 53, booked == null ? "Book passage" : "Review booked passage", detail, Material.EMERALD, () -> bookPassage(p, data)); screen.actions.put(52, screen.actions.get(53)); }
        // When MCGUIMenus.show takes over the display it returns true, and the vanilla chest and
        // its expiry are skipped.
        if (MCGUIMenus.show(p, "Spacing Guild · Imperial passage", "", screen.inventory, screen.actions, screen.gate)) return;
        p.openInventory(screen.inventory); expire(screen);
    }

    /**
     * Both removals always run, in this order, so an in-flight boarding is released even when
     * there was no stored booking. Either removal counts as a cancel in the message.
     */
    private void cancelBooking(Player p) { boolean removed = bookings.cancel(p.getUniqueId()); removed = boarding.remove(p.getUniqueId()) || removed; p.sendMessage(removed ? "Guild passage cancelled. No fare was charged." : "You have no pending Guild booking."); }

    /**
     * Accepts either a destinations array or a single destination field. The returned set is
     * unmodifiable.
     */
    private static Set<String> quotedDestinations(JsonObject quote) {
        Set<String> worlds = new HashSet<>();
        if (quote.has("destinations")) for (JsonElement value : quote.getAsJsonArray("destinations")) worlds.add(value.getAsString());
        else worlds.add(quote.get("destination").getAsString());
        return Set.copyOf(worlds);
    }

    /**
     * With no existing booking the player's home world is booked; with one, its destination is
     * reused, which refreshes that booking.
     */
    private void bookPassage(Player p, JsonObject shown) {
        GuildBookings.Booking booked = bookings.get(p.getUniqueId());
        bookPassage(p, shown, booked == null ? GuildRoutes.home(selection(shown)).world() : booked.world());
    }

    /**
     * Books in three steps. The permit shown on screen must equal the permit in a freshly fetched
     * record, then a new quote must say the fare is affordable and still list the destination, and
     * only then is the booking stored. When the key changed in between, the screen is redrawn from
     * the fresh record instead.
     */
    private void bookPassage(Player p, JsonObject shown, String destination) {
        if (boarding.contains(p.getUniqueId())) { p.sendMessage("Guild boarding is already being confirmed."); return; }
        GuildBookings.Permit expected = permit(shown);
        if (expected == null) { p.sendMessage("Confirm your current House key before booking passage."); select(p, shown, selection(shown)); return; }
        fetch(p, null, 0, null, fresh -> {
            GuildBookings.Permit current = permit(fresh);
            if (current == null || !current.equals(expected)) { p.sendMessage("Your House key changed. Review the current passage."); travelMenu(p, fresh); return; }
            JsonObject q = new JsonObject(); q.addProperty("action", "quote");
            guildRequest(p, q, quote -> {
                if (!quote.get("affordable").getAsBoolean()) { p.sendMessage("Not enough available Dunemarks in your central personal bank account."); return; }
                // The destination came from a known route or a quoted world, so orElseThrow fails
                // only if the route table does not contain it.
                GuildRoutes.Route home = GuildRoutes.ALL.stream().filter(r -> r.world().equals(destination)).findFirst().orElseThrow();
                int fare = quote.get("fareMinor").getAsInt();
                if (!quotedDestinations(quote).contains(destination)) { p.sendMessage("Your House destination changed. Reopen the menu."); return; }
                // The fare and destination set are taken from this latest quote, not the one
                // shown, so the stored booking matches what the Guild last confirmed.
                GuildBookings.Booking booked = bookings.book(p.getUniqueId(), current, home.world(), fare, Instant.now().getEpochSecond(), quotedDestinations(quote)); p.closeInventory();
                p.sendMessage(Component.text("Passage booked to " + home.name() + ". Fare " + String.format(Locale.ROOT, "%.2f", booked.fare() / 100.0) + " DM is reserved at boarding and collected after arrival.", NamedTextColor.GOLD));
            });
        });
    }

    /**
     * Called from tick for each booking that is due. It checks off the main thread that the key,
     * fare, boarding window and destination world are still valid, then sends a board request
     * carrying the booking's request id. The reply is passed to dispatchGuild on the main thread
     * only if the player is still in the lobby.
     */
    private void board(GuildBookings.Booking booking) {
        Player p = Bukkit.getPlayer(booking.player());
        // Adding to boarding guards against a second board for the same booking while this one is
        // in flight, and against a concurrent quote or booking.
        if (p == null || !p.isOnline() || !lobby(p) || !boarding.add(booking.player())) return;
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            JsonObject ticket = null; String failure = null;
            try {
                JsonObject fresh = bridge.request(booking.player(), null, 0, null);
                GuildBookings.Permit current = permit(fresh);
                // Any mismatch is raised as an exception so it follows the same failure path as a
                // bridge error and its message reaches the player.
                if (current == null || !booking.matches(current, booking.fare(), Instant.now().getEpochSecond()) || !bridge.worldOnline(booking.world())) throw new IllegalStateException("Your key, boarding window or destination changed. Please rebook.");
                JsonObject q = new JsonObject(); q.addProperty("action", "board"); q.addProperty("requestId", booking.requestId().toString()); q.addProperty("keyId", current.keyId().toString()); q.addProperty("version", current.version()); q.addProperty("fareMinor", booking.fare()); q.addProperty("destination", booking.world());
                ticket = bridge.guild(booking.player(), q);
            } catch (Exception e) { failure = e.getMessage(); }
            JsonObject result = ticket; String message = failure;
            if (!isEnabled()) return;
            Bukkit.getScheduler().runTask(this, () -> {
                if (!boarding.remove(booking.player()) || !p.isOnline() || !lobby(p)) return;
                try {
                    if (result == null) { p.sendMessage(message == null ? "Passage was not confirmed. Any unused reservation expires automatically." : message); return; }
                    p.closeInventory(); bridge.dispatchGuild(p, result);
                } catch (Exception unavailable) { p.sendMessage("The transfer was not sent. Your unused fare reservation will expire automatically."); }
            });
        });
    }
    /**
     * Fetches the player's register record, or writes a House choice when house and requestId are
     * given. At most one call runs per player. The open inventory is closed at once so no stale
     * screen stays clickable during the wait. On success the reply is cached and the sidebar
     * updated before the callback runs.
     */
    private void fetch(Player p, String house, int version, UUID requestId, Consumer<JsonObject> callback) {
        UUID owner = p.getUniqueId();
        if (requests.containsKey(owner)) { p.sendMessage("The House register is processing your request."); return; }
        UUID operation = UUID.randomUUID(); UUID worldId = p.getWorld().getUID(); requests.put(owner, operation);
        p.closeInventory(); p.sendMessage(Component.text("Jarvis executing matrix", NamedTextColor.GOLD));
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            JsonObject result = null; String error = null;
            try { result = bridge.request(owner, house, version, requestId); }
            catch (Exception unavailable) { error = unavailable instanceof java.io.IOException ? unavailable.getMessage() : "The House register is unavailable. Please retry."; }
            JsonObject received = result; String failure = error;
            if (!isEnabled()) return;
            Bukkit.getScheduler().runTask(this, () -> {
                // The token check drops replies superseded or cancelled by quit, which removes the
                // entry. The entry is removed only by the call that owns it.
                if (!operation.equals(requests.get(owner))) return; requests.remove(owner);
                // A player who moved to another world during the call gets no screen, since the
                // record may no longer match their context.
                if (!p.isOnline() || !worldId.equals(p.getWorld().getUID())) return;
                if (received == null) { p.sendMessage(Component.text(failure, NamedTextColor.RED)); return; }
                records.put(owner, received); updateSidebar(p, received); callback.accept(received);
            });
        });
    }


    /**
     * Refreshes the cached record and sidebar quietly, with no chat messages and without closing
     * the inventory. It returns at once when any register call is in flight, because it shares the
     * requests guard with fetch.
     */
    private void refreshSidebar(Player p) {
        UUID owner = p.getUniqueId(); if (requests.containsKey(owner)) return;
        UUID operation = UUID.randomUUID(); requests.put(owner, operation);
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            JsonObject result = null; try { result = bridge.request(owner, null, 0, null); } catch (Exception ignored) {}
            JsonObject received = result; if (!isEnabled()) return;
            Bukkit.getScheduler().runTask(this, () -> {
                if (!operation.equals(requests.get(owner))) return; requests.remove(owner);
                if (!p.isOnline()) return;
                if (received != null) { records.put(owner, received); updateSidebar(p, received); }
                else { records.remove(owner); sidebar.update(p, null, null); nameplates.update(p, null, null, null); }
            });
        });
    }

    /**
     * The label is the House display name from the record's choices, or null when no House is
     * confirmed.
     */
    private void updateSidebar(Player p, JsonObject data) {
        String house = selection(data); String label = house == null ? null : houseName(data, house);
        sidebar.update(p, data, label); nameplates.update(p, data, house, label);
    }

    /**
     * The cached record redraws the sidebar at once, and the refresh that follows replaces it when
     * the reply arrives.
     */
    private void toggleSidebar(Player p) {
        sidebar.toggle(p); p.sendMessage(Component.text(sidebar.enabled(p) ? "Personal scoreboard enabled." : "Personal scoreboard hidden.", NamedTextColor.GOLD));
        if (sidebar.enabled(p)) { JsonObject data = records.get(p.getUniqueId()); if (data != null) updateSidebar(p, data); refreshSidebar(p); }
    }

    private PolQuestNpc polQuestNpcs;
    private ExchangeMenus exchange;


    /**
     * Organisation home NPCs carry a welvelio string marker of the form clan:<uuid> or
     * company:<uuid>. The interaction is cancelled before the hand check, so the off-hand event
     * for the same click is cancelled too, while only the main hand opens the menu.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void organisationContact(PlayerInteractEntityEvent event) {
        final String marker = event.getRightClicked()
                .getPersistentDataContainer()
                .get(new NamespacedKey("welvelio", "organisation_home_npc"), PersistentDataType.STRING);
        if (marker == null) return;
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND) return;
        // The limit of 2 keeps everything after the first colon as the id. Parsing it as a UUID
        // rejects a malformed id and gives its canonical text.
        final String[] parts = marker.split(":", 2);
        if (parts.length != 2 || !Set.of("clan", "company").contains(parts[0])) return;
        try {
            final String id = UUID.fromString(parts[1]).toString();
            organisations.openHomeNpc(
                    event.getPlayer(),
                    parts[0].equals("clan") ? "clans" : "companies",
                    id);
        } catch (IllegalArgumentException ignored) {}
    }
    /**
     * Only the exact text /scoreboard, in any case, is taken over. Forms with arguments pass
     * through unchanged.
     */
    @EventHandler public void scoreboardCommand(PlayerCommandPreprocessEvent e) {
        String command = e.getMessage().trim();
        if (command.equalsIgnoreCase("/scoreboard")) { e.setCancelled(true); toggleSidebar(e.getPlayer()); }
    }


    /**
     * Legacy navigator items still in use open the organisation console. Cancelling the event
     * stops the item's own behaviour, and only main-hand right clicks are handled.
     */
    @EventHandler(priority = EventPriority.HIGHEST) public void oldNavigator(PlayerInteractEvent e) {
        if (e.getHand() != EquipmentSlot.HAND || e.getItem() == null || !e.getItem().hasItemMeta() || !e.getAction().isRightClick()) return;
        final PersistentDataContainer data =
                e.getItem().getItemMeta().getPersistentDataContainer();

        boolean legacyNavigator = false;
        for (final NamespacedKey key : data.getKeys()) {
            if (data.has(key, PersistentDataType.STRING)
                    && "menu_opener".equals(data.get(key, PersistentDataType.STRING))) {
                legacyNavigator = true;
                break;
            }
        }

        if (!legacyNavigator) return;
        e.setCancelled(true);
        organisations.console(e.getPlayer());
    }

    /**
     * LOWEST priority lets this run before other plugins' command listeners, so the balance,
     * exchange and travel aliases are taken over first. The label is lower-cased and stripped of
     * any namespace prefix, for example /essentials:bal becomes bal.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true) public void legacyTravel(PlayerCommandPreprocessEvent e) {
        String[] args = e.getMessage().substring(1).trim().toLowerCase(Locale.ROOT).split("\\s+"); String label = args[0].replaceFirst("^[^:]+:", "");
        // Balance aliases make sure the scoreboard is visible and then refresh it instead of
        // printing a balance.
        if (label.equals("balance") || label.equals("bal") || label.equals("money")) { e.setCancelled(true); if (!sidebar.enabled(e.getPlayer())) sidebar.toggle(e.getPlayer()); refreshSidebar(e.getPlayer()); return; }
        if (label.equals("exchange")) { e.setCancelled(true); exchange.open(e.getPlayer());return; }
        if (label.equals("server") || (label.equals("duneess") && args.length > 1 && args[1].equals("travel"))) { e.setCancelled(true); openGuild(e.getPlayer(), null); }
    }

    private void offerGuiPack(Player p) { offerGuiPack(p, true); }

    /**
     * Sends the GUI resource pack that suits the player's current world. A non-forced call skips a
     * pack equal to the one last offered. The loaded flag is cleared before sending, so menus use
     * plain fallbacks until the client reports success.
     */
    private void offerGuiPack(Player p, boolean force) {
        if (!p.isOnline() || BedrockForms.isBedrock(p)) return;
        final NetworkArtworkPolicy.Pack pack = guiPack(p);
        // Pack equality means a player who moves between two worlds that share a pack is not asked
        // to download it again.
        if (!force && pack.equals(offeredGuiPacks.get(p.getUniqueId()))) return;
        guiPackLoaded.remove(p.getUniqueId());
        offeredGuiPacks.put(p.getUniqueId(), pack);
        // The hash from the config is parsed from hex into bytes. The final true passes the call's
        // required flag for this pack.
        p.addResourcePack(NetworkArtworkPolicy.PACK_ID,
                pack.url(),
                HexFormat.of().parseHex(pack.hash()),
                "WelveLio menus and item artwork", true);
         // Only the lobby also receives the menu and ecology artwork packs.
         if (lobby(p)) {
             MCGUIMenus.offerPack(p);
             ecologyArtwork.offer(p);
        }
    }

    /**
     * Waits 40 ticks after join so the player is fully in the world before the pack offer, the
     * Codex grant and the sidebar refresh.
     */
    @EventHandler public void join(PlayerJoinEvent e) { Bukkit.getScheduler().runTaskLater(this, () -> {
        final Player player = e.getPlayer();
        if (!player.isOnline()) return;
        offerGuiPack(player, false);
        giveCodex(player, false);
        if (sidebar.enabled(player)) {
            refreshSidebar(player);
        }
    }, 40L); }

    /**
     * Only events for this plugin's pack id are handled. Any status other than success clears the
     * loaded flag, so screens fall back to plain items.
     */
    @EventHandler public void packStatus(PlayerResourcePackStatusEvent e) {
        if (!NetworkArtworkPolicy.PACK_ID.equals(e.getID())) return;
        getLogger().info("GUI pack status for " + e.getPlayer().getName() + ": " + e.getStatus());
        if (e.getStatus() == PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED) {
            guiPackLoaded.add(e.getPlayer().getUniqueId());
            e.getPlayer().sendMessage(Component.text("WelveLio artwork loaded. Reopen your menu.", NamedTextColor.GREEN));
        } else {
            guiPackLoaded.remove(e.getPlayer().getUniqueId());
            // The status is compared by name. On these outcomes the offered record is dropped so
            // the next join or world change offers the pack again.
            if (Set.of("FAILED_DOWNLOAD", "FAILED_RELOAD", "INVALID_URL", "DECLINED", "DISCARDED")
                    .contains(e.getStatus().name())) {
                offeredGuiPacks.remove(e.getPlayer().getUniqueId());
            }
        }
    }

    /**
     * A world change cancels any booking and boarding in flight and drops the cached record,
     * because both depend on the world. The pack offer is checked again for the new world, and the
     * sidebar is hidden until a fresh record arrives.
     */
    @EventHandler public void world(PlayerChangedWorldEvent e) { offerGuiPack(e.getPlayer(), false); bookings.cancel(e.getPlayer().getUniqueId()); boarding.remove(e.getPlayer().getUniqueId()); sidebar.hide(e.getPlayer()); records.remove(e.getPlayer().getUniqueId()); if (sidebar.enabled(e.getPlayer())) refreshSidebar(e.getPlayer()); }
    /**
     * Returns the confirmed House only if it is one of the five known ids. A missing, null or
     * unknown selection gives null, and callers treat that as no House.
     */
    static String selection(JsonObject data) {
        if (!data.has("selection") || data.get("selection").isJsonNull()) return null;
        String value = data.get("selection").getAsString();
        return HOUSE_IDS.contains(value) ? value : null;
    }

    /**
     * Looks the display name up in the record's choices array and throws for an id not listed
     * there. Callers pass only ids from selection or IDS, which the record is expected to list.
     */
    private String houseName(JsonObject data, String id) { for (JsonElement entry : data.getAsJsonArray("choices")) { JsonObject h = entry.getAsJsonObject(); if (h.get("id").getAsString().equals(id)) return h.get("name").getAsString(); } throw new IllegalArgumentException("Unknown House"); }

    /**
     * Draws House selection. picked is a House clicked but not yet confirmed; with none, the
     * confirmed House is highlighted. Clicking a tile redraws the screen with that House picked,
     * and only the confirm button writes the choice.
     */
    private void select(Player p, JsonObject data, String picked) {
        String current = selection(data); String chosen = picked != null ? picked : current;
        if (BedrockForms.isBedrock(p)) {
            List<BedrockForms.Choice> choices = new ArrayList<>();
            for (JsonElement entry : data.getAsJsonArray("choices")) {
                // Ids the record offers that are not among the five known Houses are skipped.
                JsonObject house = entry.getAsJsonObject(); String id = house.get("id").getAsString(); if (!HOUSE_IDS.contains(id)) continue;
                choices.add(new BedrockForms.Choice(house.get("name").getAsString() + (id.equals(current) ? " · Your House" : ""), "Review and confirm allegiance", () -> confirmForm(p, data, id), "https://www.spiceworld.example/assets/seals/" + house.get("seal").getAsString()));
            }
            choices.add(new BedrockForms.Choice(sidebar.enabled(p) ? "Hide scoreboard" : "Show scoreboard", "Personal briefing display", () -> { toggleSidebar(p); select(p, data, picked); }));
            BedrockForms.show(this, p, "Choose your House", "Declare your allegiance. Review a House before confirming.", choices); return;
        }

        // The background glyph has a slot for no choice, at base plus 0, and one per House at base
        // plus index plus 1. This keeps the two cases from sharing a glyph.
        Screen screen = screen(p, "Choose your House", 0xE300 + (chosen == null ? 0 : Arrays.asList(IDS).indexOf(chosen) + 1));
        for (int i = 0; i < IDS.length; i++) {
            String id = IDS[i]; int centre = CENTRES[i]; boolean selected = id.equals(chosen);
            ItemStack item = icon(p, houseName(data, id), selected ? "Selected · confirm below" : "Click to select this House", "drgui_transparent", Material.PAPER);
            menuArt(item, "house_" + id);
            for (int row = i < 3 ? -1 : 0; row <= 1; row++) for (int col = -1; col <= 1; col++) {
                int slot = centre + row * 9 + col; screen.inventory.setItem(slot, item.clone()); screen.actions.put(slot, () -> select(p, data, id));
            }
        }
        // Slots 45 and 46 close, 48 to 50 toggle the scoreboard, and 52 to 53 confirm, but only
        // when a House is picked.
        button(screen, p, 45, "Close", "Return to the lobby", Material.ARROW, p::closeInventory);
        button(screen, p, 49, sidebar.enabled(p) ? "Hide scoreboard" : "Show scoreboard", "Toggle your personal briefing", Material.LEVER, () -> { toggleSidebar(p); select(p, data, chosen); }); for (int slot : new int[] {48, 50}) screen.actions.put(slot, screen.actions.get(49));
        if (chosen != null) button(screen, p, 53, "Confirm " + houseName(data, chosen), "Write your confirmed House key", Material.LIME_DYE, () -> confirm(p, data, chosen));
        screen.actions.put(46, screen.actions.get(45)); if (chosen != null) screen.actions.put(52, screen.actions.get(53));
        if (MCGUIMenus.show(p, "Choose your House", "", screen.inventory, screen.actions, screen.gate)) return;
        p.openInventory(screen.inventory); expire(screen);
    }

    /**
     * On Bedrock, confirming goes through a second form, and Back returns to selection with the
     * same House still picked.
     */
    private void confirmForm(Player p, JsonObject data, String id) {
        BedrockForms.show(this, p, "Confirm House · " + houseName(data, id), "Confirm your allegiance to " + houseName(data, id) + ". This initial selection does not grant an elected office.", List.of(new BedrockForms.Choice("Confirm House", "Save through J.A.R.V.I.S.", () -> confirm(p, data, id)), new BedrockForms.Choice("Back", "Review all five Houses", () -> select(p, data, id))));
    }

    /**
     * Picking the already confirmed House when a key exists skips the write and just opens the
     * Mentat. Otherwise the write sends the record's version and a fresh request id, and the
     * Mentat opens from the saved reply.
     */
    private void confirm(Player p, JsonObject data, String id) {
        if (id.equals(selection(data)) && data.has("keyId") && !data.get("keyId").isJsonNull()) { mentat(p, data); return; }
        fetch(p, id, data.get("version").getAsInt(), UUID.randomUUID(), saved -> { p.sendMessage(Component.text("House allegiance confirmed in J.A.R.V.I.S.", NamedTextColor.GREEN)); mentat(p, saved); });
    }

    /**
     * Shows the House's Mentat, with buttons for the report, Guild travel, House selection and the
     * scoreboard. A record without a confirmed House goes to selection instead. The record must
     * contain a mentat object with a name.
     */
    private void mentat(Player p, JsonObject data) {
        String house = selection(data); if (house == null) { select(p, data, null); return; }
        JsonObject mentor = data.getAsJsonObject("mentat"); String name = mentor.get("name").getAsString(); int index = Arrays.asList(IDS).indexOf(house);
        if (BedrockForms.isBedrock(p)) {
            BedrockForms.show(this, p, "Your Mentat · " + name, houseName(data, house) + "\nYour House briefing is ready.", List.of(new BedrockForms.Choice("Open Mentat Report", "Open your website mission journal", () -> quests.open(p), "https://www.spiceworld.example/assets/gui/mentat-" + house + "-v1.png"), new BedrockForms.Choice(sidebar.enabled(p) ? "Hide scoreboard" : "Show scoreboard", "Personal briefing display", () -> { toggleSidebar(p); mentat(p, data); }), new BedrockForms.Choice("Spacing Guild travel", "Book passage to your House world", () -> openGuild(p, null)))); return;
        }
        Screen screen = screen(p, "Your Mentat · " + name, 0xE310 + index); ItemStack portrait = icon(p, name, houseName(data, house), "drgui_transparent", Material.PLAYER_HEAD);
        menuArt(portrait, "mentat_" + house);
        screen.inventory.setItem(13, portrait);
        button(screen, p, 38, "Open Mentat Report", "Personal level, Reputation and active quests", Material.WRITABLE_BOOK, () -> quests.open(p));
        button(screen, p, 42, "Spacing Guild travel", "Book passage to your House world", Material.COMPASS, () -> openGuild(p, null)); button(screen, p, 45, "Your House", houseName(data, house), Material.ARROW, () -> select(p, data, house)); button(screen, p, 49, sidebar.enabled(p) ? "Hide scoreboard" : "Show scoreboard", "Toggle your personal briefing", Material.LEVER, () -> { toggleSidebar(p); mentat(p, data); }); for (int slot : new int[] {48, 50}) screen.actions.put(slot, screen.actions.get(49));
        // The wide buttons are clickable along their width: 37 to 39 open the report, 41 to 43
        // open travel, and 45 to 46 open the House screen.
        for (int slot : new int[] {37, 39}) screen.actions.put(slot, screen.actions.get(38)); for (int slot : new int[] {41, 43}) screen.actions.put(slot, screen.actions.get(42)); screen.actions.put(46, screen.actions.get(45));
        if (MCGUIMenus.show(p, "Your Mentat · " + name, "", screen.inventory, screen.actions, screen.gate)) return;
        p.openInventory(screen.inventory); expire(screen);
    }

    /**
     * Tags the item with a welvelio menu_art string naming its artwork. The tag is written to the
     * meta, and setItemMeta then stores it on the item.
     */
    private static void menuArt(ItemStack item, String artwork) {
        final ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(
                new NamespacedKey("welvelio", "menu_art"),
                PersistentDataType.STRING,
                artwork);
        item.setItemMeta(meta);
    }

    private void report(Player p) { p.closeInventory(); p.sendMessage(Component.text("Open your Mentat Report →", NamedTextColor.GOLD).clickEvent(ClickEvent.openUrl("https://clans.spiceworld.example/#quests/quests"))); }

    /**
     * All screens are 54 slots, six rows. With the pack loaded, the title is a single background
     * glyph in the pack's font; otherwise it is the plain gold title.
     */
    private Screen screen(Player p, String title, int glyph) { Screen s = new Screen(p); Component heading = guiPackLoaded.contains(p.getUniqueId()) ? Component.text(GuiArtwork.background(glyph), NamedTextColor.WHITE).font(Key.key("welvelio:house_selector")) : Component.text(title, NamedTextColor.GOLD); s.inventory = Bukkit.createInventory(s, 54, heading); return s; }

    /**
     * With the pack loaded, every icon is paper pointed at a pack item model. Without it, the
     * fallback material is used and no model is set.
     */
    private ItemStack icon(Player p, String title, String description, String model, Material fallback) {
        final ItemStack item = new ItemStack(
                guiPackLoaded.contains(p.getUniqueId()) ? Material.PAPER : fallback);
        final ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(title, NamedTextColor.GOLD));
        meta.lore(List.of(Component.text(description, NamedTextColor.GRAY)));
        if (guiPackLoaded.contains(p.getUniqueId())) {
            meta.setItemModel(new NamespacedKey("welvelio", model));
        }
        item.setItemMeta(meta);
        return item;
    }

    private void button(Screen s, Player p, int slot, String title, String description, Material material, Runnable action) { s.inventory.setItem(slot, icon(p, title, description, "drgui_transparent", material)); s.actions.put(slot, action); }

    /**
     * The gate expires 2400 ticks after opening, about two minutes at 20 ticks per second, so an
     * unattended screen stops accepting actions.
     */
    private void expire(Screen screen) { Bukkit.getScheduler().runTaskLater(this, screen.gate::expire, 2400L); }

    /**
     * Cancels every click while a Screen is on top, including clicks in the player's own
     * inventory, so nothing can be moved in or out. Only a plain left click by the owner on the
     * screen itself runs an action. The action waits one tick and runs only if the player is still
     * online, in the same world and viewing this screen.
     */
    @EventHandler public void click(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof Screen s)) return; event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player p) || !p.getUniqueId().equals(s.owner) || event.getClickedInventory() != s.inventory || event.getClick() != ClickType.LEFT) return;
        // gate.claim must succeed before the action is queued, so rapid repeat clicks do not queue
        // the same action twice.
        Runnable action = s.actions.get(event.getRawSlot()); if (action != null && s.gate.claim(p.getUniqueId())) Bukkit.getScheduler().runTask(this, () -> { if (p.isOnline() && s.worldId.equals(p.getWorld().getUID()) && p.getOpenInventory().getTopInventory() == s.inventory) action.run(); });
    }

    /**
     * Drags are cancelled too, because a drag raises no click event and could otherwise place
     * items in the screen.
     */
    @EventHandler public void drag(InventoryDragEvent e) { if (e.getView().getTopInventory().getHolder() instanceof Screen) e.setCancelled(true); }
    /**
     * Closing a Screen expires its gate, so an action already queued for that screen will not run.
     */
    @EventHandler public void close(InventoryCloseEvent e) { if (e.getInventory().getHolder() instanceof Screen s) s.gate.expire(); }
    /**
     * Clears every per-player entry. Removing the requests entry makes any register reply still in
     * flight fail its token check and be dropped.
     */
    @EventHandler public void quit(PlayerQuitEvent e) { MCGUIMenus.forget(e.getPlayer().getUniqueId()); guiPackLoaded.remove(e.getPlayer().getUniqueId()); offeredGuiPacks.remove(e.getPlayer().getUniqueId()); bookings.cancel(e.getPlayer().getUniqueId()); boarding.remove(e.getPlayer().getUniqueId()); requests.remove(e.getPlayer().getUniqueId()); records.remove(e.getPlayer().getUniqueId()); sidebar.hide(e.getPlayer()); departure.removePlayer(e.getPlayer()); }

    /**
     * Places the registrar 2 blocks along x from the lobby spawn. The chunk and its entities are
     * loaded before the entity scan, and the byte marker prevents a second spawn.
     */
    private void ensureRegistrar() {
        // Does nothing when the lobby world is not loaded.
        World world = Bukkit.getWorld("guild_lobby"); if (world == null) return; Location at = world.getSpawnLocation().clone().add(2, 0, 0);
        at.getChunk().getEntities();
        for (Entity entity : world.getEntities()) if (entity.getPersistentDataContainer().has(registrar, PersistentDataType.BYTE)) return;
        // The villager is made static and unharmable, and kept through chunk unloads by
        // persistence. The byte marker is both the duplicate check above and the tag the npc
        // handler looks for.
        Villager npc = world.spawn(at, Villager.class); npc.setAI(false); npc.setInvulnerable(true); npc.setPersistent(true); npc.setSilent(true); npc.setCollidable(false); npc.setProfession(Villager.Profession.LIBRARIAN); npc.customName(Component.text("House Registrar · Choose your House", NamedTextColor.GOLD)); npc.setCustomNameVisible(true); npc.getPersistentDataContainer().set(registrar, PersistentDataType.BYTE, (byte) 1);
    }

    /**
     * The registrar opens the Mentat for a player with a confirmed House and House selection
     * otherwise. Interaction is cancelled everywhere so the villager's trade screen never opens,
     * but menus open only for main-hand clicks in the lobby.
     */
    @EventHandler public void npc(PlayerInteractEntityEvent e) {
        if (!e.getRightClicked().getPersistentDataContainer().has(registrar, PersistentDataType.BYTE)) return; e.setCancelled(true);
        if (e.getHand() != EquipmentSlot.HAND || !lobby(e.getPlayer())) return;
        fetch(e.getPlayer(), null, 0, null, data -> { if (selection(data) != null) mentat(e.getPlayer(), data); else select(e.getPlayer(), data, null); });
    }

    /**
     * Runs once per second: updates the shared departure bar, boards every due booking, sends
     * lobby notices at fixed countdown points, and hides the lobby dragon's boss bar.
     */
    private void tick() {
        long seconds = Instant.now().getEpochSecond();
        long remaining = DepartureWindow.remaining(seconds);
        DepartureWindow.Phase phase = DepartureWindow.phase(seconds);
        // The remaining seconds are shown as minutes and seconds, for example 125 shows as 02:05.
        departure.setTitle("Spacing Guild · " + switch (phase) { case BOARDING -> "Travel open · closes in "; case LAUNCHING -> "Launching · "; case WAITING -> "Boarding opens in "; } + String.format(Locale.ROOT, "%02d:%02d", remaining / 60, remaining % 60));
        departure.setColor(phase == DepartureWindow.Phase.BOARDING ? BarColor.GREEN : BarColor.YELLOW);
        departure.setProgress(DepartureWindow.progress(seconds));
        for (GuildBookings.Booking due : bookings.due(seconds)) board(due);
        // Notices go out when boarding has 300 seconds left, and when the wait has 300, 60 or 10
        // seconds left. Comparing against lastDepartureNotice keeps a second run in the same epoch
        // second from repeating the notice.
        if ((phase == DepartureWindow.Phase.BOARDING && remaining == 300 || phase == DepartureWindow.Phase.WAITING && (remaining == 300 || remaining == 60 || remaining == 10)) && lastDepartureNotice != seconds) {
            lastDepartureNotice = seconds; for (Player player : Bukkit.getOnlinePlayers()) if (lobby(player)) player.sendMessage(Component.text(phase == DepartureWindow.Phase.BOARDING ? "Spacing Guild · travel is open for five minutes." : "Spacing Guild · boarding opens in " + (remaining >= 60 ? (remaining / 60) + " minute(s)." : remaining + " seconds."), NamedTextColor.GOLD));
        }
        for (World world : Bukkit.getWorlds()) if (world.getName().equals("guild_lobby")) {
            DragonBattle battle = world.getEnderDragonBattle();
            if (battle != null) {
                if (battle.getBossBar() != null) {
                    // The native bar is hidden and emptied on every tick, because the dragon
                    // battle can show it to players again.
                    battle.getBossBar().setVisible(false);
                    battle.getBossBar().removeAll();
                }
                // Detaching is attempted once per world. A world whose attempt failed is tried
                // again on each tick, but only the first failure is logged.
                if (!detached.containsKey(world.getUID())) try {
                    Object handle = world.getClass().getMethod("getHandle").invoke(world);
                    detached.put(world.getUID(), DragonController.detach(handle));
                    getLogger().info("Lobby dragon controller detached; native bossbar disabled.");
                } catch (ReflectiveOperationException | RuntimeException unsupported) {
                    if (dragonWarnings.add(world.getUID())) getLogger().warning("Lobby dragon controller could not be detached; native bossbar fallback active.");
                }
            }
        }
        // Lobby players are added to the departure bar only when missing, and players in any other
        // world are removed, so the bar is seen only in the lobby.
        for (Player player : Bukkit.getOnlinePlayers()) if (lobby(player)) { if (!departure.getPlayers().contains(player)) departure.addPlayer(player); }
        else departure.removePlayer(player);
    }
}
