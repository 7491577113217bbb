package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Cumulus' custom form, which can't be had here: a title and text inputs. A reply is
 * "text" and the typed words; the result holds that text for every input of the form.
 */
public final class CustomForm extends Form<CustomForm.Result> {
    public record Result(List<String> inputs) {
        public String asInput(int index) { return inputs.get(index); }
    }
    private record Input(String label, String placeholder, String initial) {}
    private final List<Input> inputs;

    private CustomForm(Builder b) { super(b); inputs = List.copyOf(b.inputs); }

    public static Builder builder() { return new Builder(); }

    @Override public List<String> lines() {
        List<String> out = new ArrayList<>(List.of("form: " + title));
        for (Input i : inputs) out.add("  input: " + i.label() + " [" + i.placeholder() + "] " + (i.initial() == null ? "" : i.initial()));
        return out;
    }

    @Override Result result(List<String> reply) {
        if (inputs.isEmpty() || !reply.getFirst().equals("text")) return null;
        String text = String.join(" ", reply.subList(1, reply.size()));
        return new Result(inputs.stream().map(i -> text).toList());
    }

    public static final class Builder extends Form.Builder<Builder, Result> {
        private final List<Input> inputs = new ArrayList<>();
        public Builder input(String label, String placeholder, String initial) { inputs.add(new Input(label, placeholder, initial)); return this; }
        public CustomForm build() { return new CustomForm(this); }
    }
}
