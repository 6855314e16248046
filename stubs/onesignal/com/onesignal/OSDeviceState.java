/*
 * Sostituto (stand-in) dell'SDK OneSignal: stato del dispositivo presso il servizio push.
 */
package com.onesignal;

public class OSDeviceState {

    private final String userId;

    OSDeviceState(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
