/*
 * Shows a read-only preview of a saved item. The constructor registers the listener itself. open
 * fetches preview data through the bridge on an asynchronous task, then switches to the main
 * thread to build the item. The item is then shown as a Bedrock form, through MCGUIMenus, or in a
 * 27-slot chest whose holder is a Panel. The pending map keeps one token per player, so a player
 * has only one request in flight and stale results are dropped; quit and close clear it. The click
 * and drag handlers cancel every interaction while a Panel is the top inventory, and only the
 * barrier in slot 22 does anything.
 */
package com.welvelio.gui;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

final class ItemPreviewMenu implements Listener {
    /**
     * A holder type used as a marker, so the event handlers can recognise preview inventories
     * through getHolder; owner records who the panel was built for.
     */
    private static final class Panel implements InventoryHolder {
        final UUID owner; final Inventory inventory;
        Panel(Player player) { owner = player.getUniqueId();
            inventory = Bukkit.createInventory(this, 27, Component.text("Saved item · preview", NamedTextColor.GOLD)); }
        @Override public Inventory getInventory() { return inventory; }
    }
    private final JavaPlugin plugin; private final HouseBridge bridge; private final java.util.function.Predicate<Player> panels;
    /**
     * Maps a player's UUID to the token of that player's in-flight preview request.
     */
    private final Map<UUID, UUID> pending = new HashMap<>();
    ItemPreviewMenu(JavaPlugin plugin, HouseBridge bridge, java.util.function.Predicate<Player> panels) {
        this.plugin = plugin; this.bridge = bridge; this.panels = panels;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }
    void open(Player player, UUID id, int revision) {
        // The world's UID is captured now, so a result arriving after the player changed worlds is
        // discarded.
        UUID owner = player.getUniqueId(), world = player.getWorld().getUID(), token = UUID.randomUUID();
        // A second open while a request is pending is ignored without any message.
        if (pending.containsKey(owner)) return; pending.put(owner, token);
        player.closeInventory(); player.sendMessage(Component.text("Jarvis executing matrix", NamedTextColor.GOLD));
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            JsonObject data = null; String error = null;
            // IOException messages from the bridge are shown verbatim; any other failure gets the
            // generic text.
            try { data = bridge.itemPreview(owner, id, revision); }
            catch (Exception failure) { error = failure instanceof java.io.IOException message
                ? message.getMessage() : "The saved item preview is unavailable. Refresh the website editor."; }
            // These copies are effectively final, which the lambda needs, because data and error
            // were reassigned in the try and catch.
            JsonObject result = data; String issue = error;
            // The main-thread task is skipped once the plugin is disabled, since Bukkit rejects
            // scheduling for a disabled plugin.
            if (!plugin.isEnabled()) return; Bukkit.getScheduler().runTask(plugin, () -> {
                // Suppose the player quits mid-request, rejoins and opens again: the entry now
                // holds the new token, so the old result fails this check and is dropped. If quit
                // or close removed the entry entirely, the result is dropped the same way.
                if (!token.equals(pending.get(owner))) return; pending.remove(owner);
                if (!player.isOnline() || !world.equals(player.getWorld().getUID())) return;
                if (issue != null) { player.sendMessage(Component.text(issue, NamedTextColor.RED)); return; }
                // CRAFTING is the type reported for the player's own inventory view, so the
                // preview only appears when no other container is open.
                if (player.getOpenInventory().getType() != InventoryType.CRAFTING) return;
                try {
                    // Panels are requested only for players who pass the predicate and are not on
                    // Bedrock.
                    ItemStack item = bridge.buildItemPreview(player, result, panels.test(player) && !BedrockForms.isBedrock(player));
                    if (BedrockForms.isBedrock(player)) {
                        PlainTextComponentSerializer t = PlainTextComponentSerializer.plainText();
                        BedrockForms.show(plugin, player, "Saved item preview", t.serialize(item.getItemMeta().displayName())
                                + "\n" + String.join("\n", item.getItemMeta().lore().stream().map(t::serialize).toList()),
                                List.of(new BedrockForms.Choice("Close", "Return to the world", () -> {})));
                    } else { Panel panel = new Panel(player); panel.inventory.setItem(13, item);
                        ItemStack close = new ItemStack(Material.BARRIER); ItemMeta meta = close.getItemMeta();
                        meta.displayName(Component.text("Close preview", NamedTextColor.GOLD));
                        meta.lore(List.of(Component.text("This view cannot issue or withdraw items.", NamedTextColor.GRAY)));
                        close.setItemMeta(meta); panel.inventory.setItem(22, close);
                        // When MCGUIMenus.show returns true, the chest is not opened. The no-op
                        // action for slot 22 mirrors the barrier slot.
                        if (MCGUIMenus.show(player, "Saved item preview", "Your registered item design", panel.inventory,
                                Map.of(22, () -> {}), null)) return; player.openInventory(panel.inventory); }
                } catch (Exception invalid) { player.sendMessage(Component.text(invalid instanceof IllegalArgumentException && invalid.getMessage() != null ? invalid.getMessage()
                        : "This saved design cannot be previewed in the current world.", NamedTextColor.RED)); }
            });
        });
    }
    @EventHandler(priority = EventPriority.HIGHEST) public void click(InventoryClickEvent event) {
        // Every click is cancelled while a Panel is on top, including clicks in the player's own
        // inventory below it, so items cannot be moved in or out. HIGHEST priority runs this after
        // lower-priority handlers.
        if (!(event.getView().getTopInventory().getHolder() instanceof Panel panel)) return; event.setCancelled(true);
        // Raw slots 0 to 26 belong to the top inventory, so 22 is the barrier. The close happens
        // in a later task, and only if this same panel is still open.
        if (event.getWhoClicked() instanceof Player player && panel.owner.equals(player.getUniqueId()) && event.getRawSlot() == 22)
            Bukkit.getScheduler().runTask(plugin, () -> { if (player.isOnline() && player.getOpenInventory().getTopInventory() == panel.inventory) player.closeInventory(); });
    }
    @EventHandler(priority = EventPriority.HIGHEST) public void drag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof Panel) event.setCancelled(true);
    }
    /**
     * Clearing the entry drops any result still in flight and lets the player open a preview again
     * after rejoining.
     */
    @EventHandler public void quit(PlayerQuitEvent event) { pending.remove(event.getPlayer().getUniqueId()); }
    /**
     * Clears all tokens, so every in-flight result is dropped, and closes any preview chest an
     * online player still has open.
     */
    void close() { pending.clear(); for (Player player : Bukkit.getOnlinePlayers())
        if (player.getOpenInventory().getTopInventory().getHolder() instanceof Panel) player.closeInventory(); }
}
