/*
 * Keeps one quartermaster villager near the spawn of each overworld-type world and of the world
 * named guild_lobby, and sends right-clicks on it to a supplied consumer. The villager is marked
 * with a byte under a namespaced key, which both the duplicate check and the click handler look
 * for. Worlds are checked 60 ticks after startup and 60 ticks after each world loads.
 */
package com.welvelio.gui;

import java.util.function.Consumer;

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

final class QuartermasterNpc implements Listener {
    private final JavaPlugin plugin; private final Consumer<Player>open; private final NamespacedKey key=new NamespacedKey("welvelio","quartermaster");
    /**
     * The delayed first pass covers the worlds already loaded at startup; worlds loaded later are
     * handled by the world listener.
     */
    QuartermasterNpc(JavaPlugin p,Consumer<Player>open){ plugin=p; this.open=open; Bukkit.getPluginManager().registerEvents(this,p); Bukkit.getScheduler().runTaskLater(p,()->Bukkit.getWorlds().forEach(this::ensure),60L); }
    /**
     * Other environments are skipped unless the world is named guild_lobby.
     */
    private void ensure(World w){
        if(w.getEnvironment()!= World.Environment.NORMAL&&!w.getName().equals("guild_lobby"))return;
        // Loading the spawn chunk and the chunk of the spot beside it, entities included
        // (getEntities forces them), lets the check below see an existing villager, so a second
        // one is not spawned.
        Location spawn=w.getSpawnLocation(); spawn.getChunk().getEntities(); spawn.clone().add(3,0,0).getChunk().getEntities();
        // Any villager carrying the marker counts, whatever its position.
        if(w.getEntitiesByClass(Villager.class).stream().anyMatch(e->e.getPersistentDataContainer().has(key,PersistentDataType.BYTE)))return;
        // Falls back to the spawn point when the spot beside it is blocked or has no floor.
        Location at=spawn.clone().add(3,0,0); if(!at.getBlock().isPassable()||!at.clone().add(0,1,0).getBlock().isPassable()||!at.clone().add(0,-1,0).getBlock().getType().isSolid())at=spawn.clone();
        // The villager cannot move, take damage, despawn, make sound or be pushed.
        Villager v=w.spawn(at,Villager.class); v.setAI(false); v.setInvulnerable(true); v.setPersistent(true); v.setRemoveWhenFarAway(false); v.setSilent(true); v.setCollidable(false);
        // The marker written here is what the check above and interact look for.
        v.setProfession(Villager.Profession.ARMORER); v.customName(Component.text("Gurney Halleck · Quartermaster",NamedTextColor.GOLD)); v.setCustomNameVisible(true); v.getPersistentDataContainer().set(key,PersistentDataType.BYTE,(byte)1);
    }
    @EventHandler public void world(WorldLoadEvent e){ Bukkit.getScheduler().runTaskLater(plugin,()->ensure(e.getWorld()),60L); }
    /**
     * Every click on a marked entity is cancelled, so the villager's own trade screen never opens.
     * The consumer runs only for the main hand, since the event can fire once per hand.
     */
    @EventHandler public void interact(PlayerInteractEntityEvent e){ if(!e.getRightClicked().getPersistentDataContainer().has(key,PersistentDataType.BYTE))return; e.setCancelled(true); if(e.getHand()==EquipmentSlot.HAND)open.accept(e.getPlayer()); }
}
