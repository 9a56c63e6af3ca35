/*
 * Runs an embedded Jetty server bound to localhost that serves one WebSocket endpoint at /desktop/
 * plus the given path, for a single browser session. Callers construct it, call start, then may
 * join, and end with stop; start reads the port only after the server is up. Each upgrade request
 * is checked against its Origin header, and only the first authorised one gets a DesktopWebSocket
 * sharing this server's MessageReceiver and timeout. A one-shot timer started in start calls the
 * receiver's onClose if no authorised upgrade arrives within the inactivity timeout; the upgrade
 * creator cancels it, and stop cancels it too.
 */
package com.dravera.cloud.desktop.internal;

import com.dravera.cloud.desktop.SessionParams;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.NonNull;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeResponse;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketCreator;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServletFactory;
import org.eclipse.jetty.ee10.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates our web server as well as the functionality to start and stop it.
 * If no client has connected within the inactivity period, the message receiver is notified via onClose.
 */
public class WebSocketServer {

    private final static Logger logger = LoggerFactory.getLogger(WebSocketServer.class);

    private Server server;

    private final MessageReceiver messageReceiver;
    private final String webSocketPath;
    private final SessionParams sessionParams;
    private boolean createdWebSocket = false;
    /**
     * Daemon threads, so a pending timeout task does not keep the JVM alive.
     */
    private final ThreadFactory tf = new DaemonFactory();
    /**
     * One thread is enough because only the single initial-connection timer is ever scheduled.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, tf);
    /**
     * Set in start, and set back to null once the first authorised upgrade cancels it.
     */
    private ScheduledFuture<?> initialConnectionInactivityTimeout;
    @Getter
    private int port = -1;

    public WebSocketServer(final @NonNull SessionParams sessionParams,
                           final @NonNull MessageReceiver messageReceiver,
                           final @NonNull String webSocketPath)
    {
        this.sessionParams = sessionParams;
        this.messageReceiver = messageReceiver;
        server = new Server();
        this.webSocketPath = webSocketPath;
        // The hook stops the server at JVM exit even if stop was never called; safeStop leaves
        // server and scheduler untouched.
        Runtime.getRuntime().addShutdownHook(new Thread(this::safeStop));
    }

    private void safeStop()
    {
        try {
            if (server != null) {
                server.stop();
            }
        } catch (Exception somethingBad) {
            // we don't care.
        }
    }

    /**
     * Must run once, before stop: stop sets server to null, so a later start fails.
     */
    public void start() throws Exception
    {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        server.addConnector(connector);

        ServletContextHandler handler = createServlet();
        server.setHandler(handler);

        server.start();
        // The bound port is only known after server.start, so it is read here rather than when the
        // connector is created.
        port = connector.getLocalPort();
        logger.debug("WebSocket Server started on port {}", connector.getLocalPort());
        Duration inactivityTimeout = sessionParams.getInactivityTimeout();
        logger.debug("Listening for up to {} seconds for a connection from MLP", inactivityTimeout.getSeconds());
        // Scheduled in whole seconds via getSeconds, so a 90.5 second timeout fires after 90
        // seconds.
        initialConnectionInactivityTimeout = scheduler.schedule(() -> {
            logger.warn("Server was terminated because no connection was detected in the inactivity period");
            messageReceiver.onClose();
        }, inactivityTimeout.getSeconds(), TimeUnit.SECONDS);
    }

    /**
     * Synchronized and repeatable: after the first call server is null, so later calls only
     * re-cancel and re-shutdown.
     */
    public synchronized void stop()
    {
        try {
            if (server != null) {
                server.stop();
                logger.debug("Stopped websocket server");
                server = null;
            }
        } catch (Exception somethingBad) {
            // we don't care
        }
        if (initialConnectionInactivityTimeout != null) {
            // Passing false lets an onClose already running finish without interruption.
            initialConnectionInactivityTimeout.cancel(false);
        }
        scheduler.shutdown();
    }

    /**
     * Blocks until the server stops; must be called before stop, which nulls server.
     */
    public void join() throws InterruptedException
    {
        server.join();
    }

    /**
     * With validation off every origin passes, null included; otherwise a missing or malformed
     * origin fails, a local run accepts only host localhost on any scheme or port, and any other
     * run accepts the fixed cloud domain or a subdomain of it.
     */
    private boolean isAuthorizedOrigin(final String origin)
    {
        if (!sessionParams.isValidateOriginHeaders()) {
            return true;
        }
        if (origin == null) {
            return false;
        }
        try {
            final URL url = new URL(origin);
            if (sessionParams.isRunningLocally()) {
                return url.getHost().equals("localhost");
            } else {
                final String host = url.getHost();
                // The leading dot in the suffix check means a host that merely ends in the same
                // letters without a dot before them does not pass.
                return host.equals("cloud.vendor.example") || host.endsWith(".cloud.vendor.example");
            }
        } catch (MalformedURLException e) {
            return false;
        }
    }

    private ServletContextHandler createServlet()
    {
        JettyWebSocketServlet jettyWebSocketServlet = new JettyWebSocketServlet() {
            @Override
            protected void configure(JettyWebSocketServletFactory factory) {
                // Jetty also closes the connection after this much silence, independently of the
                // message-gap check in DesktopWebSocket.
                factory.setIdleTimeout(sessionParams.getInactivityTimeout());
                factory.setCreator(new JettyWebSocketCreator()
                {
                    @Override
                    public synchronized Object createWebSocket(JettyServerUpgradeRequest req, JettyServerUpgradeResponse rsp)
                    {
                        String origin = req.getHeader("Origin");
                        if (!isAuthorizedOrigin(origin)) {
                            return null;
                        }

                        // Cancel timer which terminates an inactive WebSocketServer.
                        if (initialConnectionInactivityTimeout != null) {
                            logger.debug("Terminating initial inactivity timeout");
                            // Done for any authorised upgrade, even one then rejected as a
                            // duplicate; true may interrupt an onClose already running.
                            initialConnectionInactivityTimeout.cancel(true);
                            initialConnectionInactivityTimeout = null;
                        }
                        // Only create a WebSocket exactly once.
                        if (createdWebSocket) {
                            return null;
                        }
                        createdWebSocket = true;
                        // Gets the same receiver and timeout, so the per-message check and the
                        // initial-connection timer use one duration.
                        return new DesktopWebSocket(messageReceiver, sessionParams.getInactivityTimeout());
                    }
                });
            }
        };
        ServletContextHandler handler = new ServletContextHandler();

        handler.addServlet(new ServletHolder(jettyWebSocketServlet), "/desktop/" + webSocketPath);
        // Installs Jetty's WebSocket server components on this context, which the servlet above
        // needs to perform upgrades.
        JettyWebSocketServletContainerInitializer.configure(handler, null);
        return handler;
    }

    /**
     * Makes every thread it creates a daemon.
     */
    static class DaemonFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            var res = new Thread(r);
            res.setDaemon(true);
            return res;
        }
    }

}
