/*
 * Callback that returns an asynchronous result string together with its WebView and URL.
 */
package it.dalletia.sistemadiallerta;

import android.webkit.WebView;

public interface AsyncResponse {
    void processFinish(WebView view, String url, String output);
}
