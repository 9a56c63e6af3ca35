package com.dravera.cloud.desktop;

import com.dravera.cloud.desktop.messages.Common;

/**
 * Trigger interface based on {@link Session} events
 * <p>
 * Events are clearly related to their phase of emission which is mostly reflected by the name of the event.
 */
public interface EventListener {
    /**
     * Called when unable to launch browser send to user for manual launch
     */
    default void onBrowserLaunchFailure() {
    }

    /**
     * Called when the versions of the desktop plug-in and cloud application do not match
     * @param minSupportedToolVersion minimum tool version supported by the cloud application
     */
    default void onVersionMismatch(Common.ApiVersion minSupportedToolVersion) {
    }

    /**
     * Called when the session established and it's ready for a file transfer.
     *
     * @param messageSender {@link MessageSender}
     * @param cloudSession {@link Session}
     */
    default void onReady(MessageSender messageSender, Session cloudSession) {
    }

    /**
     * Called when the file server starts processing the file
     */
    default void onUploadBegin() {
    }

    /**
     * Called when a processing progress notification received
     */
    default void onUploadProgress(long current, long max) {
    }

    /**
     * Called when the file transfer phase is completed.
     * @param prn the PRN of the file uploaded
     */
    default void onUploaded(String prn) {
    }

    /**
     * Called when the file server ended processing the file with an error
     */
    default void onUploadError(String errorMessage) {
    }

    /**
     * Called when the session closes
     */
    default void onClose() {
    }
}
