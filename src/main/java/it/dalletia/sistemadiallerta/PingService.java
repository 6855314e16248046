/*
 * Keeps a repeating wake-up alarm that broadcasts to AlarmReceiver. The broadcast PendingIntent is
 * built once in onCreate, and each start command, through either start callback, registers the
 * alarm again with it.
 */
package it.dalletia.sistemadiallerta;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class PingService extends Service {

    private PendingIntent pendingIntent;

    @Override
    public void onCreate() {
        Log.d("APICALL", "Service onCreate");
        // Request code 0 and the same Intent give an equal PendingIntent on every creation, so
        // registering again replaces the earlier alarm instead of adding a second one.
        pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // START_STICKY makes the system recreate the service after it is killed, which runs
        // handleCommand again; the intent is not read, so a null intent is harmless.
        return START_STICKY;
    }

    protected void handleCommand(Intent intent) {

        Log.d("APICALL", "Service Started");

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 10000,
                BuildConfig.LOCATION_PING_INTERVAL, // Esegui ogni 10 minuti
                pendingIntent);
        } else {
            Log.d("APICALL", "AlarmManager NULL");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // Non utilizzato
    }
}
