/*
 * Cordova system web view engine that forwards each DpsCordovaWebViewEngine operation to the
 * DpsSystemWebView it wraps: loading and unloading content, pause and resume, layout, scroll
 * listeners and access to the web view client. On construction the web view is linked back to this
 * engine and then kept for later delegation.
 */
package br.com.galvidor.shelf.extra.webview;

import android.view.ViewGroup;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

public class DpsSystemWebViewEngine extends SystemWebViewEngine implements DpsCordovaWebViewEngine {

	private final DpsSystemWebView _dpsSystemWebView;

	public DpsSystemWebViewEngine(DpsSystemWebView webView, CordovaPreferences preferences) {
		super(webView, preferences);

		// keeping hold of our wrapped webview
		DpsLog.d(DpsLogCategory.PERFORMANCE, "WebViewEngine Init");
		// The web view gets this engine before _dpsSystemWebView is assigned, so the delegating
		// methods below only work once the constructor has returned.
		webView.initEngine(this);
		DpsLog.d(DpsLogCategory.PERFORMANCE, "WebViewEngine Init Done");
		_dpsSystemWebView = webView;
	}

    @Override
    public boolean loadContent(String url) {
        // The result is whatever the web view reports from its own loadContent.
        return _dpsSystemWebView.loadContent(url);
    }

	// Unloads the content if it has already been loaded. If the content is not currently loaded, does nothing.
	@Override
	public void unloadContent() {
		_dpsSystemWebView.unloadContent();
	}

	@Override
	public void onResume() {
		_dpsSystemWebView.onResume();
	}

	@Override
	public void onPause() {
		_dpsSystemWebView.onPause();
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		_dpsSystemWebView.setLayoutParams(params);
	}

	@Override
	public void addScrollListener(DpsAbstractWebView.ScrollListener listener) {
		_dpsSystemWebView.addScrollListener(listener);
	}

	@Override
	public void removeScrollListener(DpsAbstractWebView.ScrollListener listener) {
		_dpsSystemWebView.removeScrollListener(listener);
	}

	@Override
	public DpsSystemWebViewClient getWebViewClient() {
		// The client comes from the web view's getWebViewClient_2, not from the Cordova engine's
		// own client field.
		return _dpsSystemWebView.getWebViewClient_2();
	}

	public DpsSystemWebView getWebView() {
		return _dpsSystemWebView;
	}
}
