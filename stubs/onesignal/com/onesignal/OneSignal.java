/*
 * Sostituto (stand-in) dell'SDK di notifiche push OneSignal, che qui non è disponibile: il servizio
 * cloud e i servizi Google del dispositivo non vengono ricostruiti. Contiene solo i membri che l'app
 * chiama, più notificationTapped, con cui un'esecuzione consegna il tocco di una notifica
 * all'handler registrato (la parte del servizio).
 */
package com.onesignal;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.UUID;

public class OneSignal {

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    private static Context appContext;
    private static String userId;
    private static OSNotificationOpenedHandler notificationOpenedHandler;

    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
        userId = null;
    }

    // Alla registrazione il servizio assegna al dispositivo un id utente
    public static void setAppId(String appId) {
        userId = UUID.randomUUID().toString();
        Log.d("OneSignal", "appId: " + appId + ", userId: " + userId);
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        notificationOpenedHandler = handler;
    }

    // Nessun permesso da chiedere qui
    public static void promptForPushNotifications() {
    }

    public static OSDeviceState getDeviceState() {
        return appContext == null ? null : new OSDeviceState(userId);
    }

    /**
     * Parte del servizio: una notifica è stata toccata.
     * @return false se nessun handler è registrato.
     */
    public static boolean notificationTapped(String notificationId, JSONObject additionalData) {
        if (notificationOpenedHandler == null) {
            return false;
        }
        notificationOpenedHandler.notificationOpened(
                new OSNotificationOpenedResult(new OSNotification(notificationId, additionalData)));
        return true;
    }
}
