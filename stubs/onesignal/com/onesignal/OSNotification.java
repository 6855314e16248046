/*
 * Sostituto (stand-in) dell'SDK OneSignal: una notifica ricevuta.
 */
package com.onesignal;

import org.json.JSONObject;

/**
 * Keeps only the id and the additional data. The SDK's OSNotification also exposes title, body and
 * other payload fields.
 */
public class OSNotification {

    private final String notificationId;
    private final JSONObject additionalData;

    OSNotification(String notificationId, JSONObject additionalData) {
        this.notificationId = notificationId;
        this.additionalData = additionalData;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public JSONObject getAdditionalData() {
        return additionalData;
    }
}
