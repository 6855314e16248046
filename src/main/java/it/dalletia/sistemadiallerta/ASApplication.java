/*
 * Initializes the OneSignal SDK with this application's context and app id, then registers the
 * handler that runs when a user opens a push notification.
 */
package it.dalletia.sistemadiallerta;

import android.app.Application;

import com.onesignal.OneSignal;

public class ASApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // OneSignal Initialization
        OneSignal.initWithContext(this);
        OneSignal.setAppId(BuildConfig.ONESIGNAL_APP_ID);

        OneSignal.setNotificationOpenedHandler(new ASNotificationOpenedHandler(this));

    }
}
