/* Stand-in for the Paper API ConversationAbandonedEvent (not the real one): how a conversation ended. */
package org.bukkit.conversations;

public class ConversationAbandonedEvent {
    private final Conversation conversation; private final boolean graceful;
    public ConversationAbandonedEvent(Conversation conversation, boolean graceful) { this.conversation = conversation; this.graceful = graceful; }
    public ConversationContext getContext() { return conversation.getContext(); }
    /** True when the last prompt ended it; false for the escape sequence, the timeout or abandon(). */
    public boolean gracefulExit() { return graceful; }
}
