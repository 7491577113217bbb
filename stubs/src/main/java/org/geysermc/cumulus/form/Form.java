package org.geysermc.cumulus.form;

import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for a Cumulus form, which can't be had here: what FloodgateApi.sendForm takes. It keeps
 * the title and the two result handlers; the floodgate stand-in prints lines() and hands the
 * console's reply to answer.
 */
public abstract class Form<R> {
    final String title; private final Consumer<R> valid; private final Runnable closedOrInvalid;

    Form(Builder<?, R> b) { title = b.title; valid = b.valid; closedOrInvalid = b.closedOrInvalid; }

    /** What the player sees: the title first, then the content and the buttons or inputs. */
    public abstract List<String> lines();

    /** The result the reply stands for, or null when it is not valid for this form. */
    abstract R result(List<String> reply);

    /**
     * Answers the form: null is a closed form; otherwise the valid handler gets the result read from
     * the reply, or the closed-or-invalid handler runs when the reply doesn't fit the form.
     */
    public void answer(List<String> reply) {
        R r = reply == null ? null : result(reply);
        if (r != null) { if (valid != null) valid.accept(r); }
        else if (closedOrInvalid != null) closedOrInvalid.run();
    }

    /** The builder parts every form shares: title and result handlers. */
    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder<B, R>, R> {
        String title = ""; Consumer<R> valid; Runnable closedOrInvalid;
        public B title(String title) { this.title = title; return (B) this; }
        public B validResultHandler(Consumer<R> handler) { valid = handler; return (B) this; }
        public B closedOrInvalidResultHandler(Runnable handler) { closedOrInvalid = handler; return (B) this; }
    }
}
