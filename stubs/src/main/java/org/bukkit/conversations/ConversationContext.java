/* Stand-in for the Paper API ConversationContext (not the real one): the conversation's player and session data. */
package org.bukkit.conversations;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class ConversationContext {
    private final Plugin plugin; private final Player forWhom; private final Map<Object, Object> data = new ConcurrentHashMap<>();
    public ConversationContext(Plugin plugin, Player forWhom) { this.plugin = plugin; this.forWhom = forWhom; }
    public Plugin getPlugin() { return plugin; }
    public Player getForWhom() { return forWhom; }
    public Object getSessionData(Object key) { return data.get(key); }
    public void setSessionData(Object key, Object value) { if (value == null) data.remove(key); else data.put(key, value); }
}
