/*
 * Adds the extension-specific operations to Cordova's standard web view by forwarding each one to
 * the engine it was built with. The same engine also goes to the superclass, so Cordova's own
 * calls and these forwarded calls act on one engine instance.
 */
package br.com.galvidor.shelf.extra.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebViewImpl;

public class DpsCordovaWebViewImpl extends CordovaWebViewImpl implements DpsCordovaWebView {

    /**
     * Kept with the narrower engine type so the extra methods can be called without casting what
     * the superclass holds.
     */
    private final DpsCordovaWebViewEngine _dpsCordovaWebViewEngine;

    public DpsCordovaWebViewImpl(final DpsCordovaWebViewEngine engine) {
        super(engine);
        _dpsCordovaWebViewEngine = engine;
    }

    @Override
    public boolean loadContent(final String extensionPath) {
        return _dpsCordovaWebViewEngine.loadContent(extensionPath);
    }

    @Override
    public void unloadContent() {
        _dpsCordovaWebViewEngine.unloadContent();
    }

    @Override
    public void onResume() {
        _dpsCordovaWebViewEngine.onResume();
    }

    @Override
    public void onPause() {
        _dpsCordovaWebViewEngine.onPause();
    }

    @Override
    public void setLayoutParams(final ViewGroup.LayoutParams layoutParams) {
        _dpsCordovaWebViewEngine.setLayoutParams(layoutParams);
    }

    @Override
    public void addScrollListener(final DpsAbstractWebView.ScrollListener scrollListener) {
        _dpsCordovaWebViewEngine.addScrollListener(scrollListener);
    }

    @Override
    public void removeScrollListener(final DpsAbstractWebView.ScrollListener scrollListener) {
        _dpsCordovaWebViewEngine.removeScrollListener(scrollListener);
    }

    @Override
    public DpsSystemWebViewClient getWebViewClient() {
        return _dpsCordovaWebViewEngine.getWebViewClient();
    }
}
