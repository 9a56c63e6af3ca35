package com.dravera.cloud.desktop.internal;

import com.dravera.cloud.desktop.MessageSender;
import com.dravera.cloud.desktop.messages.Myzel.Goodbye;
import com.dravera.cloud.desktop.messages.Myzel.Hello;
import com.dravera.cloud.desktop.messages.Myzel.Ready;
import com.dravera.cloud.desktop.messages.Myzel.UploadBegin;
import com.dravera.cloud.desktop.messages.Myzel.UploadEnd;
import com.dravera.cloud.desktop.messages.Myzel.UploadProgress;

/**
 * Types of messages that can be received from the browser.
 */
public interface MessageReceiver {
    /**
     * Message with session information.
     *
     * @param hello Incoming hello message
     */
    void onHello(final MessageSender sender, final Hello hello);

    /**
     * Message from browser to indicate that the client is ready to send upload messages
     *
     * @param ready Incoming ready message
     */
    void onReady(final MessageSender sender, final Ready ready);

    /**
     * The client was disconnected from the UI or the timeout was reached.
     *
     * @param goodbye Incoming goodbye message
     */
    void onGoodbye(final Goodbye goodbye);

    /**
     * A new upload has started; used for providing a date and file information.
     *
     * @param uploadBegin Incoming uploadBegin message
     */
    void onUploadBegin(final UploadBegin uploadBegin);

    /**
     * Progress from one chunk of the file upload.
     *
     * @param uploadProgress Incoming uploadProgress message
     */
    void onUploadProgress(final UploadProgress uploadProgress);

    /**
     * Announces that the current upload has finished.
     *
     * @param uploadEnd Incoming uploadEnd message
     */
    void onUploadEnd(final UploadEnd uploadEnd);

    /**
     * Called when the browser socket closes, and also by the WebSocketServer timer, on its own
     * thread, when no browser connected within the inactivity timeout. If a browser connects after
     * that timer fired, its close calls this again, so implementations must tolerate a second
     * call.
     */
    void onClose();
}
