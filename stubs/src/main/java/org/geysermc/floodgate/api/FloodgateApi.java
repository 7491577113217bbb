package org.geysermc.floodgate.api;

import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.geysermc.cumulus.form.Form;

/**
 * Stand-in for Floodgate's API, which can't be had here. The floodgate stand-in plugin makes one
 * for each server and hands it who joined through Bedrock and where sent forms go.
 */
public final class FloodgateApi {
    private static volatile FloodgateApi instance;
    private final Predicate<UUID> bedrock; private final BiConsumer<UUID, Form<?>> forms;

    public FloodgateApi(Predicate<UUID> bedrock, BiConsumer<UUID, Form<?>> forms) { this.bedrock = bedrock; this.forms = forms; instance = this; }

    public static FloodgateApi getInstance() { return instance; }
    public boolean isFloodgatePlayer(UUID player) { return bedrock.test(player); }
    public void sendForm(UUID player, Form<?> form) { forms.accept(player, form); }
}
