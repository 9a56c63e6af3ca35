package com.dravera.cloud.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Runs CommandLine as its user does, in a JVM of its own, since it ends with System.exit.
 */
class CommandLineTest {

    static Process start(String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                CommandLine.class.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).start();
    }

    static String finish(Process process, int expectedExitCode) throws Exception {
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "CommandLine did not end");
        assertEquals(expectedExitCode, process.exitValue());
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void argumentErrorsPrintUsageAndExit1() throws Exception {
        var file = new File("pom.xml").getPath();
        String[][] cases = {
                {"--file", file},
                {"--appName", "Demo"},
                {"--appName", "Demo", "--file"},
                {"--appName", "Demo", "--file", file, "--colour", "red"},
        };
        for (String[] args : cases) {
            var output = finish(start(args), 1);
            assertTrue(output.startsWith("Usage:"), String.join(" ", args) + " gave " + output);
        }
    }
}
