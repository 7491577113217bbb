package standin.mcgui;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import ai.resourcepack.ui.framework.api.UIFramework;
import ai.resourcepack.ui.framework.api.View;
import standin.StandInServer;

/**
 * Stand-in for the MCGUI plugin, the HTML menu renderer, which can't be had here. It makes its
 * config (resource-pack.public-url, blank: the menus then use their own default address) and a
 * blank pack.zip in its data folder, starts the stand-in UIFramework and adds the console word
 * gui: `gui <player>` lists the open view's rows, `gui <player> click <x> <y>`,
 * `gui <player> scroll <steps>`.
 */
public final class MCGUIPlugin extends JavaPlugin {
    @Override public void onEnable() {
        try {
            Path folder = getDataFolder().toPath(), config = folder.resolve("config.yml"), pack = folder.resolve("pack.zip");
            Files.createDirectories(folder);
            if (Files.notExists(config)) Files.writeString(config, "resource-pack:\n  public-url: ''\n");
            if (Files.notExists(pack)) try (OutputStream out = Files.newOutputStream(pack); ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("pack.mcmeta"));
                zip.write("{\"pack\":{\"pack_format\":34,\"description\":\"MCGUI stand-in menu pack\"}}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) { throw new UncheckedIOException(e); }
        UIFramework ui = UIFramework.start();
        Bukkit.getPluginManager().registerEvents(ui, this);
        getServer().addConsoleCommand("gui", (server, args) -> gui(server, ui, args));
    }

    @Override public void onDisable() { UIFramework.stop(); }

    private static void gui(StandInServer server, UIFramework ui, String[] args) {
        Player p = args.length == 0 ? null : server.player(args[0]);
        boolean click = args.length == 4 && args[1].equals("click"), scroll = args.length == 3 && args[1].equals("scroll");
        if (p == null || args.length > 1 && !click && !scroll) { server.print("gui <player> | gui <player> click <x> <y> | gui <player> scroll <steps>"); return; }
        still(server, ui, ui.view(p) == null);
        View view = ui.view(p);
        if (view != null && click) view.click(Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        if (view != null && scroll) view.scroll(Integer.parseInt(args[2]));
        if (view != null && (click || scroll)) still(server, ui, true);
        view = ui.view(p);
        if (view == null) server.print(p.getName() + " has no MCGUI view open");
        else view.canvas().lines().forEach(line -> server.print((line.startsWith(" ") ? "" : p.getName() + "'s MCGUI view: ") + line));
    }

    /**
     * The menus draw on their own thread and open views in a server task: settle the server until
     * nothing has opened, closed or redrawn for 300 ms; when a change is expected, wait for it
     * first, at most 3 s in all.
     */
    private static void still(StandInServer server, UIFramework ui, boolean expect) {
        long seen = ui.changes(), start = System.nanoTime(), since = start;
        while (System.nanoTime() - start < 3_000_000_000L && (expect || System.nanoTime() - since < 300_000_000L)) {
            server.settle();
            try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            if (ui.changes() != seen) { seen = ui.changes(); since = System.nanoTime(); expect = false; }
        }
        server.settle();
    }
}
