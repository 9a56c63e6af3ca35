package com.dravera.cloud.desktop;

import com.google.protobuf.ByteString;
import com.dravera.cloud.desktop.internal.MessageReceiver;
import com.dravera.cloud.desktop.internal.WebSocketServer;
import com.dravera.cloud.desktop.messages.Common;
import com.dravera.cloud.desktop.messages.Desktop;
import com.dravera.cloud.desktop.messages.Myzel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides capabilities to establish cloud sessions from desktop applications.
 * <p>
 * Maintains sessions with states. Each event corresponding to a state transition will be forwarded to
 * the registered {@link EventListener}.
 * <p>
 *
 * Each session provides a method to transfer files to your application and/or send messages from the
 * desktop to your application.
 * <p>
 * Note that this class runs a local web socket server through which your
 * desktop application will communicate with Myzel.
 */
public class Session implements MessageReceiver {

    /**
     * States encapsulating the current state of the session.
     * <p>
     * States are covered by the corresponding {@link EventListener}
     * <p>
     * Process: <p>
     *                        -> INVALID
     *                        |
     *    NOT_STARTED ->  WAITING_HELLO -> WAITING_READY -> READY -> WAITING_UPLOAD
     *                                                       <-
     */
    public enum State {
        /**
         * Terminal state. start() accepts only NOT_STARTED, so an invalidated session cannot be
         * restarted and a new Session is needed.
         */
        INVALID,
        NOT_STARTED,
        WAITING_HELLO,
        WAITING_READY,
        READY,
        WAITING_UPLOAD
    }

    /*
     * Attributes
     */
    public static final int WEBSOCKET_PATH_LEN = 8;
    /**
     * Size of the read buffer, so each TransferChunk carries at most 1 MiB. For example, a 2.5 MiB
     * file is sent as chunks 0, 1 and 2 at least, with fewer bytes in the last.
     */
    public static final int MAX_CHUNK_SIZE =  (1024 * 1024);
    private static final Logger logger = LoggerFactory.getLogger(Session.class);
    private static final Common.ApiVersion API_VERSION = Common.ApiVersion.VERSION_1;

    private final EventListener eventListener;
    private final String productName;
    @Getter
    private final String webSocketPath;
    private WebSocketServer server;
    @Getter
    private State state = State.NOT_STARTED;

    /*
     * Private functions
     */

    /**
     * Creates a random sequence of characters in a max length
     *
     * @param maxLen Max number of characters in the resulting path entry
     * @return Randomly generated path
     */
    private static String randomPath(int maxLen) {
        // Builds the path segment of the WebSocket URL from 36 symbols. With 8 characters that
        // gives 36^8, about 2.8e12, possible paths.
        SecureRandom rnd = new SecureRandom();
        String values = "abcdefghijklmnopqrstuvwxyz0123456789";

        StringBuilder sb = new StringBuilder(maxLen);

        for (int i = 0; i < maxLen; i++) {
            sb.append(values.charAt(rnd.nextInt(values.length())));
        }

        return sb.toString();
    }

    /**
     * Ensures the Session has a running web socket server
     */
    private void ensureServer(SessionParams sessionParams) {
        // Only the first call creates a server. If construction or start throws, the state becomes
        // INVALID, server stays null and the error is rethrown.
        if (server == null) {
            try {
                server = new WebSocketServer(sessionParams, this, webSocketPath);
                server.start();
                // WAITING_HELLO is set only after the server is listening.
                setState(State.WAITING_HELLO);
            } catch (Exception e) {
                invalidateSession();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Invalidates a session
     */
    private void invalidateSession() {
        // The state changes before the server stops, so any message handled meanwhile fails the
        // state checks.
        setState(State.INVALID);

        if (server != null) {
            server.stop();
            server = null;
        }
    }


    /*
     * Public functions
     */
    public Session(String productName, EventListener eventListener) {
        this.productName = productName;
        this.eventListener = eventListener;
        // Fixed for the lifetime of this session; it appears in both the launch URL and
        // getServerUri.
        this.webSocketPath = randomPath(WEBSOCKET_PATH_LEN);
    }

    /**
     * Starts the session.
     * <p>
     * Will launch a browser to connect to the cloud environment.
     * The environment in the session parameters will be used as the endpoint.
     * <p>
     *
     * @return Returns reference to launched {@link Process}, else <code>null</code>
     */
    @SuppressWarnings("UnusedReturnValue")
    public Process start(@NonNull Environment environment) {
        return start(new SessionParams(environment));
    }

    /**
     * Starts the session.
     * <p>
     * Will launch a browser to connect to the cloud environment.
     * The parameters specified in SessionParams to establish the session to the cloud environment.
     * <p>
     *
     * @param sessionParams Establishes a session configuration
     * @return Returns reference to launched {@link Process}, else <code>null</code>
     */
    public Process start(@NonNull SessionParams sessionParams) {
        // A session is single-use. Any state other than NOT_STARTED, including INVALID, is
        // rejected.
        if (state != State.NOT_STARTED) {
            logger.error("Invalid to start a session which is already started");
            throw new RuntimeException("State needs to be not started in order to start the session");
        }

        ensureServer(sessionParams);
        var launchUrl = sessionParams.browserLaunchUrl(server.getPort(), webSocketPath);

        // For the simulator no browser is launched. The URL is only logged for manual connection,
        // and null is returned.
        if (sessionParams.isRunningAgainstSimulator()) {
            logger.warn("Connect to desktop with this URL in your simulator {}", launchUrl);
        } else {
            logger.debug("Launching a browser with {}", launchUrl);

            try {
                String[] command;
                String os = System.getProperty("os.name").toLowerCase();

                // Opens the URL in the default Windows browser.
                if (os.contains("win")) {
                    command = new String[]{"rundll32", "url.dll,FileProtocolHandler", launchUrl};
                } else if (os.contains("nix") || os.contains("nux")) {
                    var commandList = new ArrayList<>(Arrays.asList(
                            "google-chrome",
                            "--no-first-run",
                            "--no-default-browser-check",
                            "--enable-logging",
                            "--v=1",
                            "--user-data-dir=/tmp"
                    ));

                    // Chrome refuses to run sandboxed as root, so the sandbox is disabled for
                    // root.
                    if (System.getProperty("user.name").equalsIgnoreCase("root")) {
                        commandList.add("--no-sandbox");
                        commandList.add("--disable-dev-shm-usage");
                    }

                    // -1 means no remote debugging port.
                    if (sessionParams.getBrowserDebugPort() != -1) {
                        commandList.add(String.format("--remote-debugging-port=%d", sessionParams.getBrowserDebugPort()));
                    }

                    if (sessionParams.isHeadlessBrowser()) {
                        commandList.add("--headless");
                        commandList.add("--disable-gpu");
                    }

                    if (sessionParams.isMaximizedBrowser()) {
                        commandList.add("--start-maximized");
                    }

                    // The last element must yet again be an URL
                    commandList.add(launchUrl);

                    // String array must be converted
                    command = commandList.toArray(new String[0]);

                } else {
                    // On any other OS nothing is launched and onBrowserLaunchFailure is not
                    // called. The server keeps waiting for a connection.
                    return null;
                }

                return Runtime.getRuntime().exec(command);
            } catch (IOException e) {
                // exec fails, for example when the browser binary is absent. The listener is told
                // and null is returned, but the server keeps running.
                eventListener.onBrowserLaunchFailure();
            }
        }

        return null;
    }

    /**
     * Stops an active session.
     */
    public void stop() {
        invalidateSession();
    }

    /**
     * Creates the FileMetadata and TransferFile messages and sends them via \p messageSender.
     * Then file chunks are read, meta data is created and transferred through the underlying session via \p messageSender.
     */
    public void transferFile(MessageSender messageSender, File file) throws IOException {
        transferFile(messageSender, new FileInformation(file));
    }

    /**
     * Creates the FileMetadata and TransferFile messages and sends them via \p messageSender.
     * Then file chunks are read, meta data is created and transferred through the underlying session via \p messageSender.
     */
    public synchronized void transferFile(MessageSender messageSender, FileInformation fileInformation) throws IOException {
        // Bad arguments end the whole session, not just this transfer.
        if (messageSender == null || fileInformation == null) {
            invalidateSession();
            throw new NullPointerException("Null argument");
        }

        // Only one transfer at a time. READY becomes WAITING_UPLOAD here, and onUploadEnd sets it
        // back to READY.
        if (state != State.READY) {
            logger.error("Invalid to upload a file when session is not ready");
            invalidateSession();
            throw new RuntimeException("Cannot upload until ready");
        }
        setState(State.WAITING_UPLOAD);

        var file = fileInformation.getFile();
        if (!file.exists()) {
            logger.error("File does not exist {}", file.getAbsoluteFile());
            invalidateSession();
            throw new FileNotFoundException(file.getAbsolutePath());
        }

        var fileAuthor = fileInformation.getAuthor();
        var additionalMetadata = fileInformation.getMetadataString();
        long fileSize = file.length();
        // May return null when the type cannot be determined; the builder below falls back to
        // application/octet-stream.
        String contentType = Files.probeContentType(file.toPath());

        Desktop.FileMetadata.Builder metadataBuilder = Desktop.FileMetadata.newBuilder()
                .setName(file.getName())
                .setAuthor(fileAuthor != null ? fileAuthor : "")
                .setContentType(contentType != null ? contentType : "application/octet-stream");

        if (additionalMetadata != null) {
            metadataBuilder.setAdditionalMetadata(additionalMetadata);
        }

        // Every upload carries this fixed tag.
        metadataBuilder.addAllTags(List.of("projectsAndPrograms"));
        Desktop.FileMetadata metadata = metadataBuilder.build();

        // The size is read before the file is read. If the file changes meanwhile, the total of
        // the chunks can differ from this value.
        Desktop.TransferFile transferFile = Desktop.TransferFile.newBuilder()
                .setFileSize(fileSize)
                .setMetadata(metadata)
                .build();

        // TransferFile must precede the chunks. Chunk numbers start at 0 and increase by one per
        // message.
        messageSender.sendTransferFile(transferFile);

        int chunkNr = 0;
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] chunk = new byte[MAX_CHUNK_SIZE];
            int chunkLen = 0;

            // The loop stops at end of stream (-1). An empty file sends only TransferFile and no
            // chunks.
            while ((chunkLen = fis.read(chunk)) > 0) {
                // copyFrom copies only the bytes just read, so the buffer can be reused on the
                // next read.
                var data = ByteString.copyFrom(chunk, 0, chunkLen);
                Desktop.TransferChunk transferChunk = Desktop.TransferChunk.newBuilder()
                        .setChunk(chunkNr)
                        .setData(data)
                        .build();

                messageSender.sendTransferChunk(transferChunk);
                chunkNr++;
            }
        }
    }

    void setState(State state) {
        this.state = state;
    }

    /**
     * Returns the server URI.
     *
     * @return String
     */
    public String getServerUri() {
        return "ws://localhost:" + server.getPort() + "/desktop/" + webSocketPath;
    }

    /**
     * Returns at once when no server exists, whether it was never started or has been invalidated.
     */
    public void join() throws InterruptedException {
        if (server != null) {
            server.join();
        }
    }

    /* (non-Javadoc)
     * @see com.dravera.cloud.desktop.internal.MessageReceiver#onHello
     */
    @Override
    public void onHello(MessageSender messageSender, Myzel.Hello hello) {
        // Hello is accepted only once, right after the server starts. A repeated or late Hello
        // ends the session.
        if (state != State.WAITING_HELLO) {
            logger.error("Already received Hello");
            invalidateSession();
            return;
        }

        // The state moves before the reply is sent.
        setState(State.WAITING_READY);

        var helloBack = Desktop.Hello.newBuilder()
                .setApiVersion(API_VERSION)
                .setProductName(productName)
                .build();

        try {
            messageSender.sendHello(helloBack);
        } catch (IOException e) {
            invalidateSession();
            throw new RuntimeException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.dravera.cloud.desktop.internal.MessageReceiver#onReady
     */
    @Override
    public void onReady(MessageSender messageSender, Myzel.Ready ready) {
        // An unexpected Ready throws and leaves the state unchanged.
        if (state != State.WAITING_READY) {
            logger.error("Received read when not expecting it");
            throw new RuntimeException("Received ready when not expecting it");
        }

        // READY must be set before the listener runs, so that transferFile called inside onReady
        // passes its state check.
        setState(State.READY);
        eventListener.onReady(messageSender, this);
    }

    /* (non-Javadoc)
     * @see com.dravera.cloud.desktop.internal.MessageReceiver#onGoodbye
     */
    @Override
    public void onGoodbye(Myzel.Goodbye goodbye) {
        // Version information is optional, but any Goodbye ends the session.
        if (goodbye.hasUnsupportedVersionInfo()) {
            logger.error("Received version mismatch. Myzel does not support this version of the servlet. Min supported {}",
                    goodbye.getUnsupportedVersionInfo().getMinSupportedToolVersion());

            eventListener.onVersionMismatch(goodbye.getUnsupportedVersionInfo().getMinSupportedToolVersion());
        }

        invalidateSession();
    }

    /* (non-Javadoc)
     * @see com.dravera.cloud.desktop.internal.MessageReceiver#onUploadBegin
     */
    @Override
    public void onUploadBegin(Myzel.UploadBegin uploadBegin) {
        if (state != State.WAITING_UPLOAD) {
            logger.debug("Received upload begin when not expecting it");
            throw new RuntimeException("Received upload begin when not expecting it");
        }

        eventListener.onUploadBegin();
    }

    /* (non-Javadoc)
     * @see com.dravera.cloud.desktop.internal.MessageReceiver#onUploadProgress
     */
    @Override
    public void onUploadProgress(Myzel.UploadProgress uploadProgress) {
        if (state != State.WAITING_UPLOAD) {
            logger.debug("Received upload progress when not expecting it");
            throw new RuntimeException("Received upload progress when not expecting it");
        }

        eventListener.onUploadProgress(uploadProgress.getProgress(), uploadProgress.getMaxProgress());
    }

    /* (non-Javadoc)
     * @see com.dravera.cloud.desktop.internal.MessageReceiver#onUploadEnd
     */
    @Override
    public void onUploadEnd(Myzel.UploadEnd uploadEnd) {
        if (state != State.WAITING_UPLOAD) {
            logger.debug("Received upload end when not expecting it");
            throw new RuntimeException("Received upload end when not expecting it");
        }

        // Any status other than UPLOAD_SUCCESS is reported as an error. Either way the state
        // returns to READY, which allows another transfer.
        if (uploadEnd.getStatus() == Myzel.UploadStatus.UPLOAD_SUCCESS) {
            eventListener.onUploaded(uploadEnd.getPrn());
        } else {
            eventListener.onUploadError(uploadEnd.getErrorMessage());
        }

        setState(State.READY);
    }

    /* (non-Javadoc)
     * @see com.dravera.cloud.desktop.internal.MessageReceiver#onClose
     */
    @Override
    public void onClose() {
        // Invalidated before notifying, so the listener already sees INVALID.
        invalidateSession();
        eventListener.onClose();
    }
}
