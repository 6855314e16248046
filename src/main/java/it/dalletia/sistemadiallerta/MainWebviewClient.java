package it.dalletia.sistemadiallerta;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.SSLHandshakeException;

public class MainWebviewClient extends WebViewClient implements AsyncResponse {

    private Button homeButton;
    private Activity activity;
    private LinearLayout progressWrapper;

    MainWebviewClient(Activity activity, Button homeButton, TextView debugText, LinearLayout progressWrapper) {

        Log.d("test_apertura_esterna", "Creato MainWebviewClient");
        this.homeButton = homeButton;
        this.activity = activity;
        this.progressWrapper = progressWrapper;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        progressWrapper.setVisibility(View.VISIBLE);

        if( url.equals(BuildConfig.ERROR_PAGE) ) {
            Log.d("HomeButton", "Home non visibile | " + url);
            this.homeButton.setVisibility(View.GONE);
        } else if( url.startsWith(BuildConfig.APP_DOMAIN) ) {
            if( url.contains(BuildConfig.NEW_INTERFACE_PARAM) ) {
                Log.d("HomeButton", "Home non visibile | " + url);
                this.homeButton.setVisibility(View.GONE);
            } else {
                this.homeButton.setVisibility(View.VISIBLE);
            }
        } else {
            Log.d("HomeButton", "Home visibile!");
            this.homeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        handleError(view, failingUrl, errorCode, description);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        handleError(view, request.getUrl().toString(), error.getErrorCode(), error.getDescription());
    }

    /**
     * WebViewClient: Fine del caricamento di una pagina
     * @param view WebView
     * @param url String Url della pagina
     */
    @Override
    public void onPageFinished(WebView view, String url) {

        // Nasconde la barra di caricamento
        progressWrapper.setVisibility(View.GONE);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {

        final boolean handleUrl = this.handleUrl(view, request.getUrl().toString());
        Log.d("test_apertura_esterna", "handleUrl: " + (handleUrl ? "True" : "False"));

        return handleUrl;
    }


    /**
     * WebViewClient: Override degli url
     * @param view WebView
     * @param url Url da sovrascrivere
     * @return boolean
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {

        final boolean handleUrl = this.handleUrl(view, url);
        Log.d("test_apertura_esterna", "handleUrl: " + (handleUrl ? "True" : "False"));

        return handleUrl;
    }

    /**
     * Gestisce un Url
     * @param view WebView
     * @param url String
     */
    private boolean handleUrl(WebView view, String url) {

        Log.d("Url", url);

        view.invalidate();

        if (url.startsWith(BuildConfig.TEL_PREFIX)) {

            if (ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ) {
                Utils.saveLastCalledNumber(PreferenceManager.getDefaultSharedPreferences(activity), url);
                ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.CALL_PHONE}, BuildConfig.CALL_PERMISSION_REQUEST_CODE);
            } else {
                Utils.startCall(activity, url);
            }

        } else {
            // Imposta la visibilità della progress bar
            progressWrapper.setVisibility(View.VISIBLE);

            new UrlChecker(this).execute(new UrlCheckerParameters(url, view));
        }

        return true;
    }

    private class UrlCheckerParameters {

        String url;
        WebView view;
        String userAgent;

        UrlCheckerParameters(String url, WebView view) {
            this.url = url;
            this.view = view;
            this.userAgent = view.getSettings().getUserAgentString();
        }
    }

    private static class UrlChecker extends AsyncTask<UrlCheckerParameters, Void, Void> {

        AsyncResponse delegate;

        String url;
        WebView view;
        String userAgent;

        String contentType;

        UrlChecker(AsyncResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected Void doInBackground(UrlCheckerParameters... params) {

            UrlCheckerParameters parameters = params[0];
            String url = parameters.url;

            this.view = parameters.view;
            this.url = url;
            this.userAgent = parameters.userAgent;

            // Disabilita il keep-alive delle connessioni HTTP
            System.setProperty("http.keepAlive", "false");

            try {
                // Crea un oggetto URL dato l'Url richiesto
                URL doNotAutoRedirectUrl = new URL(url);

                // Instanzia un UrlConnection a partire dall'Url e imposta lo User-Agent
                HttpURLConnection httpUrlConnection = (HttpURLConnection) doNotAutoRedirectUrl.openConnection();
                httpUrlConnection.setRequestProperty("User-Agent", this.userAgent);


                // Imposta il metodo della request
                httpUrlConnection.setRequestMethod("GET");

                // Ottiene il codice di risposta
                int responseCode = httpUrlConnection.getResponseCode();

                // Chiude l'inputstream (per un errore HTTP getInputStream lancerebbe un'eccezione)
                if(responseCode < 400) {
                    InputStream inputStream = httpUrlConnection.getInputStream();
                    inputStream.close();
                }

                Log.d("Url", "code: " + responseCode);
                Log.d("Url", "msg: " + httpUrlConnection.getResponseMessage() );

                if(responseCode < 200 || responseCode >= 400) {
                    contentType = Utils.TYPE_ERROR + responseCode;
                } else {

                    contentType = httpUrlConnection.getHeaderField("Content-type");

                    Log.d("Url", "Header: " + contentType);
                }

            } catch(MalformedURLException e) {
                contentType = Utils.TYPE_ERROR + Utils.TYPE_EXCEPTION;
                Log.e("Url", "MalformedURLException: " + e.toString() );
                e.printStackTrace();
            } catch(SSLHandshakeException e) {
                contentType = Utils.TYPE_ERROR + Utils.TYPE_EXCEPTION;
                Log.w("Url", "SSLHandshakeException: " + e.toString() );
            } catch (IOException e) {
                contentType = Utils.TYPE_ERROR + Utils.TYPE_EXCEPTION;
                Log.e("Url", "IOException: " + e.toString() );
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onCancelled() {

            Log.d("Url", "Cancelled");
        }

        @Override
        protected void onPostExecute(Void result) {

            Log.d("Url", "Post Execute");
            Log.d("Url", "url: " + url);
            Log.d("Url", "type: " + contentType);

            delegate.processFinish(view, url, contentType);
        }
    }

    private void handleError(WebView view, String url, int errorCode, CharSequence description) {

        if( shouldSkipError(url) ) {
            return;
        }

        boolean allowBackToHome = true;
        boolean startCountdownToCancel = true;

        // Controlla se l'url rientra nel dominio dell'app
        if( url.startsWith(BuildConfig.APP_DOMAIN) ) {

            allowBackToHome = false;
            startCountdownToCancel = false;

            // Carica la pagina di errore locale
            view.loadUrl(BuildConfig.ERROR_PAGE);
        }

        // Logging
        Log.d("webviewLog", "Rilevato errore: " + description + "(" + errorCode + ")");
        Log.d("webviewLog", "Url: " + url);
        Log.d("webviewLog", "Original: " + view.getOriginalUrl());

        if(url.startsWith(BuildConfig.APP_DOMAIN + BuildConfig.APP_CONFIG_ROUTE_SHORT)) {

            // In caso di errore sulla pagina di configurazione, la ricarica con c=2 e l'id di registrazione
            view.loadUrl(BuildConfig.APP_DOMAIN + BuildConfig.APP_CONFIG_ROUTE + Utils.getRegistrationId(activity.getApplicationContext()));

        } else {

            // Controlla se l'url che ha fallito è lo stesso che è stato tentato inizialmente
            if (url.equals(view.getOriginalUrl())) {

                // Nasconde il bottone "Home"
                this.homeButton.setVisibility(View.GONE);

                // Dialog creator
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                builder
                        .setTitle(R.string.webview_error_dialog_title)
                        .setMessage(R.string.webview_error_dialog_message)
                        .setPositiveButton(R.string.webview_error_dialog_retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Ricarica l'url
                                view.loadUrl(url);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                // Vai alla home
                                backToHome(view);
                            }
                        });

                // Mostra il tasto "Torna alla Home" solo se necessario
                if(allowBackToHome) {

                    builder.setNeutralButton(R.string.webview_error_dialog_back_to_home, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Vai alla home
                            backToHome(view);
                        }
                    });
                }


                // Crea il dialog
                final AlertDialog dialog = builder.create();

                // Mostra il dialog
                if(!this.activity.isFinishing()) { // Mostra il dialog solo se l'activity non sta venendo distrutta
                    dialog.show();
                }

                // Setta un conteggio alla chiusura automatica del dialog dopo 30 secondi

                if(startCountdownToCancel) {

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {

                            if(dialog.isShowing()) {
                                try {
                                    dialog.cancel();
                                } catch(Exception e) {
                                    // Ignora l'eccezione
                                }
                            }
                        }
                    }, BuildConfig.ERROR_DIALOG_AUTOCANCEL_DELAY);
                }
            }
        }
    }

    protected boolean shouldSkipError(String failUrl) {
        return !Utils.isWebPage(Uri.parse(failUrl));
    }

    private void backToHome(WebView view) {

        view.loadUrl(
                Utils.appendOneSignalToken(
                        BuildConfig.APP_DOMAIN + BuildConfig.APP_HOME_ROUTE +
                                Utils.getRegistrationId(this.activity.getApplicationContext())
                )
        );
    }

    @Override
    public void processFinish(WebView view, String url, String mimeType) {

        // Nasconde la barra di caricamento
        progressWrapper.setVisibility(View.GONE);
        
        // Checks:
        // Se c'è un errore, compare un toast
        // Se contiene un html o testo, si carica la pagina e la si mostra
        // Altrimenti si passa l'url ad un'app esterna

        // Controlla se la risposta è valida
        if(mimeType != null) {

            // Gestisce gli errori
            if(mimeType.startsWith(Utils.TYPE_ERROR)) { // Se è un errore

                Toast.makeText(activity.getApplication().getApplicationContext(), BuildConfig.URL_CONNECTION_ERROR, Toast.LENGTH_SHORT).show();
                return;
            }

            // Mostra la pagina in WebView
            if(mimeType.startsWith(Utils.MIME_TYPE_HTML) || mimeType.startsWith(Utils.MIME_TYPE_PLAIN)) {

                String finalUrl = url;

                if(url.startsWith(BuildConfig.APP_DOMAIN)) {
                    if(Utils.getOneSignalToken() != null) {
                        finalUrl = Utils.appendOneSignalToken(url);
                    }
                }

                view.loadUrl(finalUrl);

                return;
            }
        }

        // Se l'url non corrisponde ad una pagina web, lo lancia in un'altra app
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            // Effetua il parsing dell'url in Uri e imposta il MimeType
            intent.setDataAndType(Uri.parse(url), mimeType);

            activity.startActivity(intent);
        } catch(ActivityNotFoundException e) {
            // Se non ci sono app compatibili, mostra un toast
            Toast.makeText(activity.getApplication().getApplicationContext(), "Nessuna app disponibile per apire il tipo di file " + mimeType, Toast.LENGTH_SHORT).show();
        }
    }
}
