/* Stand-in for the Paper API ValidatingPrompt (not the real one): asks again, with the failure text, until the input is valid. */
package org.bukkit.conversations;

public abstract class ValidatingPrompt implements Prompt {
    @Override public boolean blocksForInput(ConversationContext context) { return true; }
    @Override public Prompt acceptInput(ConversationContext context, String input) {
        if (isInputValid(context, input)) return acceptValidatedInput(context, input);
        String failed = getFailedValidationText(context, input);
        if (failed != null) context.getForWhom().sendRawMessage(failed);
        return this;
    }
    protected abstract boolean isInputValid(ConversationContext context, String input);
    protected abstract Prompt acceptValidatedInput(ConversationContext context, String input);
    protected String getFailedValidationText(ConversationContext context, String invalidInput) { return null; }
}
