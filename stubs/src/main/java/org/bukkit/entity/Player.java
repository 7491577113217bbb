/*
 * Stand-in for the Paper API Player (not the real one): a player of the stand-in server. It keeps
 * the messages it was sent (plain text), its resource-pack offers, inventory, open view, cursor,
 * scoreboard, conversation and flags; the server prints what it is sent.
 */
package org.bukkit.entity;

import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.conversations.Conversation;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.Scoreboard;
import standin.StandInServer;

public class Player extends LivingEntity implements CommandSender, InventoryHolder {
    /** A resource pack offered to this player; status is null until the player answers. */
    public record Pack(UUID id, String url, String hash, String prompt, boolean required, PlayerResourcePackStatusEvent.Status status) {}

    private final StandInServer server; private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory crafting = new Inventory(this, InventoryType.CRAFTING, 5, Component.text("Crafting"));
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final Map<UUID, Pack> packs = new LinkedHashMap<>();
    private volatile boolean online, op, sneaking;
    private volatile InventoryView view = new InventoryView(crafting, this);
    private volatile ItemStack cursor; private volatile Scoreboard scoreboard; private volatile Conversation conversation;

    public Player(StandInServer server, String name) {
        super(StandInServer.uuid(name));
        this.server = server; this.name = name; scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    @Override public String getName() { return name; }
    public boolean isOnline() { return online; }
    /** Set by the stand-in server on join and quit; leaving abandons the conversation. */
    public void setOnline(boolean value) { online = value; Conversation c = conversation; if (!value && c != null) abandonConversation(c); }
    @Override public boolean isOp() { return op; }
    public void setOp(boolean value) { op = value; }
    /** A permission declared "true" or "false" in a plugin.yml answers that, "not op" the opposite of op; any other is op only. */
    @Override public boolean hasPermission(String permission) {
        return switch (server.permissionDefault(permission)) { case "true" -> true; case "false" -> false; case "not op" -> !op; default -> op; };
    }
    public boolean canSee(Player other) { return other.isOnline(); }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean value) { sneaking = value; }

    /** Dropped while a modal conversation runs, as the real server does. */
    @Override public void sendMessage(String message) { if (!modal()) deliver(ChatColor.stripColor(message), null); }
    @Override public void sendMessage(Component message) { if (!modal()) deliver(PlainTextComponentSerializer.plainText().serialize(message), url(message)); }
    public void sendRawMessage(String message) { deliver(ChatColor.stripColor(message), null); }
    /** The plain text of every message this player received, oldest first. */
    public List<String> messages() { return List.copyOf(messages); }
    private boolean modal() { Conversation c = conversation; return c != null && c.isModal(); }
    private void deliver(String text, String url) { messages.add(text); server.print("[" + name + "] " + text + (url == null ? "" : " <" + url + ">")); }
    private static String url(Component c) {
        if (c.clickEvent() != null && c.clickEvent().action() == ClickEvent.Action.OPEN_URL) return c.clickEvent().value();
        for (Component child : c.children()) { String url = url(child); if (url != null) return url; }
        return null;
    }

    @Override public PlayerInventory getInventory() { return inventory; }
    public InventoryView getOpenInventory() { return view; }
    /** Closes what is open, then shows the inventory; the server prints the screen. */
    public InventoryView openInventory(Inventory top) {
        closeInventory(); view = new InventoryView(top, this); server.printScreen(this); return view;
    }
    /** Raises InventoryCloseEvent for an open screen, puts the cursor back and shows the crafting grid again. */
    public void closeInventory() {
        InventoryView old = view; if (old.getTopInventory() == crafting) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(old));
        view = new InventoryView(crafting, this); ItemStack held = cursor; cursor = null;
        if (held != null) inventory.addItem(held);
        server.print("[" + name + "] screen closed");
    }
    public ItemStack getItemOnCursor() { ItemStack c = cursor; return c == null ? new ItemStack(org.bukkit.Material.AIR) : c; }
    public void setItemOnCursor(ItemStack item) { cursor = item == null || item.isEmpty() ? null : item; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public void setScoreboard(Scoreboard board) { scoreboard = board; }

    public void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean required) {
        synchronized (packs) { packs.put(id, new Pack(id, url, hash == null ? null : HexFormat.of().formatHex(hash), prompt, required, null)); }
        server.print("[" + name + "] resource pack offered: " + url + (required ? " (required)" : "") + " id " + id);
    }
    public void removeResourcePack(UUID id) {
        synchronized (packs) { if (packs.remove(id) == null) return; }
        server.print("[" + name + "] resource pack removed: id " + id);
    }
    public List<Pack> packs() { synchronized (packs) { return List.copyOf(packs.values()); } }
    /** Records the player's answer to an offered pack. */
    public void packStatus(UUID id, PlayerResourcePackStatusEvent.Status status) { synchronized (packs) { packs.computeIfPresent(id, (k, p) -> new Pack(k, p.url(), p.hash(), p.prompt(), p.required(), status)); } }

    public boolean performCommand(String command) { return server.dispatch(this, command); }
    public boolean isConversing() { return conversation != null; }
    public boolean beginConversation(Conversation c) { if (conversation != null) return false; conversation = c; return true; }
    public void abandonConversation(Conversation c) { if (conversation == c) { conversation = null; c.abandon(); } }
    public void acceptConversationInput(String input) { Conversation c = conversation; if (c != null) c.acceptInput(input); }

    /** A move to another world closes the open screen and raises PlayerChangedWorldEvent. */
    @Override public boolean teleport(Location to) {
        World from = getWorld(); if (from != null && from != to.getWorld()) closeInventory();
        super.teleport(to);
        if (online && from != null && from != to.getWorld()) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
        return true;
    }
}
