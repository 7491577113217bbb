/*
 * Shows Bedrock-client forms through Floodgate and turns the answers into actions on the server
 * thread. Callers check isBedrock first, then call show for a button menu or input for one line of
 * text. Each form creates a fresh GuiSession for the player, so a newer form supersedes an older
 * one. An answer only runs if that session can still be claimed and the player is online and in
 * the world where the form was sent.
 */
package com.welvelio.gui;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.cumulus.util.FormImage;
import org.geysermc.floodgate.api.FloodgateApi;

final class BedrockForms {
    /**
     * A button for show. imageUrl may be null, and the three-argument constructor sets it to null.
     */
    record Choice(String label, String description, Runnable action, String imageUrl) {
        Choice(String label, String description, Runnable action) { this(label, description, action, null); }
    }
    /**
     * The plugin check comes first, so Floodgate classes are only touched when Floodgate is
     * enabled.
     */
    static boolean isBedrock(Player p) { return Bukkit.getPluginManager().isPluginEnabled("floodgate") && Floodgate.isPlayer(p); }
    static void show(JavaPlugin plugin, Player p, String title, String content, List<Choice> choices) { Floodgate.show(plugin, p, title, content, choices); }
    static void input(JavaPlugin plugin, Player p, String title, String label, String initial, Consumer<String> done) {
        Floodgate.input(plugin, p, title, label, initial, done);
    }

    // Floodgate is optional; keep all of its classes behind this boundary.
    private static final class Floodgate {
        static boolean isPlayer(Player p) { return FloodgateApi.getInstance().isFloodgatePlayer(p.getUniqueId()); }

        static void input(JavaPlugin plugin, Player p, String title, String label, String initial, Consumer<String> done) {
            UUID world = p.getWorld().getUID();
            GuiSession gate = new GuiSession(p.getUniqueId());
            // 2400 ticks is two minutes at the normal 20 ticks per second, which lines up with
            // GuiSession's own two-minute limit.
            Bukkit.getScheduler().runTaskLater(plugin, gate::expire, 2400L);
            CustomForm.Builder form = CustomForm.builder().title(title).input(label, "1.00", initial)
                    .closedOrInvalidResultHandler(gate::expire);
            form.validResultHandler(result -> {
                String value = result.asInput(0);
                // Bukkit throws when a task is scheduled for a disabled plugin, so an answer that
                // arrives after shutdown is dropped here.
                if (!plugin.isEnabled()) return;
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // The claim comes last, so an answer that fails the online or world check does
                    // not use up the session.
                    if (p.isOnline() && world.equals(p.getWorld().getUID()) && gate.claim(p.getUniqueId())) done.accept(value);
                });
            });
            FloodgateApi.getInstance().sendForm(p.getUniqueId(), form.build());
        }

        static void show(JavaPlugin plugin, Player p, String title, String content, List<Choice> choices) {
            UUID worldId = p.getWorld().getUID();
            GuiSession gate = new GuiSession(p.getUniqueId());
            Bukkit.getScheduler().runTaskLater(plugin, gate::expire, 2400L);
            SimpleForm.Builder form = SimpleForm.builder().title(title).content(content);
            for (Choice c : choices) {
                String url = c.imageUrl();
                // Only URLs that match the fixed asset pattern get an image; any other URL, or a
                // null one, gives a plain text button.
                if (url != null && url.matches("https://www\\.spiceworld\\.example/assets/(seals|gui)/[a-z0-9-]+\\.png")) {
                    form.button(c.label(), FormImage.Type.URL, url);
                } else {
                    form.button(c.label());
                }
            }
            form.closedOrInvalidResultHandler(gate::expire);
            form.validResultHandler(result -> {
                int index = result.clickedButtonId();
                if (!plugin.isEnabled()) return;
                Bukkit.getScheduler().runTask(plugin, () -> { // Floodgate callbacks are off-main-thread.
                    // The client reports the index, so a button id outside 0 to size minus one is
                    // ignored rather than used.
                    if (!p.isOnline() || !p.getWorld().getUID().equals(worldId) || index < 0 || index >= choices.size()
                            || !gate.claim(p.getUniqueId())) return;
                    choices.get(index).action().run();
                });
            });
            FloodgateApi.getInstance().sendForm(p.getUniqueId(), form.build());
        }
    }
}
