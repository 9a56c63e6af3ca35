/*
 * Starts CommandLine as a child JVM with the test's own class path, then judges it by its merged
 * output, its exit code and the files that end up in the store folder. start returns at once, and
 * finish waits for the end and checks the exit code, so each start is followed by one finish. The
 * browser side is reached in two ways. The first upload test runs stubs/google-chrome itself with
 * the URL read from the output. The PRN and refusal tests put the stubs folder first on PATH, so a
 * browser started by CommandLine through PATH is that script.
 */
package com.dravera.cloud.desktop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs CommandLine as its user does, in a JVM of its own, since it ends with System.exit. The
 * cloud application on the other side is the stand-in of stubs/, started by stubs/google-chrome.
 */
class CommandLineTest {

    /**
     * Made absolute because it is handed to other processes and joined into PATH, where a relative
     * folder would depend on their working directory.
     */
    private static final String STUBS = new File("stubs").getAbsolutePath();

    @TempDir
    Path temp;

    /**
     * The child runs the same java binary and class path as this test, so it sees CommandLine and
     * its libraries as built here. Entries of environment are added to the inherited environment
     * and replace only the variables they name, such as PATH. Merging stderr into stdout lets
     * finish read both from one stream.
     */
    static Process start(Map<String, String> environment, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                CommandLine.class.getName()));
        command.addAll(List.of(args));
        var builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().putAll(environment);
        return builder.start();
    }

    /** Returns the rest of the program's output, stdout and stderr together. */
    static String finish(Process process, int expectedExitCode) throws Exception {
        // waitFor returns false after 60 seconds instead of waiting on, so a hung program fails
        // here; the output becomes the failure message of the exit-code check.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "CommandLine did not end");
        var output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(expectedExitCode, process.exitValue(), output);
        return output;
    }

    /** Reads the program's output up to the end of the first line that holds text. */
    static String readLine(InputStream output, String text) throws IOException {
        var line = new StringBuilder();
        // Reads one byte at a time with no buffer, so whatever follows the matching line stays in
        // the stream for finish. Each byte becomes one char, which suits ASCII text only. A last
        // line with no final newline is never checked, so a match there still ends in the
        // AssertionError.
        for (int c; (c = output.read()) != -1; ) {
            if (c != '\n') {
                line.append((char) c);
            } else if (line.indexOf(text) >= 0) {
                return line.toString();
            } else {
                line.setLength(0);
            }
        }
        throw new AssertionError("Never printed " + text);
    }

    @Test
    void argumentErrorsPrintUsageAndExit1() throws Exception {
        var file = new File("pom.xml").getPath();
        // No --appName, no --file, --file without its value, and an unknown --colour option;
        // pom.xml exists in the working directory, so the file itself is never the cause.
        String[][] cases = {
                {"--file", file},
                {"--appName", "Demo"},
                {"--appName", "Demo", "--file"},
                {"--appName", "Demo", "--file", file, "--colour", "red"},
        };
        for (String[] args : cases) {
            var output = finish(start(Map.of(), args), 1);
            assertTrue(output.contains("Usage:"), String.join(" ", args) + " gave " + output);
        }
    }

    @Test
    void uploadsAFileInChunksWithItsMetadataToTheSimulator() throws Exception {
        // Two full chunks and 12345 bytes more, so the upload takes three chunks, the last one
        // short; the fixed seed gives the same non-zero content on every run.
        var content = new byte[2 * Session.MAX_CHUNK_SIZE + 12345];
        new Random(7).nextBytes(content);
        var file = Files.write(temp.resolve("plant.bin"), content);
        var metadata = new JSONObject().put("projectName", "Plant").put("author", "Ann")
                .put("lastModifiedDate", "2026-12-01T10:15:30Z");
        var metadataFile = Files.writeString(temp.resolve("metadata.json"), metadata.toString());
        var store = temp.resolve("store");

        // PATH is left as it is here; the test itself launches the browser with the URL that
        // CommandLine prints.
        var commandLine = start(Map.of(), "--appName", "Demo", "--file", file.toString(),
                "--metadata", metadataFile.toString(), "--environment", "simulator");
        var line = readLine(commandLine.getInputStream(), "Connect to desktop with this URL");
        var browser = new ProcessBuilder(STUBS + "/google-chrome", line.substring(line.indexOf("http://")));
        // The store folder is given to the browser process, which is the one that writes the
        // files.
        browser.environment().put("CLOUD_STUB_STORE", store.toString());
        // This process only ends after its session has closed, so the upload is over before
        // CommandLine's exit code is checked.
        assertTrue(browser.start().waitFor(60, TimeUnit.SECONDS));

        // With no --prn, the PRN is the asset root followed by the file name.
        assertTrue(finish(commandLine, 0).contains("PRN=prn:assetmanagement:asset/plant.bin\n"));
        assertArrayEquals(content, Files.readAllBytes(store.resolve("plant.bin")));
        var stored = new JSONObject(Files.readString(store.resolve("plant.bin.metadata.json")));
        // additionalMetadata must hold every field of the metadata file, and its author also
        // appears as the stored top-level author.
        assertTrue(metadata.similar(stored.getJSONObject("additionalMetadata")), stored.toString());
        assertEquals("Ann", stored.getString("author"));
    }

    @Test
    void uploadsUnderTheAssetOfAPrnThroughTheBrowser() throws Exception {
        var store = temp.resolve("store");
        // The stubs folder comes first on PATH, joined with the Unix separator. CLOUD_STUB_STORE
        // is set on CommandLine so that any browser it starts inherits it.
        var commandLine = start(Map.of("PATH", STUBS + ":" + System.getenv("PATH"), "CLOUD_STUB_STORE", store.toString()),
                "--appName", "Demo", "--file", "pom.xml", "--environment", "local",
                "--prn", "prn:assetmanagement:asset/plant/line1");

        // The asset path of --prn, plant/line1, becomes both the folder in the store and the
        // prefix of the returned PRN.
        assertTrue(finish(commandLine, 0).contains("PRN=prn:assetmanagement:asset/plant/line1/pom.xml\n"));
        assertArrayEquals(Files.readAllBytes(Path.of("pom.xml")), Files.readAllBytes(store.resolve("plant/line1/pom.xml")));
    }

    @Test
    void uploadRefusedByTheApplicationPrintsTheErrorAndExits1() throws Exception {
        // The application cannot store anything under a regular file.
        var store = Files.createFile(temp.resolve("store"));
        // Creating folders under a regular file fails, so the application answers with a failure
        // and CommandLine prints that message after its own prefix.
        var commandLine = start(Map.of("PATH", STUBS + ":" + System.getenv("PATH"), "CLOUD_STUB_STORE", store.toString()),
                "--appName", "Demo", "--file", "pom.xml", "--environment", "local");

        assertTrue(finish(commandLine, 1).contains("Error: uploading file pom.xml: Cannot store pom.xml"));
    }
}
