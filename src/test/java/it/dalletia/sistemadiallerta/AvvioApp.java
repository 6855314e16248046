/*
 * Runs the whole startup under Robolectric and prints the results instead of asserting them. It
 * first replays the logs collected so far and then streams later log output to standard output. It
 * starts the splash through AvvioTest.avviaSplash and builds MainActivity from the intent the
 * splash started. The portal server is stopped in finally, even when a step throws.
 */
package it.dalletia.sistemadiallerta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import portale.PortaleSostitutivo;

/**
 * Avvio dell'app sotto Robolectric, dal launcher, con il portale sostitutivo:
 * mvn -B test -Dtest=AvvioApp
 * Non è un test della suite: il nome resta fuori dal pattern di surefire.
 */
@RunWith(RobolectricTestRunner.class)
public class AvvioApp {

    @Test
    public void avvia() throws Exception {
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            System.out.println(log.tag + ": " + log.msg);
        }
        ShadowLog.stream = System.out;
        PortaleSostitutivo portale = new PortaleSostitutivo();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent main = AvvioTest.avviaSplash(app);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            // poll gives null after five seconds without a ping, so a missing ping prints null
            // instead of failing.
            System.out.println("Ping ricevuto dal portale: " + portale.ping.poll(5, TimeUnit.SECONDS));
            System.out.println("URL caricato nella WebView: " + shadowOf(activity.myWebView).getLastLoadedUrl());
        } finally {
            portale.ferma();
        }
    }
}
