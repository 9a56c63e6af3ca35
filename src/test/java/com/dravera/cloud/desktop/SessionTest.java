/*
 * Each test starts its own Session on localhost and drives it from the browser's side through one
 * shared WebSocketClient. The listener turns every callback into a short string on events, so
 * nextEvent checks both what was reported and in which order. The MessageSender handed to onReady
 * is kept in sender for the transfers. Page gathers the decoded messages the desktop sends and
 * counts down a latch when the desktop closes the socket. Every wait, for a message, an event or a
 * close, gives up after ten seconds.
 */
package com.dravera.cloud.desktop;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravera.cloud.desktop.messages.Common;
import com.dravera.cloud.desktop.messages.Desktop;
import com.dravera.cloud.desktop.messages.Myzel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketOpen;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The session's rules, through Session as a desktop application uses it, with a plain WebSocket
 * client on localhost as the page in the browser.
 */
class SessionTest {

    /**
     * Shared by several tests; it is never changed, and each send builds a fresh message from it.
     */
    private static final Myzel.MessageFromMyzel.Builder PING =
            Myzel.MessageFromMyzel.newBuilder().setPing(Myzel.Ping.getDefaultInstance());

    /**
     * Started once for the whole class and stopped after the last test; each test opens its own
     * connections on it.
     */
    private static WebSocketClient client;

    @TempDir
    Path temp;

    /**
     * Listener callbacks come from the session's threads, so the events reach the test thread
     * through a blocking queue.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Holds the sender of the latest onReady, which can belong to another session than the one a
     * test started first.
     */
    private final AtomicReference<MessageSender> sender = new AtomicReference<>();
    private final EventListener listener = new EventListener() {
        @Override
        public void onVersionMismatch(Common.ApiVersion minSupportedToolVersion) {
            events.add("mismatch " + minSupportedToolVersion);
        }

        @Override
        public void onReady(MessageSender messageSender, Session cloudSession) {
            sender.set(messageSender);
            // The state is read inside the callback, so "ready READY" in ready() shows that
            // Session is already READY when it calls onReady.
            events.add("ready " + cloudSession.getState());
        }

        @Override
        public void onUploadBegin() {
            events.add("begin");
        }

        @Override
        public void onUploadProgress(long current, long max) {
            events.add("progress " + current + "/" + max);
        }

        @Override
        public void onUploaded(String prn) {
            events.add("uploaded " + prn);
        }

        @Override
        public void onUploadError(String errorMessage) {
            events.add("error " + errorMessage);
        }

        @Override
        public void onClose() {
            events.add("close");
        }
    };

    /** The page's side of the socket: what it receives, and whether it was closed. */
    @WebSocket
    public static class Page {
        /**
         * Filled from the client's threads and drained by next, in arrival order.
         */
        private final BlockingQueue<Desktop.MessageFromDesktop> received = new LinkedBlockingQueue<>();
        private final CountDownLatch closed = new CountDownLatch(1);
        private org.eclipse.jetty.websocket.api.Session socket;

        @OnWebSocketOpen
        public void onOpen(org.eclipse.jetty.websocket.api.Session socket) {
            this.socket = socket;
        }

        @OnWebSocketMessage
        public void onMessage(InputStream stream) throws IOException {
            // Each binary message is parsed as one whole MessageFromDesktop.
            received.add(Desktop.MessageFromDesktop.parseFrom(stream));
        }

        @OnWebSocketClose
        public void onClose(int statusCode, String reason) {
            closed.countDown();
        }

        void send(Myzel.MessageFromMyzel.Builder message) {
            // The send is not awaited and its outcome is not checked; tests learn that a message
            // arrived only from the answer or event it causes.
            socket.sendBinary(ByteBuffer.wrap(message.build().toByteArray()), Callback.NOOP);
        }

        Desktop.MessageFromDesktop next() throws InterruptedException {
            var message = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(message, "The desktop sent nothing");
            return message;
        }

        void awaitClose() throws InterruptedException {
            assertTrue(closed.await(10, TimeUnit.SECONDS), "The desktop did not close the socket");
        }
    }

    @BeforeAll
    static void startClient() throws Exception {
        client = new WebSocketClient();
        // A chunk's data takes up to MAX_CHUNK_SIZE bytes and the message around it adds a few
        // more, so the limit is twice that size.
        client.setMaxBinaryMessageSize(2 * Session.MAX_CHUNK_SIZE);
        client.start();
    }

    @AfterAll
    static void stopClient() throws Exception {
        client.stop();
    }

    /**
     * Uses the session's default parameters; the timeout tests pass their own SessionParams
     * instead.
     */
    private Session start(Environment environment) {
        var session = new Session("Demo", listener);
        session.start(environment);
        return session;
    }

    private static Page connect(Session session, String origin) throws Exception {
        var page = new Page();
        // With origin null the request carries no Origin header. A refused upgrade shows up as an
        // ExecutionException from get, which the origin test relies on.
        var request = new ClientUpgradeRequest();
        if (origin != null) {
            request.setHeader("Origin", origin);
        }
        client.connect(page, URI.create(session.getServerUri()), request).get(10, TimeUnit.SECONDS);
        return page;
    }

    private String nextEvent() throws InterruptedException {
        var event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull(event, "The listener heard nothing");
        return event;
    }

    /** Connects to a simulator session and takes it through Hello, answered, and Ready. */
    private Page ready(Session session) throws Exception {
        // No Origin header, which the simulator accepts. The page opens with Hello, and the
        // desktop answers with its API version and the application name given to Session. Ready
        // from the page then leads to onReady.
        var page = connect(session, null);
        page.send(Myzel.MessageFromMyzel.newBuilder().setHello(Myzel.Hello.getDefaultInstance()));
        var hello = page.next().getHello();
        assertEquals(Common.ApiVersion.VERSION_1, hello.getApiVersion());
        assertEquals("Demo", hello.getProductName());
        page.send(Myzel.MessageFromMyzel.newBuilder().setReady(Myzel.Ready.getDefaultInstance()));
        assertEquals("ready READY", nextEvent());
        return page;
    }

    @Test
    void handshakeAnswersHelloThenReadyAndEndsOnASecondHello() throws Exception {
        var session = start(Environment.SIMULATOR);
        var page = ready(session);
        assertNotNull(sender.get());

        // A second Hello after the handshake is not accepted: the desktop closes the socket and
        // the session becomes INVALID.
        page.send(Myzel.MessageFromMyzel.newBuilder().setHello(Myzel.Hello.getDefaultInstance()));
        page.awaitClose();
        assertEquals(Session.State.INVALID, session.getState());
    }

    @Test
    void originsAreCheckedPerEnvironmentAndOnlyOneConnectionIsAccepted() throws Exception {
        // LOCAL accepts only its own localhost origin and refuses a foreign origin or none at all.
        connect(start(Environment.LOCAL), "http://localhost:3001");
        assertThrows(ExecutionException.class, () -> connect(start(Environment.LOCAL), "http://example.com"));
        assertThrows(ExecutionException.class, () -> connect(start(Environment.LOCAL), null));

        // PRODUCTION accepts its https host and a subdomain of it, but not a host that merely ends
        // with the same letters, nor a local origin.
        connect(start(Environment.PRODUCTION), "https://cloud.vendor.example");
        connect(start(Environment.PRODUCTION), "https://dev-test.cloud.vendor.example");
        assertThrows(ExecutionException.class, () -> connect(start(Environment.PRODUCTION), "https://xcloud.vendor.example"));
        assertThrows(ExecutionException.class, () -> connect(start(Environment.PRODUCTION), "http://localhost:3001"));

        // SIMULATOR accepts any origin, but one session still takes only one connection.
        var simulator = start(Environment.SIMULATOR);
        connect(simulator, "http://example.com");
        assertThrows(ExecutionException.class, () -> connect(simulator, "http://example.com"));
    }

    @Test
    void pingsKeepTheSessionOpenPastTheInactivityTimeoutAndSilenceClosesIt() throws Exception {
        var session = new Session("Demo", listener);
        // An inactivity timeout of two seconds.
        session.start(new SessionParams(Environment.SIMULATOR, Duration.ofSeconds(2)));
        var page = connect(session, null);
        // Each wait is shorter than the timeout, but together they outlast it.
        for (int i = 0; i < 3; i++) {
            // Each Pong shows that the Ping was handled, and the Ping restarts the timeout: three
            // waits of 1.2 s add up to 3.6 s, past the 2 s timeout, yet the socket stays open.
            page.send(PING);
            assertTrue(page.next().hasPong());
            Thread.sleep(1200);
        }
        // With no more pings, the desktop closes the socket once the timeout passes and the
        // listener hears onClose.
        page.awaitClose();
        assertEquals("close", nextEvent());
    }

    @Test
    void withNoConnectionWithinTheTimeoutTheSessionCloses() throws Exception {
        var session = new Session("Demo", listener);
        // A one-second timeout and no page at all.
        session.start(new SessionParams(Environment.SIMULATOR, Duration.ofSeconds(1)));
        // join returns once the session has ended; assertTimeoutPreemptively fails the test if
        // that takes over ten seconds instead of letting it hang.
        assertTimeoutPreemptively(Duration.ofSeconds(10), session::join);
        assertEquals("close", nextEvent());
    }

    @Test
    void goodbyeWithUnsupportedVersionReportsTheMinimumAndEnds() throws Exception {
        var session = start(Environment.SIMULATOR);
        var page = connect(session, null);
        // A Goodbye carrying UnsupportedVersionInfo reaches the listener as onVersionMismatch with
        // the minimum version. The session then closes the socket and becomes INVALID.
        page.send(Myzel.MessageFromMyzel.newBuilder().setGoodbye(Myzel.Goodbye.newBuilder()
                .setUnsupportedVersionInfo(Myzel.UnsupportedVersionInfo.newBuilder()
                        .setMinSupportedToolVersion(Common.ApiVersion.VERSION_1))));
        assertEquals("mismatch VERSION_1", nextEvent());
        page.awaitClose();
        assertEquals(Session.State.INVALID, session.getState());
    }

    @Test
    void uploadEventsReachTheListenerAndTheSessionIsReadyAgain() throws Exception {
        var session = start(Environment.SIMULATOR);
        var page = ready(session);
        // MAX_CHUNK_SIZE + 1 zero bytes: TransferFile comes first, then chunk 0 with
        // MAX_CHUNK_SIZE bytes and chunk 1 with the one byte left.
        var file = Files.write(temp.resolve("a.bin"), new byte[Session.MAX_CHUNK_SIZE + 1]).toFile();

        session.transferFile(sender.get(), file);
        assertEquals(file.length(), page.next().getTransferFile().getFileSize());
        var chunk = page.next().getTransferChunk();
        assertEquals(0, chunk.getChunk());
        assertEquals(Session.MAX_CHUNK_SIZE, chunk.getData().size());
        chunk = page.next().getTransferChunk();
        assertEquals(1, chunk.getChunk());
        assertEquals(1, chunk.getData().size());

        // The page reports begin, progress 5 of 10 and success, and the listener hears them in
        // that order, with the PRN from UploadEnd.
        page.send(Myzel.MessageFromMyzel.newBuilder().setUploadBegin(Myzel.UploadBegin.getDefaultInstance()));
        page.send(Myzel.MessageFromMyzel.newBuilder().setUploadProgress(Myzel.UploadProgress.newBuilder()
                .setProgress(5).setMaxProgress(10)));
        page.send(Myzel.MessageFromMyzel.newBuilder().setUploadEnd(Myzel.UploadEnd.newBuilder()
                .setStatus(Myzel.UploadStatus.UPLOAD_SUCCESS).setPrn("prn:assetmanagement:asset/a.bin")));
        assertEquals("begin", nextEvent());
        assertEquals("progress 5/10", nextEvent());
        assertEquals("uploaded prn:assetmanagement:asset/a.bin", nextEvent());
        // Messages are handled in order: once Ping is answered, UploadEnd has been handled.
        page.send(PING);
        assertTrue(page.next().hasPong());
        // After a successful UploadEnd the session is READY again, so the next transferFile is
        // allowed.
        assertEquals(Session.State.READY, session.getState());

        // The second transfer's messages stay unread in the page's queue; only the failure matters
        // here, reported through onUploadError with the page's error text.
        session.transferFile(sender.get(), file);
        page.send(Myzel.MessageFromMyzel.newBuilder().setUploadEnd(Myzel.UploadEnd.newBuilder()
                .setStatus(Myzel.UploadStatus.UPLOAD_FAILURE).setErrorMessage("Disk full")));
        assertEquals("error Disk full", nextEvent());
    }

    @Test
    void transferBeforeReadyOrOfAMissingFileThrowsAndEndsTheSession() throws Exception {
        var session = start(Environment.SIMULATOR);
        var page = ready(session);
        // Ten bytes make a single chunk, so sendTransferChunk below runs once.
        var file = Files.write(temp.resolve("a.bin"), new byte[10]).toFile();
        // While the chunks are still being sent, UploadBegin reaches the listener and a second
        // transfer is refused.
        session.transferFile(new MessageSender() {
            public void sendHello(Desktop.Hello hello) {
            }

            // Forwards to the session's own sender so the page still gets TransferFile; sendHello
            // and sendMessage do nothing.
            public void sendTransferFile(Desktop.TransferFile transferFile) throws IOException {
                sender.get().sendTransferFile(transferFile);
            }

            public void sendTransferChunk(Desktop.TransferChunk transferChunk) {
                // Runs while transferFile is still sending. The page's UploadBegin reaches the
                // listener meanwhile, so incoming messages are handled on a thread other than the
                // one sending chunks.
                page.send(Myzel.MessageFromMyzel.newBuilder().setUploadBegin(Myzel.UploadBegin.getDefaultInstance()));
                // assertDoesNotThrow wraps nextEvent because sendTransferChunk declares no
                // InterruptedException.
                assertEquals("begin", assertDoesNotThrow(() -> nextEvent()));
                assertThrows(RuntimeException.class, () -> session.transferFile(sender.get(), file));
            }

            public void sendMessage(Desktop.MessageFromDesktop message) {
            }
        }, file);
        // Even though assertThrows caught the refusal, the session has ended: it is INVALID and
        // the listener heard onClose.
        assertEquals(Session.State.INVALID, session.getState());
        assertEquals("close", nextEvent());

        var other = start(Environment.SIMULATOR);
        // ready replaces sender with this session's sender, which the next line uses.
        ready(other);
        // A file that does not exist throws FileNotFoundException and also leaves the session
        // INVALID.
        assertThrows(FileNotFoundException.class, () -> other.transferFile(sender.get(), new File(temp.toFile(), "missing")));
        assertEquals(Session.State.INVALID, other.getState());
    }
}
