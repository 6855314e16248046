/*
 * Exercises the WebViewClient's link handling and the periodic ping against the portal server,
 * which is started before each test and stopped after it. In @Before, the AsyncTask executor is
 * replaced before MainActivity is built. As a result, the activity's tasks, including its forced
 * ping, run synchronously and have reached the server when a test begins. tocca requires
 * shouldOverrideUrlLoading to intercept the URL and then idles the looper. That records the loads,
 * toasts and activity starts the click posted.
 */
package it.dalletia.sistemadiallerta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import portale.PortaleSostitutivo;

/**
 * Link nelle pagine e ping periodico, con il portale sostitutivo.
 */
@RunWith(RobolectricTestRunner.class)
public class PortaleTest {

    /**
     * Sent as the t field, which pingPeriodico checks in the received ping.
     */
    private static final String ID = "MIA$0f8b1c2e-0000-4000-8000-000000000002";

    private Application app;
    private PortaleSostitutivo portale;
    private MainActivity activity;
    private WebView view;
    private WebViewClient client;

    @Before
    public void avvia() throws Exception {
        portale = new PortaleSostitutivo();
        // I task asincroni dell'app girano subito, sul thread del test
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        Utils.storeRegistrationId(app, ID);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the first page load and the forced ping complete before the tests read the view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view = activity.myWebView;
        client = shadowOf(view).getWebViewClient();
    }

    @After
    public void ferma() {
        portale.ferma();
    }

    private void tocca(String url) {
        // Every URL tapped in these tests must be handled by the app, not left to the WebView.
        assertTrue(client.shouldOverrideUrlLoading(view, url));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void linkNellePagine() {
        String pagina = BuildConfig.APP_DOMAIN + "/page.php?c=2&t=" + ID;
        tocca(pagina);
        // An app page is reloaded with &ost=<token> appended.
        assertEquals(pagina + "&ost=" + Utils.getOneSignalToken(), shadowOf(view).getLastLoadedUrl());

        String pdf = BuildConfig.APP_DOMAIN + "/documenti/allerta.pdf";
        // A PDF link is not loaded in the WebView but handed to another app with ACTION_VIEW and
        // the PDF MIME type.
        tocca(pdf);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(pdf), intent.getData());
        assertEquals("application/pdf", intent.getType());

        // The server answers 404 for any path outside its page list that does not end in .pdf, and
        // the app shows the connection-error toast.
        tocca(BuildConfig.APP_DOMAIN + "/mancante.php");
        assertEquals(BuildConfig.URL_CONNECTION_ERROR, ShadowToast.getTextOfLatestToast());

        // Connessione non riuscita: lo stesso toast, nessuna app esterna
        int toast = ShadowToast.shownToastCount();
        // Nothing is expected to listen on port 1, so the connection fails before any app is
        // started.
        tocca("https://localhost:1/pagina.html");
        assertEquals(toast + 1, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Nessuna app apre il PDF
        shadowOf(app).checkActivities(true);
        tocca(pdf);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nessuna app disponibile"));
    }

    @Test
    public void linkTelefonici() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String[] permessi = {Manifest.permission.CALL_PHONE};

        // Senza permesso: viene chiesto e il numero salvato, poi chiamato se concesso
        tocca("tel:0612345");
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The number stays in preferences while the request is pending, so the result callback can
        // place the call.
        assertEquals("tel:0612345", Utils.loadLastCalledNumber(prefs));
        // The permission result is delivered by calling the callback directly with the app's
        // request code.
        activity.onRequestPermissionsResult(BuildConfig.CALL_PERMISSION_REQUEST_CODE, permessi, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chiamata = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, chiamata.getAction());
        assertEquals(Uri.parse("tel:0612345"), chiamata.getData());

        // Negato: il numero viene cancellato
        tocca("tel:0698765");
        activity.onRequestPermissionsResult(BuildConfig.CALL_PERMISSION_REQUEST_CODE, permessi, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(Utils.loadLastCalledNumber(prefs));

        // Con il permesso già concesso si chiama subito
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        tocca("tel:0611111");
        assertEquals(Uri.parse("tel:0611111"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void pingPeriodico() {
        // Il ping forzato di MainActivity
        assertEquals(ID, portale.ping.poll().get("t"));

        // PingService, avviato da MainActivity, programma l'allarme ogni 10 minuti
        Intent servizio = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) passes flags 0 and start id 1, running onStartCommand, which
        // schedules the repeating alarm.
        Robolectric.buildService(PingService.class, servizio).create().startCommand(0, 1);
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        ShadowAlarmManager allarmi = shadowOf(alarmManager);
        // 10 × 60 × 1000 = 600000 ms.
        assertEquals(10 * 60 * 1000, allarmi.peekNextScheduledAlarm().getIntervalMs());

        // Entro 6 ore dall'ultimo ping non parte nulla
        allarmi.fireAlarm(allarmi.peekNextScheduledAlarm());
        // The forced ping at startup is only moments old, under the six-hour threshold.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(portale.ping.isEmpty());

        // Oltre 6 ore: il ping arriva al portale con un hash valido
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Seven hours earlier in Unix seconds: now − 25200, stored as an int.
        int setteOreFa = (int) (System.currentTimeMillis() / 1000) - 7 * 60 * 60;
        prefs.edit().putInt(BuildConfig.LAST_PING_TIME_KEY, setteOreFa).commit();
        allarmi.fireAlarm(allarmi.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // The portal queues only pings with a valid hash and removes _s from them. The map must
        // therefore match these fields and values exactly.
        assertEquals(Map.of("request", "ping", "v", "2.1.18", "vc", "42", "t", ID, "l", "*,*", "d", "2"), portale.ping.poll());
        // The stored time has moved forward, so alarms in the next six hours send nothing.
        assertTrue(prefs.getInt(BuildConfig.LAST_PING_TIME_KEY, 0) > setteOreFa);
    }
}
