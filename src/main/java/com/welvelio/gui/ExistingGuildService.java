/*
 * Puts player-facing handlers in front of the executors of three commands owned by other plugins,
 * and keeps each original executor as the fallback. The composite first offers a player's
 * arguments to the matching handler. If the sender is not a player, or the handler returns false,
 * the original executor runs instead. close undoes the wrapping.
 */
package com.welvelio.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;

final class ExistingGuildService implements AutoCloseable {
    private record Route(PluginCommand command, CommandExecutor fallback, CommandExecutor composite) {}
    private final List<Route> routes = new ArrayList<>();

    ExistingGuildService(Consumer<Player> spice, BiConsumer<Player, String> travel, Consumer<Player> exchange,
                         Consumer<Player> quests, Consumer<Player> console, Consumer<Player> bank) {
        // Subcommands are matched case-insensitively. travel passes a destination only when
        // exactly one argument follows it, so "travel" alone and "travel a b" both pass null.
        wrap("duneess:duneess", (player, args) -> {
            if (args.length == 0) return false;
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "travel" -> travel.accept(player, args.length == 2 ? args[1] : null);
                case "sell" -> spice.accept(player);
                case "exchange" -> exchange.accept(player);
                case "balance", "bal", "money" -> bank.accept(player);
                default -> { return false; }
            }
            return true;
        });
        wrap("duneess:exchange", (player, args) -> {
            exchange.accept(player);
            return true;
        });
        wrap("dunecore:dune", (player, args) -> {
            // No arguments count as menu, so a bare dune command opens the console handler.
            String action = args.length == 0 ? "menu" : args[0].toLowerCase(Locale.ROOT);
            switch (action) {
                case "menu", "open", "gui", "choose", "faction", "house", "menuitem", "politics", "trust" -> console.accept(player);
                case "kit", "kits", "quests", "quest", "elytra" -> quests.accept(player);
                case "sell" -> spice.accept(player);
                case "exchange" -> exchange.accept(player);
                case "travel" -> travel.accept(player, args.length == 2 ? args[1] : null);
                case "balance", "bank" -> bank.accept(player);
                default -> { return false; }
            }
            return true;
        });
    }

    private void wrap(String label, BiPredicate<Player, String[]> action) {
        PluginCommand command = Bukkit.getPluginCommand(label);
        // A command that is not registered is skipped, so close has nothing to restore for it.
        if (command == null) return;
        CommandExecutor fallback = command.getExecutor();
        CommandExecutor composite = (sender, ignored, name, args) -> (sender instanceof Player player && action.test(player, args))
                || fallback.onCommand(sender, ignored, name, args);
        routes.add(new Route(command, fallback, composite));
        command.setExecutor(composite);
    }

    @Override public void close() {
        // An executor that was replaced after wrapping is left in place. Only commands still
        // pointing at our composite get their fallback back.
        for (Route route : routes) if (route.command.getExecutor() == route.composite) route.command.setExecutor(route.fallback);
        routes.clear();
    }
}
