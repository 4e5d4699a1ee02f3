/*
 * Declares the engine contract a Cordova web view uses here, adding content loading and unloading,
 * pause and resume, layout, scroll listeners and access to the web view client.
 */
package br.com.galvidor.shelf.extra.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebViewEngine;

public interface DpsCordovaWebViewEngine extends CordovaWebViewEngine {
    boolean loadContent(String extensionPath);

    void unloadContent();

    void onResume();

    void onPause();

    void setLayoutParams(final ViewGroup.LayoutParams layoutParams);

    void addScrollListener(final DpsAbstractWebView.ScrollListener scrollListener);

    void removeScrollListener(final DpsAbstractWebView.ScrollListener scrollListener);

    DpsSystemWebViewClient getWebViewClient();
}
