/*
 * Checks application startup. The Application class must initialise the push SDK, log the app id
 * and register a tap handler that starts MainActivity. The splash must show its image, start
 * MainActivity, finish itself and leave a registration id in the expected format. avviaSplash is
 * shared with AvvioApp and returns the intent for MainActivity, so callers can build that activity
 * themselves. The last test needs the portal server running for its second phase and stopped for
 * its third.
 */
package it.dalletia.sistemadiallerta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.onesignal.OneSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import portale.PortaleSostitutivo;

/**
 * Avvio dell'applicazione e splashscreen.
 */
@RunWith(RobolectricTestRunner.class)
public class AvvioTest {

    @Test
    public void avvioInizializzaOneSignalERegistraLHandler() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ASApplication);

        // Il servizio push è stato inizializzato con l'app id e ha assegnato un id utente
        assertTrue(ShadowLog.getLogsForTag("OneSignal").get(0).msg.startsWith("appId: " + BuildConfig.ONESIGNAL_APP_ID + ","));
        // In the OneSignal stub, getDeviceState returns null until initWithContext has run, and
        // setAppId assigns the random user id.
        assertNotNull(Utils.getOneSignalToken());

        // L'handler registrato avvia MainActivity
        assertTrue(OneSignal.notificationTapped("n1", null));
        // notificationTapped ran the handler synchronously, so the activity start is already
        // recorded on the application's shadow.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }

    /**
     * The literal prefix MIA$ followed by 36 lower-case hex digits or hyphens, the shape of a UUID
     * string such as 0f8b1c2e-0000-4000-8000-000000000001.
     */
    private static final String FORMATO_ID = "MIA\\$[0-9a-f-]{36}";

    // Avvia lo splashscreen dal launcher e restituisce l'intent di MainActivity che avvia
    static Intent avviaSplash(Application app) throws InterruptedException {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();

        // Il layout splash_screen mostra l'immagine splash
        ImageView image = (ImageView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        // getCreatedFromResId identifies the drawable by the resource it was inflated from.
        assertEquals(R.drawable.splash, shadowOf(image.getDrawable()).getCreatedFromResId());

        // Il thread dello splash avvia MainActivity e poi chiude lo splash
        for (int i = 0; i < 100 && !splash.isFinishing(); i++) {
            // The splash starts MainActivity from its own thread, so the test sleeps instead of
            // idling the looper: at most 100 × 100 ms = 10 s before the assertions below run.
            Thread.sleep(100);
        }
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return started;
    }

    @Test
    public void splashSalvaUnNuovoIdEAvviaMainActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        avviaSplash(app);
        // Robolectric gives each test fresh preferences, so a matching id here was generated
        // during this splash.
        assertTrue(Utils.getRegistrationId(app).matches(FORMATO_ID));
    }

    @Test
    public void splashAggiornaUnIdSenzaPrefisso() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo rete = cm.getActiveNetworkInfo();
        // The server must be up before the splash so the token request can reach it. It is stopped
        // before the last phase so that no server answers.
        PortaleSostitutivo portale = new PortaleSostitutivo();
        try {
            // Senza connessione resta il vecchio id
            Utils.storeRegistrationId(app, "vecchio-id");
            // A null active network makes the connectivity check fail, so no update is attempted.
            shadowOf(cm).setActiveNetworkInfo(null);
            ASCommunication.tryRegistrationIdUpdate(app);
            assertEquals("vecchio-id", Utils.getRegistrationId(app));

            // Il token restituito dal portale viene salvato
            shadowOf(cm).setActiveNetworkInfo(rete);
            avviaSplash(app);
            // The stored value lacks the MIA$ prefix, so the splash asks for a new token. The
            // portal's update_token echoes the new field, and that value is stored.
            assertTrue(Utils.getRegistrationId(app).matches(FORMATO_ID));
        } finally {
            portale.ferma();
        }

        // Nessun portale risponde: resta il vecchio id
        Utils.storeRegistrationId(app, "vecchio-id");
        // The server is stopped here, so the request cannot complete and the stored id must stay
        // unchanged.
        ASCommunication.tryRegistrationIdUpdate(app);
        assertEquals("vecchio-id", Utils.getRegistrationId(app));
    }
}
