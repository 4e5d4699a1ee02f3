/*
 * Builds Cordova web views for a given web view context. Each call creates a fresh system web
 * view, wraps it in an engine and a Cordova view, and sets up plugins from config.xml when
 * allowed. Every counter update happens while holding the pool's lock, so creation and release
 * keep one consistent count of live web views.
 */
package br.com.galvidor.shelf.extra.webview;

import android.app.Activity;
import android.content.Context;

import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.utils.ExtensibilityUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginEntry;

@Singleton
public class DpsCordovaWebViewFactory {

    @Inject
    ExtensibilityUtils _extensibilityUtils;
    /**
     * Number of web views created and not yet released; createWebView raises it and releaseWebView
     * lowers it.
     */
    private int _activeWebViews = 0;
    private final Stack<DpsSystemWebView> _webViewPool = new Stack<>();

    @Inject
    public DpsCordovaWebViewFactory(
            final BackgroundExecutor executor) {

    }

    public void prime(final Context context) {

    }

    public DpsCordovaWebView createDpsCordovaWebView(final DpsWebViewContext dpsWebViewContext) {
        CordovaPreferences preferences = new CordovaPreferences();
        ArrayList<PluginEntry> pluginEntries = new ArrayList<>();
        ContentElement contentElement;
        DynamicContentContext contentContext = dpsWebViewContext.getContentContext();
        if (contentContext == null) {
            contentElement = null;
        } else {
            contentElement = contentContext.getDynamicContent();
        }
        CordovaInterfaceImpl cordovaInterface = new DpsCordovaInterfaceImpl(dpsWebViewContext);
        // With no dynamic content the config is always loaded; with content, it is loaded only
        // when extensibility is enabled for that element. Otherwise the view keeps empty
        // preferences and no plugin entries, so no plugins are set up.
        if (contentElement != null ? _extensibilityUtils.isExtensibilityEnabled(contentElement) : true) {
            Activity activity = dpsWebViewContext.getDpsActivity();
            ConfigXmlParser configXmlParser = new ConfigXmlParser();
            configXmlParser.parse(activity);
            preferences = configXmlParser.getPreferences();
            preferences.setPreferencesBundle(activity.getIntent().getExtras());
            pluginEntries = configXmlParser.getPluginEntries();
        }
        final DpsSystemWebViewEngine dpsSystemWebViewEngine = new DpsSystemWebViewEngine(getWebView(dpsWebViewContext), preferences);
        DpsCordovaWebView dpsCordovaWebView = new DpsCordovaWebViewImpl(dpsSystemWebViewEngine);
        // The guard keeps a Cordova view from being initialised twice; onCordovaInit then receives
        // the plugin manager that init set up.
        if (!dpsCordovaWebView.isInitialized()) {
            dpsCordovaWebView.init(cordovaInterface, pluginEntries, preferences);
        }
        cordovaInterface.onCordovaInit(dpsCordovaWebView.getPluginManager());
        return dpsCordovaWebView;
    }

    public void releaseWebView(final DpsCordovaWebView dpsCordovaWebView) {
        synchronized (_webViewPool) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "WebView Released");
            ((DpsSystemWebViewEngine) dpsCordovaWebView.getEngine()).getWebView();
            _activeWebViews--;
        }
    }

    private DpsSystemWebView getWebView(final DpsWebViewContext dpsWebViewContext) {
        // The pool lock is held while creating the view, so the increment in createWebView cannot
        // interleave with a release on another thread.
        synchronized (_webViewPool) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "WebView Created - Pool Exhausted");
            final DpsSystemWebView dpsSystemWebView = createWebView(dpsWebViewContext.getDpsActivity());
            // The context is attached after construction, which only received the activity.
            dpsSystemWebView.setContext(dpsWebViewContext);
            return dpsSystemWebView;
        }
    }

    private DpsSystemWebView createWebView(final Context context) {
        _activeWebViews++;
        return new DpsSystemWebView(context);
    }
}
