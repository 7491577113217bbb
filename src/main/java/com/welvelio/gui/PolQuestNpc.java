/*
 * Spawns and tracks frozen, invulnerable villagers tagged with a role key in their persistent
 * data, one for each entry of ALL in each world, and sends right-clicks on tagged villagers to the
 * open callback given to the constructor. Worlds present at construction are handled 60 ticks
 * later, and later worlds 60 ticks after their load event; both paths call ensure, which loads
 * each role's chunk and spawns only roles that find does not already see. role() resolves a key to
 * its entry for a world, and clicks, nativeContact and move all depend on it. The imperial field
 * keeps the latest appearance passed to imperialAppearance, and name() reads it both when renaming
 * and when spawning.
 */
package com.welvelio.gui;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps one flagged villager for each quest contact of a world; right-clicking it opens that
 * role's screen.
 */
final class PolQuestNpc implements Listener {
    /** spot places the NPC at the world spawn moved spot blocks along x and 4 along z. */
    record Role(String key, String name, String world, String faction, Set<String> branches, int spot) {}
    /**
     * Only name and term feed the attendant's name; uuid is stored with them but not read in this
     * class.
     */
    private record Appearance(UUID uuid, String name, String term) {}
    /**
     * One key can appear in several worlds, such as stilgar in guild_lobby and arrakis, and role()
     * falls back to the first entry of a key. No two entries of one world share a spot, so NPCs
     * never stand on the same block. Each key appears at most once per world, which ensure needs
     * because it looks NPCs up by key.
     */
    static final List<Role> ALL = List.of(
            new Role("thufir_hawat", "Thufir Hawat", "guild_lobby", "atreides", Set.of("prologue"), -4),
            new Role("thufir_hawat", "Thufir Hawat", "caladan", "atreides", Set.of("atreides"), 0),
            new Role("piter_de_vries", "Piter de Vries", "guild_lobby", "harkonnen", Set.of("prologue"), -3),
            new Role("piter_de_vries", "Piter de Vries", "giedi_prime", "harkonnen", Set.of("harkonnen"), 0),
            new Role("hasimir_fenring", "Hasimir Fenring", "guild_lobby", "corrino", Set.of("prologue"), -2),
            new Role("hasimir_fenring", "Hasimir Fenring", "kaitain", "corrino", Set.of("corrino"), 0),
            new Role("roma_atani", "Roma Atani", "guild_lobby", "ordos", Set.of("prologue"), -1),
            new Role("roma_atani", "Roma Atani", "sigma_draconis_iv", "ordos", Set.of("ordos", "company"), 0),
            new Role("stilgar", "Stilgar", "guild_lobby", "fremen", Set.of("prologue"), 0),
            new Role("stilgar", "Stilgar", "arrakis", "fremen", Set.of("fremen"), 0),
            new Role("war_marshal", "War Marshal", "guild_lobby", "*", Set.of("war-service"), 1),
            new Role("esmar_tuek", "Esmar Tuek", "guild_lobby", "*", Set.of("smugglers"), 2),
            new Role("esmar_tuek", "Esmar Tuek", "arrakis", "*", Set.of("smugglers", "spice-harvesting"), 2),
            new Role("edric", "Edric", "guild_lobby", "*", Set.of("guild"), 3),
            new Role("guild_navigator", "Guild Navigator", "guild_lobby", "*", Set.of("guild"), 4),
            new Role("duncan_idaho", "Duncan Idaho", "caladan", "atreides", Set.of("atreides"), 1),
            new Role("jessica_atreides", "Jessica Atreides", "caladan", "atreides", Set.of("atreides"), 2),
            new Role("gaius_helen_mohiam", "Gaius Helen Mohiam", "kaitain", "corrino", Set.of("corrino"), 1),
            new Role("imperial_attendant", "Imperial Attendant", "kaitain", "*", Set.of("imperial"), 2),
            new Role("alia_atreides", "Alia Atreides", "arrakis", "fremen", Set.of("fremen"), 1),
            new Role("shadout_mapes", "Shadout Mapes", "arrakis", "*", Set.of("husbandry"), 3));

    /**
     * The key's value on a villager is the role key, so find, interact and move all recognise an
     * NPC by this tag rather than by its name or position.
     */
    private final JavaPlugin plugin; private final BiConsumer<Player, Role> open; private final NamespacedKey key = new NamespacedKey("welvelio", "quest_npc");
    /**
     * Stays null until imperialAppearance is called; until then the attendant shows its plain role
     * name.
     */
    private Appearance imperial;

    /**
     * The 60-tick delay gives worlds present at startup time to finish loading; later worlds come
     * through WorldLoadEvent.
     */
    PolQuestNpc(JavaPlugin p, BiConsumer<Player, Role> open) { plugin = p; this.open = open; Bukkit.getPluginManager().registerEvents(this, p); Bukkit.getScheduler().runTaskLater(p, () -> Bukkit.getWorlds().forEach(this::ensure), 60L); }

    /**
     * Each NPC stands at spawn plus (spot, 0, 4); with a spawn at (100, 64, -20), spot -4 gives
     * (96, 64, -16).
     */
    private void ensure(World w) {
        // Each role's chunk is loaded with its entities (getEntities forces them), so find() sees an existing NPC.
        Location spawn = w.getSpawnLocation(); for (Role role : ALL) if (role.world().equals(w.getName())) spawn.clone().add(role.spot(), 0, 4).getChunk().getEntities();
        // The find check stops duplicates when the startup pass and a WorldLoadEvent both reach
        // the same world.
        for (Role role : ALL) if (role.world().equals(w.getName()) && find(w, role.key()) == null) {
            // With AI off and invulnerability, persistence and no removal when far away, the NPC
            // stays where it was put and survives unloads.
            Villager v = w.spawn(spawn.clone().add(role.spot(), 0, 4), Villager.class); v.setAI(false); v.setInvulnerable(true); v.setPersistent(true); v.setRemoveWhenFarAway(false); v.setSilent(true);
            // The role tag is written here, and it is the only mark find and interact look for.
            v.customName(Component.text(name(role), NamedTextColor.GOLD)); v.setCustomNameVisible(true); v.getPersistentDataContainer().set(key, PersistentDataType.STRING, role.key());
        }
    }

    /**
     * If the attendant has an appearance with name N and term T, its label becomes "N · T"; every
     * other role uses its fixed name.
     */
    private String name(Role role) { return role.key().equals("imperial_attendant") && imperial != null ? imperial.name() + " · " + imperial.term() : role.name(); }

    private Villager find(World w, String role) {
        // Untagged villagers return null from get, and role.equals(null) is false, so they never
        // match; if several carry the same tag, the first one the stream meets wins.
        return w.getEntitiesByClass(Villager.class).stream().filter(v -> role.equals(v.getPersistentDataContainer().get(key, PersistentDataType.STRING))).findFirst().orElse(null);
    }

    /** The role of that key in the given world, else the first role of that key; null for an unknown key. */
    private static Role role(String key, String world) {
        Role first = null;
        // For stilgar with world arrakis, the arrakis entry returns at once; with world caladan,
        // no entry matches, so the guild_lobby entry is returned because it comes first.
        for (Role r : ALL) if (r.key().equals(key)) { if (r.world().equals(world)) return r; if (first == null) first = r; }
        return first;
    }

    /**
     * A world's chunks may not be ready when it loads, so the same 60-tick delay as at startup
     * applies here.
     */
    @EventHandler public void world(WorldLoadEvent e) { Bukkit.getScheduler().runTaskLater(plugin, () -> ensure(e.getWorld()), 60L); }

    /**
     * Cancelled for both hands so the trade screen never opens, but the screen opens only for the
     * main hand, so one click opens it once.
     */
    @EventHandler public void interact(PlayerInteractEntityEvent e) {
        // An untagged entity returns before cancelling, so ordinary villagers still trade.
        String role = e.getRightClicked().getPersistentDataContainer().get(key, PersistentDataType.STRING); if (role == null) return;
        // The role comes from the clicked entity's world, so the two Stilgar NPCs can open
        // different screens.
        e.setCancelled(true); Role r = role(role, e.getRightClicked().getWorld().getName());
        if (e.getHand() == EquipmentSlot.HAND && r != null) open.accept(e.getPlayer(), r);
    }

    /**
     * No villager is needed: the role for the player's current world opens directly, and an
     * unknown key is ignored without a message.
     */
    void nativeContact(Player p, String role) { Role r = role(role, p.getWorld().getName()); if (r != null) open.accept(p, r); }

    void move(Player p, String role) {
        // The checks run in order: permission, known key, then an NPC in this world; each failure
        // sends one red message and stops.
        if (!p.hasPermission("welvelio.movenpc")) { p.sendMessage(Component.text("You may not move quest NPCs.", NamedTextColor.RED)); return; }
        // role() falls back across worlds, so this passes for any key in ALL, and a key missing
        // from this world is caught by the find step below.
        if (role(role, p.getWorld().getName()) == null) { p.sendMessage(Component.text("Unknown quest NPC role: " + role, NamedTextColor.RED)); return; }
        Villager v = find(p.getWorld(), role);
        if (v == null) { p.sendMessage(Component.text("No " + role + " NPC in this world.", NamedTextColor.RED)); return; }
        // The tag travels with the villager, so ensure still finds it and will not spawn a second
        // one while it is loaded.
        v.teleport(p.getLocation()); p.sendMessage(Component.text("Moved " + role + " to you.", NamedTextColor.GREEN));
    }

    /** Names the imperial attendant after the holder of the imperial term, also when it is spawned again. */
    void imperialAppearance(UUID uuid, String name, String term) {
        // Replaces any earlier appearance, so only the latest holder is shown.
        imperial = new Appearance(uuid, name, term);
        // Every loaded world's attendant is renamed at once, and name() only checks the key, so
        // the world's fallback entry gives the same label.
        for (World w : Bukkit.getWorlds()) { Villager v = find(w, "imperial_attendant"); if (v != null) v.customName(Component.text(name(role("imperial_attendant", w.getName())), NamedTextColor.GOLD)); }
    }
}
