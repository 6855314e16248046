/*
 * Sends device information to the server API as form-encoded POST requests. sendInfoBundle builds
 * a ping from the package version, the stored registration id and the fixed location value "*,*",
 * hashes those fields with Utils.makeHash, and hands everything to the SendPing AsyncTask, which
 * posts it off the main thread. The last-ping time kept in default SharedPreferences limits how
 * often this happens, unless the caller forces a send. tryRegistrationIdUpdate keeps the stored
 * registration id usable. It creates an id when none is stored, or asks the server to replace an
 * invalid one through a blocking POST. The old id is kept whenever that exchange does not yield a
 * valid token.
 */
package it.dalletia.sistemadiallerta;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONObject;

class ASCommunication {
    // Invia un ping con le informazioni di base al server
    static boolean sendInfoBundle(Context context, boolean forceSend) {

        // Only NameNotFoundException from getPackageInfo is caught here; it makes the method
        // return false without sending, while other exceptions reach the caller.
        try {
            Log.d("ASLocation", "Inizio procedura invio ping...");

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

            // Nessuna posizione inviata
            String locationData = "*,*";

            // A ping is built only when Utils.lastPingExceedsLimit allows it or the caller forces
            // it, as MainActivity does at start-up; otherwise nothing is sent and false is
            // returned.
            if (Utils.lastPingExceedsLimit(settings) || forceSend) {
                Log.d("ASLocation", "Creo richiesta da inviare al server");

                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String version = pInfo.versionName;
                String versionCode = Integer.toString(pInfo.versionCode);

                String regId = Utils.getRegistrationId(context.getApplicationContext());

                String request = BuildConfig.PING_REQUEST;
                // Each hashed value carries the same key that SendPing gives it in the POST body
                // (request, v, vc, t, l, d), in the same order, so a field change must be made in
                // both places.
                String hash = Utils.makeHash("request:" + request,
                        "v:" + version,
                        "vc:" + versionCode,
                        "t:" + regId,
                        "l:" + locationData,
                        "d:" + BuildConfig.ANDROID_TYPE);

                // Esegui ping
                Log.d("ASLocation", "Eseguo ping");
                SendPing asyncPing = new SendPing();
                // Arguments are positional: doInBackground reads them as args[0] to args[7] (URL,
                // request, v, vc, t, l, d, hash), so this order must match.
                asyncPing.execute(
                        BuildConfig.APP_DOMAIN + BuildConfig.APP_API_ROUTE, request,
                        version, versionCode, regId, locationData, BuildConfig.ANDROID_TYPE, hash
                );

                // The ping time is saved as soon as the task is queued, before the POST runs, so
                // the limit restarts even if the background request later fails.
                Utils.setLastPingTime(settings);
                return true;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * If a stored id fails validation, tryRegIdUpdate does network I/O on the calling thread, so
     * in that case the caller must not be on the main thread.
     */
    static void tryRegistrationIdUpdate(Context context) {
        // Verifichiamo se il codice di registrazione attuale sia già salvato su sharedpreferences
        String regId = Utils.getRegistrationId(context);
        String newRegId;
        // With no stored id, a freshly generated one is saved without any server call.
        if(regId == null) {
            newRegId = Utils.generateRegistrationId();
            // Salviamolo
            Utils.storeRegistrationId(context, newRegId);
        } else {
            // A valid stored id is left untouched.
            if(!Utils.isValidRegistrationId(regId)) {
                newRegId = Utils.generateRegistrationId();
                newRegId = tryRegIdUpdate(context, regId, newRegId);
                // The result is saved even when it is the unchanged old id, so an id that is still
                // invalid is tried again on the next call.
                Utils.storeRegistrationId(context, newRegId);
            }
        }
    }

    /**
     * Returns "lat,lon" from the location, or loc unchanged when location is null; for example,
     * latitude 45.1 and longitude 9.2 give "45.1,9.2".
     */
    private static String getLocData(Location location, String loc) {
        if (location != null) {
            loc = location.getLatitude() + "," + location.getLongitude();
        }
        Log.d("locStr", loc);

        return loc;
    }

    /**
     * Returns the server-issued token if it is valid, otherwise regId; with no connection, or when
     * both ids are equal, regId is returned without a request.
     */
    private static String tryRegIdUpdate(Context context, String regId, String newRegId) {
        // Abbiamo connessione?
        if (!Utils.checkConnection(context)) return regId;
        if(regId.equals(newRegId)) return regId;

        String regIdResponse = regId;

        String request = BuildConfig.REGISTRATION_ID_UPDATE_REQUEST;
        // The hash order (request, uid, new) matches the order of the POST fields joined below.
        String hash = Utils.makeHash("request:" + request, "uid:" + regId, "new:" + newRegId);

        String requestString = "request=" + request,
                uId = "uid=" + regId,
                newRIdString = "new=" + newRegId,
                hashString = "_s=" + hash;

        try {
            URL url = new URL(BuildConfig.APP_DOMAIN + BuildConfig.APP_API_ROUTE);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            try {
                //set the URL request method
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Accept-Charset", "UTF-8");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setDoOutput(true);
                // Set timeout
                int timeout = 2000;
                // Only the connect timeout is set to 2000 ms; reading the response uses the
                // default read timeout.
                conn.setConnectTimeout(timeout);
                // Set streaming mode
                conn.setChunkedStreamingMode(0);

                // Create request string
                String reqString = TextUtils.join("&", new String[]{requestString, uId, newRIdString, hashString});

                // Send post request
                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                writer.write(reqString);
                writer.flush();
                writer.close();

                // getInputStream throws an IOException for status codes of 400 and above; the
                // outer catch handles it, and the method keeps regId.
                InputStreamReader isReader = new InputStreamReader(conn.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(isReader);

                // Any status other than 200 skips parsing, so regId is returned.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String jsonResponse = "";
                    String current;

                    // Lines are concatenated without separators, which is harmless for JSON.
                    while ((current = bufferedReader.readLine()) != null) {
                        jsonResponse += current;
                    }
                    Log.d("Response", jsonResponse);

                    try {
                        // Creating JSONObject from String
                        JSONObject resp = new JSONObject(jsonResponse);
                        // An "error" key takes precedence over "token"; only a token that passes
                        // Utils.isValidRegistrationId replaces the result, so {"token": X} with a
                        // valid X returns X.
                        if(resp.has("error")) {
                            Log.e("RegistrationId", "Il server ha restituito un errore: "+resp.getString("error"));
                        } else if(resp.has("token")) {
                            String newToken = resp.getString("token");
                            if(Utils.isValidRegistrationId(newToken)) {
                                // Abbiamo ottenuto una risposta!
                                regIdResponse = newToken;
                            } else {
                                Log.e("RegistrationId", "Il server ha restituito un id di registrazione non valido: "+newToken);
                            }
                        } else {
                            Log.e("RegistrationId", "Il server non ha restituito un errore ma il token non è stato trovato: "+jsonResponse);
                        }
                    } catch (Exception ex) {
                        Log.d("JSON Parsing", "Errore nel parsing della risposta: " + ex.getMessage());
                    } finally {
                        isReader.close();
                    }
                }
                // This is logged on every run without an exception, including runs where no new
                // token was obtained.
                Log.d("RegistrationId", "Richiesta di aggiornamento token correttamente inviata");
            } catch(SocketTimeoutException e) {
                // A timeout ends the exchange here, and regIdResponse still holds regId.
                Log.e("RegistrationId", "Connection Timeout nella richiesta di cambio regId: "+e.getMessage());
            } finally {
                conn.disconnect();
            }
        }catch (Exception ex) {
            // Any other failure, such as a malformed URL or an I/O error, falls back to regId.
            Log.e("RegistrationId", "Errore nel tentativo di cambio regId: "+ex.getMessage());
            regIdResponse = regId;
        }

        return regIdResponse;
    }

    /**
     * Posts the ping fields on a background thread; the result is the exception message on failure
     * and an empty string on success, and onPostExecute does nothing with it.
     */
    public static class SendPing extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            Log.d("APICALL", "Inizio attività in background");

            // At least eight arguments are required; these reads sit outside the try, so fewer
            // would throw an ArrayIndexOutOfBoundsException.
            String url = args[0];
            String request = "request=" + args[1];
            String version = "v=" + args[2];
            String versionCode = "vc=" + args[3];
            String regId = "t=" + args[4];
            String locationData = "l=" + args[5];
            String androidType = "d=" + args[6];
            String hashString = "_s=" + args[7];

            try {
                URL pingUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) pingUrl.openConnection();
                try {
                    //set the URL request method
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Accept-Charset", "UTF-8");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    conn.setDoOutput(true);
                    conn.setChunkedStreamingMode(0);

                    // Crea request string
                    String reqString = TextUtils.join("&", new String[]{request, version, versionCode, regId, locationData, androidType, hashString});

                    Log.d("APICALL", "Invio Ping");
                    Log.d("APICALL", reqString);

                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());

                    // getBytes uses the platform default charset, which is UTF-8 on Android and
                    // matches the declared charset.
                    os.write(reqString.getBytes());

                    //clean up
                    os.flush();
                    os.close();
                    Log.d("APICALL", "Chiusura");
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
                return e.getMessage();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
}
