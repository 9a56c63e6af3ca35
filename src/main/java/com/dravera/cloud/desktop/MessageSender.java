package com.dravera.cloud.desktop;

import com.dravera.cloud.desktop.messages.Desktop;

import java.io.IOException;

/**
 * Allows send of messages to Myzel
 */
public interface MessageSender {
    /**
     * Sends a HELLO message for session initialization
     * @param hello Will be transferred to your cloud application
     * @throws IOException Describes errors from network
     */
    void sendHello(Desktop.Hello hello) throws IOException;

    /**
     * Sends a file transfer initializing message
     * @param transferFile
     * @throws IOException Describes network errors
     */
    void sendTransferFile(Desktop.TransferFile transferFile) throws IOException;

    /**
     * Sends a chunk of a file to transfer
     *
     * @param transferChunk
     * @throws IOException Describes network errors
     */
    void sendTransferChunk(Desktop.TransferChunk transferChunk) throws IOException;

    /**
     * Sends a message to your cloud application
     *
     * @param message Will be transferred to your cloud application
     * @throws IOException Describes network errors
     */
    void sendMessage(Desktop.MessageFromDesktop message) throws IOException;
}
