package it.dalletia.sistemadiallerta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.onesignal.OneSignal;

import java.lang.reflect.Method;

/**
 * Shows the portal pages in a WebView, addressed by the registration id. Loading is retried until
 * an id and a connection exist.
 */
public class MainActivity extends Activity {

    Button homeButton;
    WebView myWebView;
    LinearLayout progressWrapper;

    TextView textView;

    protected Handler handler = new Handler();

    private ProgressDialog dialog;

    private boolean activityIsOpen = false;

    /**
     * Reposts itself every 2000 ms until the activity is in the foreground and openPage succeeds.
     * Only then is the progress dialog dismissed. It keeps reposting while the activity is paused,
     * and is removed when the activity is destroyed.
     */
    protected class UpdateTask implements Runnable {
        @Override
        public void run() {

            // Riprova finché la pagina non viene aperta
            if (activityIsOpen && openPage(false)) {
                // dialog is assigned later in onCreate than the post. The runnable runs on the
                // same main thread after onCreate returns, so dialog is set by then.
                dialog.dismiss();
            } else {
                handler.postDelayed(this, 2000);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityIsOpen = true;
        setContentView(R.layout.activity_main);

        homeButton = findViewById(R.id.button);
        progressWrapper = findViewById(R.id.progressWrapper);
        textView = findViewById(R.id.textView);


        myWebView = findViewById(R.id.webView);


        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setDisplayZoomControls(false);

        myWebView.setWebViewClient(new MainWebviewClient(this, homeButton, textView, progressWrapper));

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // The method is looked up by reflection. Where it is absent, the lookup throws and the
        // exception is ignored.
        try {
            // Allow insecure content if API >= 21
            Method setMixedContentMode = WebSettings.class.getMethod("setMixedContentMode", int.class);
            setMixedContentMode.invoke(myWebView.getSettings(), WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        } catch (Exception ex) {
        }

        addListenerOnButton();

        // Verifica immediatamente la registrazione
        int openDialogMessage = R.string.registering;

        // Abbiamo connessione?
        if (!Utils.checkConnection(getApplicationContext())) {
            // Only the dialog title changes; the retry loop still starts and waits for a
            // connection.
            openDialogMessage = R.string.no_connection;
        }

        // First attempt after 1000 ms, then every 2000 ms from UpdateTask.
        handler.postDelayed(new UpdateTask(), 1000);

        // Chiedi permesso per inviare notifiche
        OneSignal.promptForPushNotifications();

        // Apri il dialog di apertura
        dialog = ProgressDialog.show(this, getString(openDialogMessage), getString(R.string.please_wait), true, false);

        // Forza invio del ping
        ASCommunication.sendInfoBundle(getApplicationContext(), true);

        // Avvia il servizio di ping
        beginPingTask();
    }

    public void addListenerOnButton() {

        homeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                    openPage(true);
            }

        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
        {
            if (Utils.isHome(myWebView.getUrl()) || !myWebView.canGoBack()) {
                this.finish();
            }
            // Indietro singolo
            myWebView.goBack();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns false without loading when there is no stored id or no connection. forceIndex loads
     * home and leaves saved notification data in place. Otherwise saved data opens the
     * notifications page and is cleared, whether used or expired.
     */
    private boolean openPage(boolean forceIndex) {
        String regId = Utils.getRegistrationId(getApplicationContext());
        if (regId == null || !Utils.checkConnection(getApplicationContext())) {

            // Incapace di registrarsi
            return false;
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        String url;
        if (forceIndex || !Utils.hasNotificationData(sharedPrefs)) {
            // Non passare data
            url = BuildConfig.APP_DOMAIN + BuildConfig.APP_HOME_ROUTE + regId;

            // Appendi eventuale token di onesignal
            url = Utils.appendOneSignalToken(url);

            // Esegui il carico di pagina web
            myWebView.loadUrl(url);
        } else {
            // Una notifica ha portato ad aprire l'app: vai alla pagina delle notifiche
            url = BuildConfig.APP_DOMAIN + BuildConfig.APP_NOTIFICATION_ROUTE + regId;

            // Appendi eventuale token di onesignal
            url = Utils.appendOneSignalToken(url);

            // Expired data is dropped, but the notifications page still opens without it.
            if (!Utils.isNotificationDataExpired(sharedPrefs)) {
                // Aggiungi i dati di notifica
                String notificationData = Utils.getEncodedNotificationData(sharedPrefs);

                Log.d("OneSignal", "notification url: "+url);
                Log.d("OneSignal", "data: "+notificationData);

                // Resetta dati di notifica dopo averli aggiunti all'url
                Utils.resetNotificationData(sharedPrefs);

                myWebView.loadUrl(url + notificationData);
            } else {
                // Resetta dati di notifica visto che non servono più
                Utils.resetNotificationData(sharedPrefs);

                myWebView.loadUrl(url);
            }
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // activityIsOpen gates UpdateTask so pages load only while the activity is in the
        // foreground.
        activityIsOpen = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityIsOpen = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ferma i tentativi di apertura della pagina
        handler.removeCallbacksAndMessages(null);
    }

    // Avvia il Task di ping
    public void beginPingTask() {
        // Ping
        Log.d("APICALL", "Intent start");

        Intent pingIntent = new Intent(getApplicationContext(), PingService.class);
        startService(pingIntent);
    }

    // Questa callback dovrebbe essere richiesta solo per chiamate
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the call permission is handled. The number saved before the request is dialed on
        // grant and cleared on denial. An empty grantResults, from an interrupted request, counts
        // as denial.
        if (requestCode == BuildConfig.CALL_PERMISSION_REQUEST_CODE) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Prova ad iniziare la chiamata

                String phoneNumber = Utils.loadLastCalledNumber(sharedPrefs);

                if (phoneNumber != null) {
                    Utils.startCall(this, phoneNumber);
                }

            } else {
                Utils.clearLastCalledNumber(sharedPrefs);
            }
        }

    }

}
