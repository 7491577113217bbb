/*
 * Calls the DecentHolograms API by reflection, so this class needs no compile-time reference to
 * it. The constructor looks up every method once. The wrappers then pass their arguments straight
 * through, and create returns the hologram object used by move, lines and hidden.
 */
package com.welvelio.gui;

import java.lang.reflect.Method;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class HologramBridge {
    private final Method create, move, lines, remove, hide, unhide;

    HologramBridge(Plugin dependency) throws ReflectiveOperationException {
        // The API class is loaded through the dependency's own class loader. Any missing method
        // makes construction fail with a ReflectiveOperationException.
        Class<?> api = dependency.getClass().getClassLoader().loadClass("eu.decentsoftware.holograms.api.DHAPI");
        create = api.getMethod("createHologram", String.class, Location.class, boolean.class, List.class);
        // The hologram type is taken from createHologram's return type. hide and unhide are
        // instance methods on it, while the other calls are static and are invoked with a null
        // target.
        Class<?> hologram = create.getReturnType();
        move = api.getMethod("moveHologram", hologram, Location.class);
        lines = api.getMethod("setHologramLines", hologram, List.class);
        remove = api.getMethod("removeHologram", String.class);
        hide = hologram.getMethod("setHidePlayer", Player.class);
        unhide = hologram.getMethod("removeHidePlayer", Player.class);
    }

    Object create(String id, Location at, List<String> content) throws ReflectiveOperationException {
        return create.invoke(null, id, at, false, content);
    }

    void move(Object hologram, Location at) throws ReflectiveOperationException { move.invoke(null, hologram, at); }

    void lines(Object hologram, List<String> content) throws ReflectiveOperationException {
        lines.invoke(null, hologram, content);
    }

    void remove(String id) throws ReflectiveOperationException { remove.invoke(null, id); }

    void hidden(Object hologram, Player viewer, boolean value) throws ReflectiveOperationException {
        (value ? hide : unhide).invoke(hologram, viewer);
    }
}
