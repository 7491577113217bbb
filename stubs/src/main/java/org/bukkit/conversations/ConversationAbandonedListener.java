/* Stand-in for the Paper API ConversationAbandonedListener (not the real one): told when a conversation ends. */
package org.bukkit.conversations;

@FunctionalInterface
public interface ConversationAbandonedListener {
    void conversationAbandoned(ConversationAbandonedEvent event);
}
