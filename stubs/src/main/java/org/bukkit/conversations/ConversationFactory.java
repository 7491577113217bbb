/* Stand-in for the Paper API ConversationFactory (not the real one): the settings a conversation is built with. */
package org.bukkit.conversations;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class ConversationFactory {
    private final Plugin plugin; private boolean modal = true, echo = true; private int timeout; private String escape; private Prompt first;
    private final List<ConversationAbandonedListener> listeners = new ArrayList<>();
    public ConversationFactory(Plugin plugin) { this.plugin = plugin; }
    public ConversationFactory withModality(boolean value) { modal = value; return this; }
    public ConversationFactory withLocalEcho(boolean value) { echo = value; return this; }
    /** Seconds without input before the conversation is abandoned. */
    public ConversationFactory withTimeout(int seconds) { timeout = seconds; return this; }
    /**
     * A second call replaces the sequence here, while Bukkit adds another canceller on each call,
     * so every given sequence ends the conversation.
     */
    public ConversationFactory withEscapeSequence(String value) { escape = value; return this; }
    public ConversationFactory withFirstPrompt(Prompt prompt) { first = prompt; return this; }
    public ConversationFactory addConversationAbandonedListener(ConversationAbandonedListener listener) { listeners.add(listener); return this; }
    public Conversation buildConversation(Player forWhom) { return new Conversation(plugin, forWhom, first, modal, echo, timeout, escape, listeners); }
}
