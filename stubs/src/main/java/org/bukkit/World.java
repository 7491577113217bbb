/*
 * Stand-in for the Paper API World (not the real one): a named world of the stand-in server whose
 * entities are the server's entities standing in it. getHandle() stands in for the server's own
 * level object; an End world's level holds its EndDragonFight, which keeps showing the dragon
 * battle's boss bar to the world's players while it is attached.
 */
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.DragonBattle;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import standin.StandInServer;

public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    /** The server's level object for this world (stand-in internals, reached by reflection). */
    public static final class Level {
        private EndDragonFight dragonFight;
        Level(EndDragonFight fight) { dragonFight = fight; }
        /** One server tick of the level: the attached dragon fight shows its bar. */
        public void tick(World world) { if (dragonFight != null) dragonFight.tick(world); }
    }

    /** The End's dragon fight controller: while attached it shows its bar to the world's players, and only to them. */
    public static final class EndDragonFight {
        private final DragonBattle battle;
        EndDragonFight(DragonBattle battle) { this.battle = battle; }
        void tick(World world) {
            battle.getBossBar().setVisible(true); List<Player> here = world.getPlayers();
            for (Player p : battle.getBossBar().getPlayers()) if (!here.contains(p)) battle.getBossBar().removePlayer(p);
            for (Player p : here) if (!battle.getBossBar().getPlayers().contains(p)) battle.getBossBar().addPlayer(p);
        }
    }

    private final StandInServer server; private final String name; private final Environment environment; private final UUID uid;
    private final DragonBattle battle; private final Level handle;

    public World(StandInServer server, String name, Environment environment) {
        this.server = server; this.name = name; this.environment = environment;
        uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
        battle = environment == Environment.THE_END ? new DragonBattle(server.createBossBar("Ender Dragon", BarColor.PINK, BarStyle.SOLID)) : null;
        handle = new Level(battle == null ? null : new EndDragonFight(battle));
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public Environment getEnvironment() { return environment; }
    public Location getSpawnLocation() { return new Location(this, 0, 64, 0); }
    public DragonBattle getEnderDragonBattle() { return battle; }
    public Object getHandle() { return handle; }

    public List<Entity> getEntities() { List<Entity> here = new ArrayList<>(); for (Entity e : server.entities()) if (e.getWorld() == this) here.add(e); return here; }
    public List<Player> getPlayers() { return getEntitiesByClass(Player.class).stream().toList(); }
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) { return getEntities().stream().filter(type::isInstance).map(type::cast).toList(); }
    public Collection<Entity> getNearbyEntities(Location at, double dx, double dy, double dz) {
        return getEntities().stream().filter(e -> { Location l = e.getLocation(); return Math.abs(l.getX() - at.getX()) <= dx && Math.abs(l.getY() - at.getY()) <= dy && Math.abs(l.getZ() - at.getZ()) <= dz; }).toList();
    }
    /** Makes an entity of that class (a public no-argument constructor) and places it. */
    public <T extends Entity> T spawn(Location at, Class<T> type) {
        T entity;
        try { entity = type.getConstructor().newInstance(); } catch (ReflectiveOperationException e) { throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e); }
        entity.teleport(at); server.entities().add(entity); return entity;
    }
    @Override public String toString() { return name; }
}
