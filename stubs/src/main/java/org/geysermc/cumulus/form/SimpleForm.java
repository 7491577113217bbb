/*
 * Prints the form as its title, the content's lines and one numbered line per button. A reply
 * counts only when it is a single number below the button count; that number becomes the clicked
 * button.
 */
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;

import org.geysermc.cumulus.util.FormImage;

/**
 * Stand-in for Cumulus' simple form (title, content, a list of buttons), which can't be had here.
 * A reply is the button's number, counted from 0 as clickedButtonId is.
 */
public final class SimpleForm extends Form<SimpleForm.Result> {
    public record Result(int clickedButtonId) {}
    private record Button(String text, FormImage image) {}
    private final String content; private final List<Button> buttons;

    private SimpleForm(Builder b) { super(b); content = b.content; buttons = List.copyOf(b.buttons); }

    public static Builder builder() { return new Builder(); }

    @Override public List<String> lines() {
        List<String> out = new ArrayList<>(List.of("form: " + title));
        if (!content.isEmpty()) for (String line : content.split("\n")) out.add("  " + line);
        for (int i = 0; i < buttons.size(); i++) {
            Button b = buttons.get(i);
            out.add("  [" + i + "] " + b.text() + (b.image() == null ? "" : " (" + b.image().type() + " " + b.image().data() + ")"));
        }
        return out;
    }

    @Override Result result(List<String> reply) {
        if (reply.size() != 1 || !reply.getFirst().matches("\\d{1,9}")) return null;
        int id = Integer.parseInt(reply.getFirst());
        return id < buttons.size() ? new Result(id) : null;
    }

    public static final class Builder extends Form.Builder<Builder, Result> {
        private String content = ""; private final List<Button> buttons = new ArrayList<>();
        public Builder content(String content) { this.content = content; return this; }
        public Builder button(String text) { buttons.add(new Button(text, null)); return this; }
        public Builder button(String text, FormImage.Type type, String data) { buttons.add(new Button(text, new FormImage(type, data))); return this; }
        public SimpleForm build() { return new SimpleForm(this); }
    }
}
