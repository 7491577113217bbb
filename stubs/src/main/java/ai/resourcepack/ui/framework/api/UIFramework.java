package ai.resourcepack.ui.framework.api;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;

import ai.resourcepack.ui.framework.pack.ResourcePack;
import standin.StandInServer;

/**
 * Stand-in for the MCGUI renderer's entry point, made by the MCGUI stand-in plugin. It knows who
 * loaded the menu pack (answered SUCCESSFULLY_LOADED for ResourcePack.PACK_ID, until they quit)
 * and keeps one open view per player; sneaking or quitting closes it.
 */
public final class UIFramework implements Listener {
    private static volatile UIFramework instance;
    private final Set<UUID> packs = ConcurrentHashMap.newKeySet();
    private final Map<UUID, View> views = new ConcurrentHashMap<>();
    private final AtomicLong changes = new AtomicLong();

    private UIFramework() {}

    public static UIFramework get() { return instance; }

    public static UIFramework start() { return instance = new UIFramework(); }

    public static void stop() { UIFramework ui = instance; instance = null; if (ui != null) ui.views.values().forEach(View::close); }

    public Canvas canvas(int width, int height) { return new Canvas(this, width, height); }

    public boolean hasPack(Player player) { return packs.contains(player.getUniqueId()); }

    public View openView(Player player, ViewContent content, ViewOptions options) {
        View old = views.get(player.getUniqueId()), view = new View(this, player, content, Objects.requireNonNull(content.canvas(), "canvas"));
        if (old != null) old.close();
        views.put(player.getUniqueId(), view);
        StandInServer.current().print("[" + player.getName() + "] MCGUI view opened (gui " + player.getName() + " lists it)");
        changed();
        return view;
    }

    /** The player's open view, or null. */
    public View view(Player player) { return views.get(player.getUniqueId()); }

    boolean remove(Player player, View view) {
        if (!views.remove(player.getUniqueId(), view)) return false;
        StandInServer.current().print("[" + player.getName() + "] MCGUI view closed");
        changed();
        return true;
    }

    void changed() { changes.incrementAndGet(); }

    /** Counts opened, closed and redrawn views, so the console can wait until the menus are still. */
    public long changes() { return changes.get(); }

    @EventHandler public void packStatus(PlayerResourcePackStatusEvent e) {
        if (ResourcePack.PACK_ID.equals(e.getID()) && e.getStatus() == PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED)
            packs.add(e.getPlayer().getUniqueId());
    }

    @EventHandler public void sneak(PlayerToggleSneakEvent e) {
        View view = views.get(e.getPlayer().getUniqueId());
        if (e.isSneaking() && view != null) view.close();
    }

    @EventHandler public void quit(PlayerQuitEvent e) {
        packs.remove(e.getPlayer().getUniqueId());
        View view = views.get(e.getPlayer().getUniqueId());
        if (view != null) view.close();
    }
}
