/*
 * Drives MainActivity and its WebViewClient under Robolectric, without a portal server. A
 * well-formed registration id is stored before each test. Each activity is built with setup, and
 * the main looper is idled so that delayed work runs. Results are read from the URL last loaded
 * into the WebView, from dialogs and view visibility, and from the activities and services
 * recorded on the shadows. Notification taps go through the OneSignal stub's handler, whose
 * started intent is used to open MainActivity. Expected URLs are built from BuildConfig values
 * plus ID and the OneSignal token.
 */
package it.dalletia.sistemadiallerta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;

/**
 * La schermata principale e il client della WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Has the MIA$ prefix and UUID shape that AvvioTest.FORMATO_ID requires.
     */
    private static final String ID = "MIA$0f8b1c2e-0000-4000-8000-000000000001";
    /**
     * The home URL as the tests expect it. After the first load, the activity's URL is this string
     * plus &ost=<token>.
     */
    private static final String HOME = BuildConfig.APP_DOMAIN + BuildConfig.APP_HOME_ROUTE + ID;

    private Application app;

    @Before
    public void registra() {
        app = RuntimeEnvironment.getApplication();
        // Stored before any activity is built, so every URL the activity composes carries ID.
        Utils.storeRegistrationId(app, ID);
    }

    private MainActivity apri(Intent intent) {
        // setup drives the lifecycle to resumed. A null intent gives a default one.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // One simulated second runs the work the activity posted, such as the first page load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private static String caricata(MainActivity activity) {
        // Null while the WebView has loaded nothing, which the offline test relies on.
        return shadowOf(activity.myWebView).getLastLoadedUrl();
    }

    @Test
    public void schermataPrincipaleCaricaLaHome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Checked before idling: the registration ProgressDialog is up until the posted load runs.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.registering), shadowOf(dialog).getTitle());
        assertEquals(app.getString(R.string.please_wait), shadowOf(dialog).getMessage());
        assertTrue(dialog.isShowing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After idling, the home URL with the token is loaded and the dialog is dismissed.
        assertEquals(HOME + "&ost=" + Utils.getOneSignalToken(), caricata(activity));
        assertFalse(dialog.isShowing());
        // Starting PingService is part of a normal launch.
        assertEquals(PingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void senzaConnessioneAttendeFinoAllaConnessione() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo rete = cm.getActiveNetworkInfo();
        // The original NetworkInfo is kept so that connectivity can be restored later in the test.
        shadowOf(cm).setActiveNetworkInfo(null);

        // Chiusa mentre attende, l'activity non lascia tentativi in sospeso
        ActivityController<MainActivity> chiusa = Robolectric.buildActivity(MainActivity.class).setup();
        chiusa.pause().stop().destroy();
        // Destroying the activity while it is offline must remove every retry posted to its
        // handler.
        assertFalse(chiusa.get().handler.hasMessagesOrCallbacks());

        MainActivity activity = apri(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.no_connection), shadowOf((AlertDialog) dialog).getTitle());
        // Four simulated seconds pass with no network: nothing is loaded and the no-connection
        // dialog stays up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(caricata(activity));
        assertTrue(dialog.isShowing());

        shadowOf(cm).setActiveNetworkInfo(rete);
        // Once the network is back, two more seconds are enough for a retry to load the home page
        // and dismiss the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(caricata(activity).startsWith(HOME));
        assertFalse(dialog.isShowing());
    }

    private MainActivity toccaNotifica(String action, long scadenza) throws Exception {
        // expiration-timestamp is in Unix seconds, matching adesso().
        JSONObject data = new JSONObject().put("action", action).put("expiration-timestamp", scadenza);
        OneSignal.notificationTapped("notifica-7", data);
        // The tap handler records the activity start on the application. That intent is then used
        // to build MainActivity.
        return apri(shadowOf(app).getNextStartedActivity());
    }

    private static long adesso() {
        // For example, adesso() + 3600 is one hour ahead and adesso() - 10 has already expired.
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void notificaApreLaPaginaDelleNotifiche() throws Exception {
        MainActivity activity = toccaNotifica("compose-url", adesso() + 3600);
        // A valid compose-url notification adds osc=<notification id> after the token, and its
        // saved data is consumed once used.
        assertEquals(BuildConfig.APP_DOMAIN + BuildConfig.APP_NOTIFICATION_ROUTE + ID
                + "&ost=" + Utils.getOneSignalToken() + "&osc=notifica-7", caricata(activity));
        assertFalse(Utils.hasNotificationData(PreferenceManager.getDefaultSharedPreferences(app)));
    }

    @Test
    public void notificaScadutaOAltraAzione() throws Exception {
        // Scaduta: la pagina delle notifiche senza osc
        MainActivity activity = toccaNotifica("compose-url", adesso() - 10);
        assertEquals(BuildConfig.APP_DOMAIN + BuildConfig.APP_NOTIFICATION_ROUTE + ID
                + "&ost=" + Utils.getOneSignalToken(), caricata(activity));

        // Un'altra azione non salva nulla: si apre la home
        activity = toccaNotifica("open-url", adesso() + 3600);
        assertTrue(caricata(activity).startsWith(HOME));
    }

    @Test
    public void bottoneHomeLasciaIDatiDiNotifica() {
        MainActivity activity = apri(null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Utils.saveNotificationData(prefs, "notifica-8", null);

        activity.myWebView.loadUrl("https://esterno.example/pagina.html");
        // Loads HOME from an external page, but unlike opening from a notification it leaves the
        // saved data in place.
        activity.homeButton.performClick();
        assertTrue(caricata(activity).startsWith(HOME));
        assertTrue(Utils.hasNotificationData(prefs));
    }

    @Test
    public void tastoIndietro() {
        // Passed straight to onKeyDown, so no dispatch through the view tree is involved.
        KeyEvent indietro = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        MainActivity activity = apri(null);
        // La cronologia della WebView: una pagina esterna, la home, poi una pagina interna
        shadowOf(activity.myWebView).pushEntryToHistory("https://esterno.example/pagina.html");
        shadowOf(activity.myWebView).pushEntryToHistory(caricata(activity));
        shadowOf(activity.myWebView).pushEntryToHistory(BuildConfig.APP_DOMAIN + "/page.php?c=2&t=" + ID);

        // Una pagina interna torna indietro nella cronologia
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, indietro));
        assertTrue(activity.myWebView.getUrl().startsWith(HOME));
        assertFalse(activity.isFinishing());

        // Dalla home l'activity si chiude, anche con cronologia
        assertTrue(activity.myWebView.canGoBack());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, indietro);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void progressoEBottoneHome() {
        MainActivity activity = apri(null);
        WebView view = activity.myWebView;
        // The client callbacks are called directly to simulate page events without a network.
        WebViewClient client = shadowOf(view).getWebViewClient();

        client.onPageStarted(view, "https://esterno.example/pagina.html", null);
        // onPageStarted shows the progress bar and onPageFinished hides it.
        assertEquals(View.VISIBLE, activity.progressWrapper.getVisibility());
        assertEquals(View.VISIBLE, activity.homeButton.getVisibility());
        client.onPageFinished(view, "https://esterno.example/pagina.html");
        assertEquals(View.GONE, activity.progressWrapper.getVisibility());

        // The home button follows the URL being started. It is hidden for the page with c=2&t=ID
        // and for the local error page. It is shown for an external page and for another page on
        // the app domain.
        client.onPageStarted(view, BuildConfig.APP_DOMAIN + "/page.php?c=2&t=" + ID, null);
        assertEquals(View.GONE, activity.homeButton.getVisibility());
        client.onPageStarted(view, BuildConfig.APP_DOMAIN + "/page.php?id=3", null);
        assertEquals(View.VISIBLE, activity.homeButton.getVisibility());
        client.onPageStarted(view, BuildConfig.ERROR_PAGE, null);
        assertEquals(View.GONE, activity.homeButton.getVisibility());
    }

    @Test
    public void erroriDiCaricamento() {
        MainActivity activity = apri(null);
        WebView view = activity.myWebView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The URL from the first load, compared against after each error.
        String home = caricata(activity);

        // Le risorse che non sono pagine vengono ignorate
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "errore", BuildConfig.APP_DOMAIN + "/logo.png");
        // An error for an image leaves the loaded URL unchanged.
        assertEquals(home, caricata(activity));

        // Una pagina dell'app mostra la pagina di errore locale
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "errore", BuildConfig.APP_DOMAIN + "/page.php?c=2&t=" + ID);
        assertEquals(BuildConfig.ERROR_PAGE, caricata(activity));

        // config.php viene ricaricata con c=2 e l'id
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "errore", BuildConfig.APP_DOMAIN + "/config.php");
        // The expected reload is the config route followed directly by ID.
        assertEquals(BuildConfig.APP_DOMAIN + BuildConfig.APP_CONFIG_ROUTE + ID, caricata(activity));

        // La pagina principale esterna: dialog con Riprova e Torna alla Home, annullato dopo 30 s
        String esterna = "https://esterno.example/pagina.html";
        // The external URL is loaded first, so the error concerns the page being shown.
        view.loadUrl(esterna);
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "errore", esterna);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, activity.homeButton.getVisibility());
        assertEquals(app.getString(R.string.webview_error_dialog_back_to_home), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        // HOME is loaded before pressing Retry, so the later load of the external URL can only
        // come from the button.
        view.loadUrl(home);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(esterna, caricata(activity));

        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "errore", esterna);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // ERROR_DIALOG_AUTOCANCEL_DELAY is in milliseconds. Integer division gives whole seconds,
        // so a delay that is not a multiple of 1000 would be idled short. When the delay expires,
        // the dialog is cancelled and the home page is loaded again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(BuildConfig.ERROR_DIALOG_AUTOCANCEL_DELAY / 1000));
        assertFalse(dialog.isShowing());
        assertEquals(home, caricata(activity));

        // Da API 23 l'errore arriva con WebResourceRequest: un solo dialog
        view.loadUrl(esterna);
        // Counted first, because this API 23 callback must add exactly one dialog.
        int mostrati = ShadowDialog.getShownDialogs().size();
        client.onReceivedError(view, richiesta(esterna), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "errore"; }
        });
        assertEquals(mostrati + 1, ShadowDialog.getShownDialogs().size());
    }

    private static WebResourceRequest richiesta(String url) {
        // A dynamic proxy stands in for a real request. getUrl returns the parsed URL,
        // isForMainFrame returns true, and every other method returns false. Only getUrl and
        // methods returning boolean can therefore be called on it.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, metodo, argomenti) -> metodo.getName().equals("getUrl") ? Uri.parse(url) : metodo.getName().equals("isForMainFrame"));
    }
}
