package ai.resourcepack.ui.framework.api;

import org.bukkit.entity.Player;

/** Stand-in for an open MCGUI view: one player's window on a content's canvas. */
public final class View {
    private final UIFramework ui;
    private final Player player;
    private final ViewContent content;
    private final Canvas canvas;

    View(UIFramework ui, Player player, ViewContent content, Canvas canvas) {
        this.ui = ui; this.player = player; this.content = content; this.canvas = canvas;
    }

    /** Closes the view once and tells the content. */
    public void close() { if (ui.remove(player, this)) content.closed(); }

    public void click(int x, int y) { content.click(player, x, y); }

    /** Scrolls by wheel steps with the pointer in the middle of the canvas. */
    public void scroll(int steps) { content.scroll(player, canvas.width() / 2, canvas.height() / 2, steps); }

    public Canvas canvas() { return canvas; }
}
