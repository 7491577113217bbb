/*
 * Stand-in for the Paper API Conversation (not the real one): prompts a player in chat and hands
 * their chat lines to the current prompt. The escape sequence, the timeout (seconds, counted in
 * server ticks from the last input) and abandon() end it ungracefully; the end of the prompts
 * gracefully. A modal conversation keeps other messages from the player.
 */
package org.bukkit.conversations;

import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class Conversation {
    private final Plugin plugin; private final Player forWhom; private final ConversationContext context; private final Prompt first;
    private final boolean modal, echo; private final int timeout; private final String escape; private final List<ConversationAbandonedListener> listeners;
    private Prompt current; private BukkitTask timer; private boolean ended;

    Conversation(Plugin plugin, Player forWhom, Prompt first, boolean modal, boolean echo, int timeout, String escape, List<ConversationAbandonedListener> listeners) {
        this.plugin = plugin; this.forWhom = forWhom; this.first = first; this.modal = modal; this.echo = echo; this.timeout = timeout; this.escape = escape;
        this.listeners = List.copyOf(listeners); context = new ConversationContext(plugin, forWhom);
    }
    public ConversationContext getContext() { return context; }
    public boolean isModal() { return modal; }
    /** Starts unless the player is already in a conversation. */
    public void begin() { if (!forWhom.beginConversation(this)) return; current = first; restartTimer(); outputNextPrompt(); }
    public void acceptInput(String input) {
        if (ended || current == null) return;
        if (echo) forWhom.sendRawMessage(input);
        if (escape != null && input.equalsIgnoreCase(escape)) { end(false); return; }
        restartTimer(); current = current.acceptInput(context, input); outputNextPrompt();
    }
    public void outputNextPrompt() {
        while (!ended) {
            if (current == null) { end(true); return; }
            forWhom.sendRawMessage(current.getPromptText(context));
            if (current.blocksForInput(context)) return;
            current = current.acceptInput(context, null);
        }
    }
    public void abandon() { end(false); }
    private void restartTimer() {
        if (timer != null) timer.cancel();
        if (timeout > 0) timer = Bukkit.getScheduler().runTaskLater(plugin, () -> end(false), timeout * 20L);
    }
    private void end(boolean graceful) {
        if (ended) return; ended = true;
        if (timer != null) timer.cancel();
        forWhom.abandonConversation(this);
        ConversationAbandonedEvent event = new ConversationAbandonedEvent(this, graceful);
        for (ConversationAbandonedListener l : listeners) l.conversationAbandoned(event);
    }
}
