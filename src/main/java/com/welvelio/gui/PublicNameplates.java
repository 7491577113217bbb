/*
 * Replaces vanilla name tags with floating hologram labels, drawn through a reflective bridge to a
 * hologram plugin and redrawn on a timer. update stores each player's identity from a JSON
 * briefing. tick then builds label lines for visible players and for mobs near any player, and
 * creates, edits or moves one hologram per entity in labels. It also removes the holograms of
 * entities no longer wanted. To hide the vanilla tag, hideVanilla sets the player's team on every
 * viewer's scoreboard to NEVER and records the prior setting in visibility, which pruneTeams and
 * restore undo; close tears everything down.
 */
package com.welvelio.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

final class PublicNameplates implements Listener, AutoCloseable {
    /**
     * Per-player data kept between ticks; labels is null when the briefing had no identity object.
     */
    private record Identity(String faction, String race, NameplateStyle.Identity labels){}
    /**
     * One hologram per entity: id is the name the renderer removes it by, at and lines are the
     * last values sent so unchanged ones are skipped, and hidden caches the per-viewer hide flag
     * last sent.
     */
    private static final class Label {
        final String id; final Object hologram; Location at; List<String> lines;
        final Map<UUID,Boolean> hidden=new HashMap<>();
        Label(String i,Object h,Location a,List<String> l){ id=i; hologram=h; at=a; lines=l; }
    }
    /**
     * renderer stays null when setup fails or after close, which makes tick a no-op; scan counts
     * ticks to space out mob rescans.
     */
    private final JavaPlugin plugin; private HologramBridge renderer; private BukkitTask ticker; private int scan;
    private final Map<UUID,Identity> identities=new HashMap<>(); private final Map<UUID,Label> labels=new HashMap<>();
    private final Set<UUID> nearbyMobs=new HashSet<>();
    // Original name tag visibility of a team, and the entry added when the team was created here.
    private record TeamState(Team.OptionStatus before,String createdEntry){}
    /**
     * Keyed by scoreboard identity rather than equals, then by team name; the stored state is the
     * one seen the first time the team was touched.
     */
    private final Map<Scoreboard,Map<String,TeamState>> visibility=new IdentityHashMap<>();

    /**
     * Without the hologram plugin, or when the bridge cannot be built, no listener and no timer
     * are registered, so nothing here ever runs.
     */
    PublicNameplates(JavaPlugin p){
        plugin=p; Plugin dh=Bukkit.getPluginManager().getPlugin("DecentHolograms");
        if(dh==null||!dh.isEnabled()){ p.getLogger().warning("Public nameplates need the installed DecentHolograms renderer."); return; }
        try{
            // The first tick runs after 1 game tick and then every 4; since mobs are rescanned
            // every fifth run, that is every 20 game ticks.
            renderer=new HologramBridge(dh); Bukkit.getPluginManager().registerEvents(this,p); ticker=Bukkit.getScheduler().runTaskTimer(p,this::tick,1L,4L);
            p.getLogger().info("JARVIS public nameplates connected to DecentHolograms; native team membership and PvP rules retained.");
        }catch(ReflectiveOperationException e){ p.getLogger().warning("Public nameplate renderer is unavailable: "+e.getClass().getSimpleName()); }
    }

    /**
     * Reads up to five names from a JSON array, taking plain strings or objects. For the key
     * "clans", a non-blank "tag" is preferred over "name", so {"tag":"AB","name":"Alpha"} yields
     * "AB". A missing or non-array key yields an empty list, and other element kinds are skipped.
     */
    private static List<String> names(JsonObject o,String key){
        if(o==null||!o.has(key)||!o.get(key).isJsonArray())return List.of(); List<String>out=new ArrayList<>();
        for(JsonElement e:o.getAsJsonArray(key)){
            if(out.size()>=5)break;
            if(e.isJsonPrimitive()&&e.getAsJsonPrimitive().isString())out.add(e.getAsString());
            else if(e.isJsonObject()){ JsonObject v=e.getAsJsonObject(); String f=key.equals("clans")&&v.has("tag")&&!v.get("tag").getAsString().isBlank()?"tag":"name"; if(v.has(f)&&v.get(f).isJsonPrimitive())out.add(v.get(f).getAsString()); }
        }
        return List.copyOf(out);
    }
    /**
     * True only for a JSON boolean true; a string "true" or a number counts as false.
     */
    private static boolean yes(JsonObject o,String key){ return o!=null&&o.has(key)&&o.get(key).isJsonPrimitive()&&o.get(key).getAsJsonPrimitive().isBoolean()&&o.get(key).getAsBoolean(); }

    /**
     * Identity is read from briefing.identity; when either level is missing the entry still
     * records faction and race, with labels left null.
     */
    void update(Player p,JsonObject d,String faction,String race){ if(!Bukkit.isPrimaryThread()) throw new IllegalStateException("Identity update requires the game thread");
        JsonObject i=null; if(d!=null&&d.has("briefing")&&d.get("briefing").isJsonObject()){ JsonObject b=d.getAsJsonObject("briefing"); if(b.has("identity")&&b.get("identity").isJsonObject())i=b.getAsJsonObject("identity"); }
        identities.put(p.getUniqueId(),new Identity(faction,race,i==null?null:new NameplateStyle.Identity(yes(i,"staff"),yes(i,"vip"),names(i,"positions"),names(i,"clans"),names(i,"companies"),names(i,"pols"))));
    }

    /**
     * Hidden when invisible, when any "vanished" metadata value is true, or for a player who is
     * sneaking.
     */
    private static boolean concealed(LivingEntity e){ return e.isInvisible()||e.getMetadata("vanished").stream().anyMatch(v->v.asBoolean())||(e instanceof Player pl&&pl.isSneaking()); }
    /**
     * Falls back to 20 when the entity has no max-health attribute.
     */
    private static double maximum(LivingEntity e){ AttributeInstance a=e.getAttribute(Attribute.MAX_HEALTH); return a==null?20D:a.getValue(); }

    /**
     * Each run collects the ids of entities that should carry a label in desired; any label not in
     * it afterwards is removed. Any renderer or runtime failure shuts the whole feature down
     * through close.
     */
    private void tick(){ if(renderer==null)return; try{ Set<UUID>desired=new HashSet<>(); List<? extends Player>all=List.copyOf(Bukkit.getOnlinePlayers());
        // Nearby mobs are rescanned only every fifth tick.
        if(scan++%5==0){ nearbyMobs.clear(); for(Player p:all)for(Entity e:p.getNearbyEntities(24,16,24)) if(e instanceof Mob m&&!m.isInvulnerable()) nearbyMobs.add(m.getUniqueId()); }
        // Players with no stored identity still get a label, built with null faction, race and
        // labels.
        for(Player p:all) if(!p.isDead()&&!concealed(p)){ Identity i=identities.get(p.getUniqueId()); render(p,NameplateStyle.lines(p.getName(),i==null?null:i.faction(),i==null?null:i.race(),i==null?null:i.labels(),p.getHealth(),maximum(p)),all); desired.add(p.getUniqueId()); hideVanilla(p,all); }
        // Mob ids come from the last scan, so each one is looked up again and skipped if it has
        // since died, unloaded, become invulnerable or turned invisible.
        for(UUID id:nearbyMobs){ Entity e=Bukkit.getEntity(id); if(e instanceof Mob m&&m.isValid()&&!m.isDead()&&!m.isInvulnerable()&&!concealed(m)){ render(m,List.of(NameplateStyle.hearts(m.getHealth(),maximum(m))),all); desired.add(id); } }
        for(UUID id:new HashSet<>(labels.keySet()))if(!desired.contains(id))remove(id); pruneTeams(all);
    }catch(ReflectiveOperationException|RuntimeException e){ plugin.getLogger().warning("Public nameplates stopped after a renderer error: "+e.getClass().getSimpleName()); close(); } }

    private void render(LivingEntity e,List<String>lines,List<? extends Player>viewers)throws ReflectiveOperationException{
        // The label sits 0.25 above the head plus 0.3 per extra line; for a 1.8-high player with
        // three lines that is 1.8 + 0.25 + 0.6 = 2.65 above the feet.
        Location at=e.getLocation().add(0,e.getHeight()+.25+(.3*(lines.size()-1)),0); UUID id=e.getUniqueId(); Label l=labels.get(id);
        // A new label is created once; later calls resend lines only when they differ, and move
        // only on a world change or a shift above 0.05 blocks (0.0025 squared).
        if(l==null){ String hid="dr_public_"+id.toString().replace("-",""); l=new Label(hid,renderer.create(hid,at,lines),at.clone(),lines); labels.put(id,l); }
        else { if(!lines.equals(l.lines)){ renderer.lines(l.hologram,lines); l.lines=lines; } if(l.at.getWorld()!=at.getWorld()||l.at.distanceSquared(at)>.0025D){ renderer.move(l.hologram,at); l.at=at.clone(); } }
        // A player's own label, and labels of players a viewer cannot see, are hidden from that viewer.
        if(e instanceof Player tp)for(Player v:viewers){ boolean hide=v.getUniqueId().equals(id)||!v.canSee(tp); if(!Objects.equals(l.hidden.get(v.getUniqueId()),hide)){ renderer.hidden(l.hologram,v,hide); l.hidden.put(v.getUniqueId(),hide);} }
    }
    // Suppresses the vanilla name tag on every scoreboard in use, creating a team when the player has none.
    private void hideVanilla(Player p,List<? extends Player>viewers){ Set<Scoreboard>boards=Collections.newSetFromMap(new IdentityHashMap<>()); for(Player v:viewers)boards.add(v.getScoreboard());
        // An existing team of the player is reused; otherwise one is made under a name built from
        // the first 10 hex digits of the UUID, and the board is skipped when a team of that name
        // already exists.
        for(Scoreboard b:boards){ Team t=b.getEntryTeam(p.getName()); String created=null;
            if(t==null){ String name="drnp_"+p.getUniqueId().toString().replace("-","").substring(0,10); if(b.getTeam(name)!=null)continue; t=b.registerNewTeam(name); t.addEntry(p.getName()); created=p.getName(); }
            // putIfAbsent keeps the setting seen first, so later ticks do not overwrite it with
            // the NEVER set here.
            Map<String,TeamState>m=visibility.computeIfAbsent(b,k->new HashMap<>()); m.putIfAbsent(t.getName(),new TeamState(t.getOption(Team.Option.NAME_TAG_VISIBILITY),created)); t.setOption(Team.Option.NAME_TAG_VISIBILITY,Team.OptionStatus.NEVER); }
    }
    /**
     * Boards no longer used by any online player are restored in full.
     */
    private void pruneTeams(List<? extends Player>players){ Set<Scoreboard>boards=Collections.newSetFromMap(new IdentityHashMap<>()); for(Player p:players)boards.add(p.getScoreboard());
        for(Scoreboard b:new ArrayList<>(visibility.keySet())){ if(!boards.contains(b)){restore(b);continue;} Map<String,TeamState>m=visibility.get(b);
            // Teams that have vanished are forgotten, and teams created here are unregistered once
            // their entries are gone.
            for(String name:new HashSet<>(m.keySet())){ Team t=b.getTeam(name); if(t==null){m.remove(name);continue;} if(m.get(name).createdEntry()!=null&&t.getEntries().isEmpty()){t.unregister();m.remove(name);} } }
    }
    /**
     * A created entry is taken out only when the team holds at most that one entry, and an emptied
     * team is unregistered. Visibility is put back only while it is still NEVER, keeping changes
     * made elsewhere. A team throwing IllegalStateException is skipped so the rest are still
     * restored.
     */
    private void restore(Scoreboard b){ Map<String,TeamState>m=visibility.remove(b); if(m==null)return; for(Map.Entry<String,TeamState>en:m.entrySet()) try{ Team t=b.getTeam(en.getKey()); if(t==null)continue; TeamState s=en.getValue(); if(s.createdEntry()!=null&&t.getEntries().size()<=1){ t.removeEntry(s.createdEntry()); if(t.getEntries().isEmpty()){t.unregister();continue;} } if(t.getOption(Team.Option.NAME_TAG_VISIBILITY)==Team.OptionStatus.NEVER)t.setOption(Team.Option.NAME_TAG_VISIBILITY,s.before()); }catch(IllegalStateException ignored){} }
    /**
     * The hologram is removed through the renderer by its stored id.
     */
    private void remove(UUID id)throws ReflectiveOperationException{ Label l=labels.remove(id); if(l!=null)renderer.remove(l.id); }
    /**
     * The quitting player's hide flags are dropped from every label, so after rejoining the flags
     * are sent again.
     */
    @EventHandler public void quit(PlayerQuitEvent e){ UUID id=e.getPlayer().getUniqueId(); identities.remove(id); try{remove(id);}catch(ReflectiveOperationException ignored){} for(Label l:labels.values())l.hidden.remove(id); }
    /**
     * Labels are removed before boards are restored; clearing renderer makes any later tick return
     * at once.
     */
    @Override public void close(){ if(ticker!=null)ticker.cancel(); for(UUID id:new HashSet<>(labels.keySet()))try{remove(id);}catch(ReflectiveOperationException ignored){} for(Scoreboard b:new ArrayList<>(visibility.keySet()))restore(b); identities.clear(); nearbyMobs.clear(); renderer=null; }
}
