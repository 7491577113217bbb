package com.welvelio.gui;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
import standin.StandInServer;
import standin.jarvis.JarvisTranslator;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the stand-in server with WelveLio loaded from its plugin.yml, and plays console lines on
 * it as the console does, keeping what it prints.
 */
abstract class ServerTest {
    @TempDir Path root;
    StandInServer server;
    final List<String> out = new CopyOnWriteArrayList<>();

    /** The JarvisTranslator stand-in, to read or set the state a job leaves behind. */
    JarvisTranslator jarvis() { return (JarvisTranslator) server.getPluginManager().getPlugin("JarvisTranslator"); }

    /** Files a test writes into the data folders before the server starts. */
    void prepare() throws Exception {}

    @BeforeEach void start() throws Exception { prepare(); server = new StandInServer(root, out::add); server.start(); }

    @AfterEach void stop() { server.stop(); }

    /** Plays the lines, settling after each as the console does; answers what they printed. */
    List<String> play(String... lines) {
        int from = out.size();
        for (String line : lines) { Console.run(server, line); server.settle(); }
        return List.copyOf(out.subList(from, out.size()));
    }

    /** The first printed line holding every part, failing with the printed lines when none does. */
    static String line(List<String> printed, String... parts) {
        for (String line : printed) if (List.of(parts).stream().allMatch(line::contains)) return line;
        return fail("No line with " + List.of(parts) + " in:\n" + String.join("\n", printed));
    }

    static void none(List<String> printed, String part) {
        assertTrue(printed.stream().noneMatch(l -> l.contains(part)), () -> "Unexpected " + part + " in:\n" + String.join("\n", printed));
    }
}
