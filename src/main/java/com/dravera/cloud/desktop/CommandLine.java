/*
 * Command-line uploader for a single file. It parses the flags into Params, starts a Session for
 * the named application, and sends the file from the listener's onReady callback. onUploaded
 * records the returned PRN, and onUploadError exits with status 1. main waits in session.join,
 * then prints PRN=<value> and exits 0, or exits 1 if no PRN was recorded.
 */
package com.dravera.cloud.desktop;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class CommandLine {
    /**
     * Prints the option list and ends the process with status 1. The flag handlers rely on this
     * before reading the argument after a flag.
     */
    private static void usage(){
        System.out.println("Usage:");
        System.out.println("  --appName <application name>\n\t\tRequired. Indicates name of desktop application");
        System.out.println("  --file <file-to-upload>\n\t\tRequired. File path to upload");
        System.out.println("  --prn <prn>\n\t\tOptional. The PRN to initiate an upload against");
        System.out.println("  --environment <environment>\n\t\tOptional. Environment to interact with (simulator,dev-test,integration,pre-production,production)");
        System.out.println("  --metadata <metadata-file>\n\t\tOptional. JSON file of additional metadata");
        System.exit(1);
    }

    /**
     * Holds the parsed flag values. environment defaults to PRODUCTION, and every other field
     * stays null unless its flag appears.
     */
    static class Params {
        Environment environment = Environment.PRODUCTION;
        String appName;
        String prn;
        File file;
        JSONObject metadata;
    }

    public static void main(String[] args) {

        Params params = new Params();

        // Each value-taking flag first checks that another argument follows, then advances i past
        // its value. A repeated flag overwrites the earlier value, and a bare argument not
        // starting with -- is skipped.
        for (int i = 0; i<args.length; i++) {
            if ("--appName".equals(args[i])) {
                if (i == args.length-1){
                    System.err.println("Missing application name");
                    usage();
                }
                i++;
                params.appName = args[i];
            } else if ("--prn".equals(args[i])) {
                if (i == args.length-1){
                    System.err.println("Missing PRN");
                    usage();
                }
                i++;
                params.prn = args[i];
            } else if ("--environment".equals(args[i])) {
                if (i == args.length-1){
                    System.err.println("Missing environment (simulator,dev-test,integration,pre-production,production)");
                    usage();
                }
                i++;
                // Normalises the name to a constant, so dev-test becomes DEV_TEST. An unknown name
                // makes valueOf throw IllegalArgumentException, which is not caught here.
                params.environment = Environment.valueOf(args[i].toUpperCase().replace('-', '_').trim());
            } else if (args[i].equals("--file")) {
                if (i == args.length-1){
                    System.err.println("Missing file path");
                    usage();
                }
                params.file = new File(args[++i]);
            } else if (args[i].equals("--metadata")) {
                if (i == args.length-1){
                    System.err.println("Missing json file");
                    usage();
                }

                try {
                    i++;
                    // The metadata file is read and parsed as UTF-8 JSON immediately. A read
                    // failure exits through usage, while malformed JSON throws from the JSONObject
                    // constructor.
                    byte[] buffer = Files.readAllBytes(Paths.get(args[i]));
                    params.metadata = new JSONObject(new String(buffer, StandardCharsets.UTF_8));
                } catch (IOException e) {
                    System.err.println("Error reading JSON file");
                    usage();
                }
            } else if (args[i].startsWith("--")) {
                System.err.println("Unrecognized argument " + args[i]);
                usage();
            }
        }

        // Required flags are checked only after the whole loop, so flags may appear in any order.
        if (params.appName == null) {
            System.err.println("Missing application name --appName <application name>");
            usage();
        }

        if (params.file == null) {
            System.err.println("Missing file path to upload --file < file path>");
            usage();
        }

        // Holder the anonymous listener can write to, since it cannot assign a local variable. Its
        // value stays null if no upload succeeded.
        var uploadedPRN = new AtomicReference<String>();

        Session session = new Session(params.appName, new EventListener() {
            // Session calls this after moving to READY, which is the only state in which
            // transferFile accepts a file.
            @Override
            public void onReady(MessageSender messageSender, Session cloudSession) {
                try {
                    var fileInformation = new FileInformation(params.file);
                    if (params.metadata != null) {
                        fileInformation.setMetaData(params.metadata);
                    }
                    cloudSession.transferFile(messageSender, fileInformation);
                } catch (IOException e) {
                    System.err.println("Error: reading/transferring file " + params.file);
                    System.exit(1);
                }
            }

            @Override
            public void onUploadError(String errorMessage){
                System.err.println("Error: uploading file " + params.file + ": " + errorMessage);
                System.exit(1);
            }

            @Override
            public void onUploaded(String prn) {
                uploadedPRN.set(prn);
            }
        });


        var sessionParams = new SessionParams(params.environment);
        if (params.prn != null) {
            sessionParams.setPrn(params.prn);
        }

        session.start(sessionParams);

        try {
            // Blocks until the session's server finishes. If there is no server, it returns at
            // once.
            session.join();
        } catch (InterruptedException e) {
            System.err.println("Error: Session ended with interrupted exception");
            System.exit(1);
        }

        // Reached when the session ended without an onUploaded call, for example after a close or
        // a version mismatch.
        if (uploadedPRN.get() == null) {
            System.err.println("Error: Session ended with nothing happening");
            System.exit(1);
        }

        System.out.println("PRN=" + uploadedPRN.get());
        System.exit(0);
    }
}
