/*
 * Receives binary protobuf messages from the browser over one WebSocket, enforces an inactivity
 * timeout between messages, and hands each recognised message to the shared MessageReceiver. Each
 * incoming frame is parsed, timed against the previous one, then routed by which field is set;
 * Ping is answered here directly. Replies go back through a small MessageSender wrapper around the
 * Jetty session, which is also passed to the receiver on Hello and Ready so it can answer later.
 */
package com.dravera.cloud.desktop.internal;

import com.dravera.cloud.desktop.MessageSender;
import com.dravera.cloud.desktop.messages.Desktop.Hello;
import com.dravera.cloud.desktop.messages.Desktop.MessageFromDesktop;
import com.dravera.cloud.desktop.messages.Desktop.Pong;
import com.dravera.cloud.desktop.messages.Desktop.Timeout;
import com.dravera.cloud.desktop.messages.Desktop.TransferChunk;
import com.dravera.cloud.desktop.messages.Desktop.TransferFile;
import com.dravera.cloud.desktop.messages.Myzel.MessageFromMyzel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.Instant;

import lombok.NonNull;
import lombok.val;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketOpen;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The WebSocket for the connection from the browser.
 * Once the Session is over, the DesktopWebSocket will receive onClose.
 */
@WebSocket
public class DesktopWebSocket {

    private final static Logger logger = LoggerFactory.getLogger(MessageSender.class);

    /**
     * Read and replaced only in onMessage, so it always holds the arrival time of the latest
     * message, or the construction time before any.
     */
    private Instant lastActivity;
    private final Duration inactivityTimeout;
    private final MessageReceiver messageReceiver;

    public DesktopWebSocket(final @NonNull MessageReceiver messageReceiver, final @NonNull Duration inactivityTimeout)
    {
        this.messageReceiver = messageReceiver;
        // The timeout is measured from the last message received, or from construction, i.e. the
        // accepted upgrade, until the first one.
        lastActivity = Instant.now();
        this.inactivityTimeout = inactivityTimeout;
    }

    /**
     * Only logs; the inactivity clock already started in the constructor.
     */
    @OnWebSocketOpen
    public void onConnect(Session session) {
        logger.debug("onConnect()");
    }

    @OnWebSocketClose
    public void onClose(int statusCode, String reason) {
        logger.debug("onClose({}, {})", statusCode, reason);
        // Forwarded for every close, whatever the status code, including the close this class
        // starts after a timeout.
        messageReceiver.onClose();
    }

    @OnWebSocketError
    public void onError(Throwable cause) {
    }

    @OnWebSocketMessage
    public void onMessage(final Session session, final InputStream stream) throws IOException {
        // Parsed outside the try, so a malformed frame throws IOException back to Jetty instead of
        // reaching the error log below.
        val msg = MessageFromMyzel.parseFrom(stream);
        try {
            // A fresh wrapper per message, but every one wraps the same session, so senders kept
            // by the receiver stay usable.
            val sender = new DesktopMessageSender(session);
            final Instant now = Instant.now();
            final Instant last = lastActivity;
            // Updated before the check, so even a message that triggers the timeout resets the
            // clock.
            lastActivity = now;
            // Checked before dispatch: a message that comes after a silence longer than the
            // timeout, Ping included, is answered with Timeout and the session is closed.
            if (Duration.between(last, now).compareTo(inactivityTimeout) > 0) {
                logger.warn("Session has timed out from inactivity");
                sender.sendMessage(MessageFromDesktop.newBuilder().setTimeout(Timeout.newBuilder().build()).build());
                session.close();
            } else if (msg.hasHello()) {
                logger.debug("Received Hello");
                messageReceiver.onHello(sender, msg.getHello());
            } else if (msg.hasReady()) {
                logger.debug("Received Ready");
                messageReceiver.onReady(sender, msg.getReady());
            } else if (msg.hasGoodbye()) {
                logger.debug("Received Goodbye reason {}", msg.getGoodbye().getReason());
                messageReceiver.onGoodbye(msg.getGoodbye());
            } else if (msg.hasUploadBegin()) {
                logger.debug("Received UploadBegin");
                messageReceiver.onUploadBegin(msg.getUploadBegin());
            } else if (msg.hasUploadProgress()) {
                logger.debug("Received UploadProgress");
                messageReceiver.onUploadProgress(msg.getUploadProgress());
            } else if (msg.hasUploadEnd()) {
                logger.debug("Received UploadEnd");
                messageReceiver.onUploadEnd(msg.getUploadEnd());
            } else if (msg.hasPing()) {
                // Ping never reaches the receiver; its only effect is the Pong and the reset of
                // lastActivity above.
                logger.trace("Received Ping");
                sender.sendMessage(MessageFromDesktop.newBuilder().setPong(Pong.newBuilder().build()).build());
            }
        } catch (final Exception e) {
            // Covers receiver and send failures; the exception is only logged and the connection
            // stays open.
            logger.error("Caught exception while processing message", e);
        }
    }

    /**
     * Implements MessageSender by wrapping each typed message in a MessageFromDesktop envelope and
     * funnelling it through sendMessage.
     */
    private record DesktopMessageSender(Session session) implements MessageSender {

        @Override
        public void sendHello(final Hello hello) throws IOException {
            logger.debug("Sending hello");
            sendMessage(MessageFromDesktop.newBuilder().setHello(hello).build());
        }

        @Override
        public void sendTransferFile(final TransferFile transferFile) throws IOException {
            logger.debug("Sending transferFile for file {}", transferFile.getMetadata().getName());
            sendMessage(MessageFromDesktop.newBuilder().setTransferFile(transferFile).build());
        }

        @Override
        public void sendTransferChunk(final TransferChunk transferChunk) throws IOException {
            logger.debug("Sending transferChunk {}, size {}", transferChunk.getChunk(), transferChunk.getData().size());
            sendMessage(MessageFromDesktop.newBuilder().setTransferChunk(transferChunk).build());
        }

        @Override
        public void sendMessage(final MessageFromDesktop message) throws IOException {
            // The whole envelope is serialised into one array and sent as a single binary frame.
            ByteBuffer bytes = ByteBuffer.wrap(message.toByteArray());
            // Sends asynchronously; the method returns without waiting for the frame to be
            // written, so no write error is thrown here.
            session.sendBinary(bytes, new Callback() {
            });
        }
    }
}
