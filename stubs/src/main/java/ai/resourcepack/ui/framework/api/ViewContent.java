package ai.resourcepack.ui.framework.api;

import org.bukkit.entity.Player;

/**
 * Stand-in for the MCGUI renderer's view content, which the menus implement: the canvas the view
 * shows and the player's input on it, in canvas pixels.
 */
public interface ViewContent {
    Canvas canvas();

    void click(Player player, int x, int y);

    void scroll(Player player, int x, int y, int steps);

    void closed();
}
