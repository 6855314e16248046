/*
 * Static helpers shared by the app's other classes. They read and write SharedPreferences entries
 * (registration id, notification data, last location, last ping time, last called number), build
 * URL query fragments from the OneSignal token and the stored notification id, hash inputs, check
 * connectivity and decide whether a URL names a web page. Timestamps are whole seconds held in an
 * int, and getCurrentTimestamp is the single clock behind both the notification expiry check and
 * the ping interval check. The registration id lives in its own private preferences file, while
 * the other helpers work on whatever SharedPreferences the caller passes.
 */
package it.dalletia.sistemadiallerta;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.onesignal.OSDeviceState;
import com.onesignal.OneSignal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe utility, contiene metodi utilizzati da altre classi.
 */
class Utils {

    final static String MIME_TYPE_HTML = "text/html";
    final static String MIME_TYPE_PLAIN = "text/plain";
    /**
     * Prefix of a pseudo content type: the URL checker stores values such as "error/404" or
     * "error/exception", and processFinish tests startsWith(TYPE_ERROR) before it tests for HTML
     * or plain text.
     */
    final static String TYPE_ERROR = "error/";
    final static String TYPE_EXCEPTION = "exception";

    public static final String EXTENSION_SEPARATOR = ".";
    /**
     * Matched with equals in contains, so the case must agree: a last segment "PAGE.HTML" is not a
     * web page, while "page.html" is.
     */
    public static final String[] WEBPAGE_EXTENSIONS = new String[] {"html", "htm", "php", "asp", "aspx"};

    /**
     * The token is always joined with "&", so the URL passed in must already carry a query string.
     * Only a null token is skipped; when OneSignal has no device state, getOneSignalToken returns
     * an empty string and "&ost=" is still appended.
     */
    static String appendOneSignalToken(String url) {

        String token = getOneSignalToken();

        if(token != null) {

            url += "&ost=" + token;

            Log.d("onesignal", url);
        }

        return url;
    }

    static boolean isHome(String url) {

        // Only the short home route is checked as a prefix, so any longer route that begins with
        // it also counts as home.
        return url != null && url.startsWith(BuildConfig.APP_DOMAIN + BuildConfig.APP_HOME_ROUTE_SHORT);
    }

    /**
     * Ottiene il numero di versione dell'app.
     * @param context Context dell'applicazione.
     * @return int Rappresenta il numero di versione.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package name is turned into an unchecked exception, so storeRegistrationId
            // fails instead of saving a default version.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Salva l'id di registrazione nel dispositivo.
     * @param context Context dell'applicazione.
     * @param regId Rappresenta l'id da salvare.
     * @return boolean Ritorna true se il salvataggio ha avuto successo, false altrimenti.
     */
    static boolean storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(BuildConfig.PROPERTY_REG_ID, regId);
        editor.putInt(BuildConfig.PROPERTY_APP_VERSION, appVersion);

        // commit writes synchronously and reports success, unlike the apply calls used by the
        // other setters.
        return editor.commit();
    }

    /**
     * Verifica se un id è valido.
     * @param id Rappresenta l'id da verificare.
     * @return boolean Ritorna true se è valida, false altrimenti.
     */
    static boolean isValidRegistrationId(String id) {
        // An id from generateRegistrationId always passes, because it starts with the prefix and
        // the UUID text alone is 36 characters long.
        return id != null && id.length()>4 && id.startsWith(BuildConfig.ANDROID_REGID_PREFIX);
    }

    /**
     * Genera un id.
     * @return String Rappresenta l'id generato.
     */
    static String generateRegistrationId() {

        String id = UUID.randomUUID().toString();
        Log.d("Registration ID", id);

        return BuildConfig.ANDROID_REGID_PREFIX + id;
    }

    /**
     * Ottiene un oggetto SharedPreference.
     * @param context Context dell'applicazione.
     * @return SharedPreference Rappresenta l'oggetto da ritornare.
     */
    private static SharedPreferences getGCMPreferences(Context context) {
        // Registration data is kept in this named private file, apart from the preferences that
        // callers pass to the other helpers, so it must be read through getRegistrationId.
        return context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /**
     * Ottiene l'id di registrazione.
     * @param context Context dell'applicazione.
     * @return String Rappresenta l'id di registrazione.
     */
    static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        // Returns null when no id has been stored yet.
        return prefs.getString(BuildConfig.PROPERTY_REG_ID, null);
    }

    /**
     * Controlla l'attivazione della connessione dati.
     * @param context Context dell'applicazione.
     * @return boolean Ritorna true se la connessione è attiva, false altrimenti.
     */
    static boolean checkConnection(final Context context) {

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE );

        if( connectivityManager == null ) {
            return false;
        }

        try {
            // Any exception from the connectivity service is swallowed below and reported as no
            // connection.
            return connectivityManager.getActiveNetworkInfo() != null
                    && connectivityManager.getActiveNetworkInfo().isAvailable()
                    && connectivityManager.getActiveNetworkInfo().isConnected();
        } catch(Exception e) { }

        return false;
    }

    /**
     * Ottiene il token di OneSignal.
     * @return String Rappresenta il token di OneSignal.
     */
    static String getOneSignalToken() {

        String token;
        OSDeviceState deviceState = OneSignal.getDeviceState();

        // A missing device state yields an empty string, while a missing user id yields null, so
        // callers can receive either one.
        if( deviceState == null ) {
            token = "";
            Log.d("onesignal", "DeviceState onesignal null");
        } else {
            token = deviceState.getUserId();
            if( token == null) {
                Log.d("onesignal", "Token Null!");
            } else {
                if( token.isEmpty() ) {
                    Log.d("onesignal", "Token Vuoto!");
                } else {
                    Log.d("onesignal", "Token: " + token);
                }
            }

        }

        return token;
    }

    static void saveNotificationData(SharedPreferences sharedPreferences, String uuid, JSONObject payload) {

        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString(BuildConfig.NOTIFICATION_UUID_KEY, uuid);

        if(payload != null) {
            // A payload without "expiration-timestamp" stores 0, which isNotificationDataExpired
            // treats as never expiring.
            sharedPreferencesEditor.putInt(BuildConfig.NOTIFICATION_EXPIRATION_TIMESTAMP_KEY, payload.optInt("expiration-timestamp", 0));
        } else {
            // Without a payload, the expiry left over from an earlier notification is removed so
            // that it cannot apply to the new id.
            sharedPreferencesEditor.remove(BuildConfig.NOTIFICATION_EXPIRATION_TIMESTAMP_KEY);
        }

        sharedPreferencesEditor.apply();
    }

    static boolean hasNotificationData(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString(BuildConfig.NOTIFICATION_UUID_KEY, null) != null;
    }

    static boolean isNotificationDataExpired(SharedPreferences sharedPreferences) {

        int expTimestamp = sharedPreferences.getInt(BuildConfig.NOTIFICATION_EXPIRATION_TIMESTAMP_KEY, 0);

        // The comparison is inclusive: with an expiry of 1000 and a current time of 1000 seconds,
        // the data already counts as expired.
        return expTimestamp != 0 && (getCurrentTimestamp() >= expTimestamp);
    }

    static String getEncodedNotificationData(SharedPreferences sharedPreferences) {

        if(!hasNotificationData(sharedPreferences)) {
            // Returning an empty string lets callers append the result to a URL without checking
            // it first.
            return "";
        }

        String oscEncoded;
        String oscData = sharedPreferences.getString(BuildConfig.NOTIFICATION_UUID_KEY, BuildConfig.DEFAULT_NOTIFICATION_UUID);

        try {
            oscEncoded = URLEncoder.encode(oscData, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("OneSignal", "UnsupportedEncodingException: " + e.getMessage());
            oscEncoded = oscData;
        }

        return "&osc=" + oscEncoded;
    }

    static void resetNotificationData(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        // Only the id is removed; the stored expiry stays, but hasNotificationData returns false
        // from here on.
        sharedPreferencesEditor.remove(BuildConfig.NOTIFICATION_UUID_KEY);
        sharedPreferencesEditor.apply();
    }

    static Location getLastSavedLocation(SharedPreferences sharedPreferences) {

        try {
            String rawSavedLoc = sharedPreferences.getString(BuildConfig.LOCATION_KEY, null);
            if(rawSavedLoc != null) {
                // Reads the JSON written by saveLocation; unreadable JSON or a missing latitude or
                // longitude key throws JSONException, and the method then returns null.
                JSONObject savedLoc = new JSONObject(rawSavedLoc);
                Location out = new Location(BuildConfig.LOCATION_PROVIDER);
                out.setLatitude(savedLoc.getDouble(BuildConfig.LATITUDE_KEY));
                out.setLongitude(savedLoc.getDouble(BuildConfig.LONGITUDE_KEY));

                return out;
            }
        } catch (JSONException e) {
            Log.e("Location", "Errore JSON (Lettura): " + e.getMessage());
        }

        return null;
    }

    static void removeLocationData(SharedPreferences sharedPreferences) {

        if(sharedPreferences.contains(BuildConfig.LOCATION_KEY)) {

            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.remove(BuildConfig.LOCATION_KEY);
            sharedPreferencesEditor.apply();

            Log.d("ASLocation", "Rimossi dati relativi alla locazione");
        }
    }

    static boolean saveLocation(SharedPreferences sharedPreferences, Location location) {

        if(location == null) {
            Log.d("ASLocation", "Tentato salvataggio di una loc null");
            return false;
        }

        try {
            // Definisce un oggetto JSON contenente i dati sulla posizione
            JSONObject locData = new JSONObject();
            // Only latitude and longitude are kept; accuracy, time and any other Location fields
            // are lost on the round trip.
            locData.put(BuildConfig.LATITUDE_KEY, location.getLatitude());
            locData.put(BuildConfig.LONGITUDE_KEY, location.getLongitude());

            // Salva i dati nelle shared preferences
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putString(BuildConfig.LOCATION_KEY, locData.toString());
            sharedPreferencesEditor.apply();

            return true;
        } catch(JSONException e) {

            Log.e("Location", "Errore JSON (Salvataggio) " + e.getMessage());
            return false;
        }
    }

    static String md5(String secret) {

        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            digest.update(secret.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // The mask turns the signed byte into 0 to 255, and the padding keeps two hex
                // digits per byte: byte -1 gives "ff", byte 10 gives "a", padded to "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }

            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Reached only when MD5 is unavailable, so callers get an empty string instead of a hash.
        return "";
    }

    static String makeHash(String... inputs) {
        // Sorting first makes the hash independent of argument order: makeHash("b", "a") equals
        // makeHash("a", "b"). When an array is passed directly, the sort reorders the caller's
        // array.
        Arrays.sort(inputs);
        String[] hashInputs = Arrays.copyOf(inputs, inputs.length+1);

        // The fixed entry is added after sorting, so it always comes last in the joined string.
        hashInputs[hashInputs.length-1] = "_xxx:" + "PRIVATE_PASS_PLACEHOLDER";

        return md5(TextUtils.join("", hashInputs));
    }

    static boolean lastPingExceedsLimit(SharedPreferences sharedPreferences) {

        boolean result = true;

        if(sharedPreferences.contains(BuildConfig.LAST_PING_TIME_KEY)) {
            int lastPingTime = sharedPreferences.getInt(BuildConfig.LAST_PING_TIME_KEY, 0);

            // Both times are in seconds, so the limit is compared as seconds; the test is strict,
            // so a gap exactly equal to the limit returns false. When no ping has been stored, the
            // result stays true.
            result = (getCurrentTimestamp() - lastPingTime) > BuildConfig.MAX_LOCATION_PING_INTERVAL; // True se sono passate più di 6 ore
        }

        return result;
    }

    static void setLastPingTime(SharedPreferences sharedPreferences) {
        // Salva l'ora corrente nelle shared preferences
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(BuildConfig.LAST_PING_TIME_KEY, getCurrentTimestamp());
        editor.apply();
    }

    private static int getCurrentTimestamp() {
        // Seconds since the epoch, truncated to an int; the cast holds only while that value stays
        // below Integer.MAX_VALUE.
        return (int) (Calendar.getInstance().getTimeInMillis() / 1000);
    }

    /**
     * Metodo per l'elaborazione delle notifiche.
     * @param context Context dell'applicazione.
     * @param title Rappresenta il titolo della notifica.
     * @param message Rappresenta il contenuto della notifica.
     */
    static void sendDebugNotification(final Context context, String title, String message) {

        String channelId = "debug";

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.splash)
                .setContentTitle(title)
                .setContentText(message);

        // A fixed id means each debug notification replaces the one before it.
        int mNotificationId = 1;

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Da Android 8 la notifica viene mostrata solo in un canale
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists is allowed, so calling this on every
            // notification is harmless.
            mNotifyMgr.createNotificationChannel(new NotificationChannel(channelId, "Debug", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Builds the notification and issues it.
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }

    static void startCall(Activity activity, String number) {

        Log.d("chiamata", "Tentativo di chiamata: " + number);

        // The tel: URL is passed unchanged as the call target. Without the CALL_PHONE permission,
        // startActivity throws SecurityException, which is logged, and no call is placed.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(number));

        try {
            activity.startActivity(intent);
        } catch (SecurityException e) {
            Log.e("Permessi", "Errore di sicurezza, permesso di chiamata non concesso");
            e.printStackTrace();
        }

    }

    static void saveLastCalledNumber(SharedPreferences sharedPreferences, String number) {

        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        // MainWebviewClient stores the tel: URL here before it asks for the CALL_PHONE permission.
        sharedPreferencesEditor.putString(BuildConfig.LAST_CALLED_NUMBER_KEY, number);
        sharedPreferencesEditor.apply();
    }

    static String loadLastCalledNumber(SharedPreferences sharedPreferences) {

        if(sharedPreferences.contains(BuildConfig.LAST_CALLED_NUMBER_KEY)) {
            // Returns null when nothing has been saved.
            return sharedPreferences.getString(BuildConfig.LAST_CALLED_NUMBER_KEY, null);
        }

        return null;
    }

    static void clearLastCalledNumber(SharedPreferences sharedPreferences) {

        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.remove(BuildConfig.LAST_CALLED_NUMBER_KEY);
        sharedPreferencesEditor.apply();
    }

    /**
     * Controlla se un determinato url è una pagina web.
     * @param url Url dell'indirizzo web.
     * @return boolean Ritorna true se è una pagina web, false altrimenti.
     */
    public static boolean isWebPage(Uri url) {

        if(url == null) {
            return false;
        }

        // A URL with no path has no last segment and is not treated as a web page, so
        // shouldSkipError ignores load errors for it.
        String lastSegment = url.getLastPathSegment();

        if(lastSegment == null) {
            return false;
        }

        // A segment without a dot, such as "news", counts as a web page.
        if(!lastSegment.contains(EXTENSION_SEPARATOR)) { // Se non c'è l'estensione, restituisce vero
            return true;
        }

        // split takes a regular expression, so the dot is quoted; unquoted it would match every
        // character.
        String[] pathComponents = lastSegment.split(Pattern.quote(EXTENSION_SEPARATOR));

        // Only the text after the last dot counts: "a.b.php" gives "php" (a web page). Trailing
        // empty strings are dropped by split, so "index." gives "index" (not a web page).
        String extension = pathComponents[pathComponents.length - 1];

        return contains(WEBPAGE_EXTENSIONS, extension);
    }

    public static <T> boolean contains(final T[] array, final T v) {
        boolean result = false;

        if(array != null && array.length != 0) {
            for(int i = 0 ; !result && i < array.length ; i++){
                // The loop stops at the first match; each element's equals is called, so the array
                // must not hold null entries.
                result = array[i].equals(v);
            }
        }
        return result;
    }
}
