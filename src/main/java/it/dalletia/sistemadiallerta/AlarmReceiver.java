/*
 * On each broadcast, attempts an unforced, rate-limited ping via ASCommunication.sendInfoBundle
 * and logs when nothing was sent.
 */
package it.dalletia.sistemadiallerta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver{
    public AlarmReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean sent = ASCommunication.sendInfoBundle(context, false);
        if(!sent) Log.d("ASLocation", "Locazione non inviata");
    }
}
