/*
 * Sostituto (stand-in) dell'SDK OneSignal: il tocco di una notifica, consegnato all'handler.
 */
package com.onesignal;

public class OSNotificationOpenedResult {

    private final OSNotification notification;

    OSNotificationOpenedResult(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }
}
