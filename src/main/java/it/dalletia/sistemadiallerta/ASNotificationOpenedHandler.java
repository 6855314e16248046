/*
 * Handles taps on OneSignal notifications. If the payload's additional data has action
 * "compose-url", that data is saved to default SharedPreferences through
 * Utils.saveNotificationData. MainActivity is then started or brought forward, and its openPage
 * reads the saved data to pick the notifications page.
 */
package it.dalletia.sistemadiallerta;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class ASNotificationOpenedHandler implements OneSignal.OSNotificationOpenedHandler {

    /**
     * ASApplication passes the Application here, and with FLAG_ACTIVITY_NEW_TASK that lets
     * startActivity run from outside an activity.
     */
    protected Context appContext;

    public ASNotificationOpenedHandler(Context context) {
        appContext = context;
    }

    @Override
    public void notificationOpened(OSNotificationOpenedResult result) {
        OSNotification notification = result.getNotification();

        Intent mainIntent = new Intent(appContext, MainActivity.class);

        // Imposta il flag in modo da riaprire l'app se chiusa ma senza aprire un'altra istanza
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        JSONObject data = result.getNotification().getAdditionalData();

        if (data != null) {

            // A missing action key gives "NO_ACTION", which matches no case, so only MainActivity
            // is launched.
            String action = data.optString("action", "NO_ACTION");

            switch (action) {
                // Azioni javascript da eseguire
                case "compose-url":

                    // Salva il contenuto della notifica ricevuta in sharedpreferences
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
                    Utils.saveNotificationData(settings, notification.getNotificationId(), data);

                    break;
            }
        }

        // Fai partire l'activity
        appContext.startActivity(mainIntent);
    }
}
