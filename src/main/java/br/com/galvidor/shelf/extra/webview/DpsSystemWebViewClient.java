/*
 * WebViewClient for the Cordova system web view that decides how URLs and resource requests are
 * handled for collection content. Navigation requests have shared-resource URIs rewritten and
 * unresolvable ones blocked. navto and goto URIs are posted to the collection's
 * NavigationController on the UI thread. Resource requests are served from Cordova, from plugin
 * JavaScript in the app assets, or from local shared-resource files, which are marked not to be
 * cached. Page callbacks inject bridge scripts read from assets, and zoom changes are tracked so
 * callers can read the initial and current scale.
 */
package br.com.galvidor.shelf.extra.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.collectionview.controller.NavigationController;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.ExtensibilityUtils;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.SharedResourceUtils;
import br.com.galvidor.shelf.extra.utils.UriUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.inject.Inject;

import org.apache.cordova.engine.SystemWebViewClient;

public class DpsSystemWebViewClient extends SystemWebViewClient {

    @Inject NetworkUtils _networkUtils;
    @Inject SharedResourceUtils _sharedResourceUtils;
    @Inject DpsPluginJSInterceptor _dpsPluginJSInterceptor;
    @Inject ExtensibilityUtils _extensibilityUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject DeviceUtils _deviceUtils;
    private final CollectionContext _collectionContext;
    private final DynamicContentContext _contentContext;
    private final boolean _isMigrated;
    private final boolean _extensibilityEnabled;    
    /**
     * NaN means no onScaleChanged call has happened yet; getInitialScaleFactor checks for it.
     */
    private float _initialScaleFactor = Float.NaN;
    /**
     * The constructor replaces this NaN with the device density, so the current scale is a number
     * before the first zoom callback.
     */
    private float _scaleFactor = Float.NaN;

    public DpsSystemWebViewClient(DpsSystemWebViewEngine parentEngine, CollectionContext collectionContext, DynamicContentContext contentContext, boolean isMigrated)
    {
        super(parentEngine);
        // Injection must come before the next lines, because they read _extensibilityUtils and
        // _deviceUtils; these fields are null until the application graph fills them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _isMigrated = isMigrated;
        // Without a content context there is no dynamic content to check, so extensibility
        // defaults to enabled.
        _extensibilityEnabled = (null != _contentContext) ? _extensibilityUtils.isExtensibilityEnabled(_contentContext.getDynamicContent()) : true;
        _scaleFactor = _deviceUtils.getDeviceDensity();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean res = false;

        //support extensibility for applicable webviews
        Uri newUri = Uri.parse(url);
        // Shared-resource rewriting needs the content's dynamic content and shared resources, so
        // it only happens when a content context exists; otherwise the parsed URL is used as is.
        if ((null != _contentContext))
        {
            newUri = _sharedResourceUtils.convertSharedResourceUri(
                    _contentContext.getDynamicContent(),
                    _contentContext.getSharedResources(),
                    Uri.parse(url));
        }

        // Returning true from shouldOverrideUrlLoading stops the WebView from loading the URL, so
        // an unresolvable URI is blocked and Cordova never sees it.
        if (!UriUtils.isResolvableUri(newUri, _networkUtils))
        {
            res = true;
        }
        else if (_extensibilityEnabled) {
            // Cordova receives the rewritten URI, not the raw URL, so any shared-resource mapping
            // applies to its routing too.
            res = super.shouldOverrideUrlLoading(view, newUri.toString());
        }

        // navto and goto are only checked when nothing earlier claimed the URL, and they are
        // matched on the original URL rather than the rewritten one.
        if (!res && (null != _collectionContext))
        {
            // Handle NavTo and GoTo
            final NavigationController navController = _collectionContext.getNavigationController();
            final Uri uriToOverride = Uri.parse(url);
            if ("navto".equalsIgnoreCase(uriToOverride.getScheme())) {
                // Navigation is posted to the UI thread and res is set at once, without waiting
                // for the navigation to run.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        navController.handleNavToUri(uriToOverride);
                    }
                });

                res = true;
            }

            if ("goto".equalsIgnoreCase(uriToOverride.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        navController.handleGoToUri(uriToOverride);
                    }
                });

                res = true;
            }
        }

        DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading %b for: %s", res, url);
        return res;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String request) {
        WebResourceResponse response = null;

        if (_extensibilityEnabled ) {
            //try the std approach before we hack up to handle javascript plugin hacks!!!
            response = super.shouldInterceptRequest(view, request);
            if (response != null) {
                return response;
            }

            // if this is a js file, then check if it from a plugin, and try and load from here
            String fileExtn = MimeTypeMap.getFileExtensionFromUrl(request);
            // Only requests whose URL extension is js, in any letter case, are checked against
            // plugin asset paths.
            if (fileExtn.equalsIgnoreCase("js")) {
                //check if this js is a plugin, and get its asset path
                String newUri = _dpsPluginJSInterceptor.getPluginJSAssetPath(request);

                if (newUri != null) {
                    try {
                        String mimeType = _sharedResourceUtils.getMimeType(newUri);
                        // The asset stream is passed to the response open, for the WebView to
                        // read.
                        InputStream is = view.getContext().getAssets().open(newUri);
                        return new WebResourceResponse(mimeType, "UTF-8", is);
                    } catch (IOException e) {
                        // If the asset cannot be opened, the request falls through to the
                        // shared-resource handling below.
                        DpsLog.e(DpsLogCategory.PLUGIN, "%s is NOT loaded", newUri);
                    }
                }
            }
        }

        // With no content context there is nothing to map, so the request is left to the WebView.
        if (_contentContext == null) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest invalid ContentElement type.");
            response = null;
        } else {
            // Handle NavTo and GoTo
            final NavigationController navController = _collectionContext.getNavigationController();
            final Uri uri = Uri.parse(request);
            // Unlike in shouldOverrideUrlLoading, dispatching navto or goto here does not end the
            // method; the request still goes through URI conversion and may return null.
            if ("navto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        navController.handleNavToUri(uri);
                    }
                });
            }

            if ("goto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        navController.handleGoToUri(uri);
                    }
                });
            }

            Uri newUri = _sharedResourceUtils.convertSharedResourceUri(
                    _contentContext.getDynamicContent(),
                    _contentContext.getSharedResources(),
                    uri);

            // Reference inequality is taken as a sign that the converter mapped the URI to a local
            // file; if the same instance comes back, response stays null.
            if (newUri != uri) {

                String mimeType = _sharedResourceUtils.getMimeType(newUri.toString());

                // now return the local file for this resource!
                try {
                    // The path of the converted URI is opened as a file on the device's file
                    // system.
                    File f = new File(newUri.getPath());
                    InputStream is = new BufferedInputStream(new FileInputStream(f));
                    if (is != null) {
                        response = (new WebResourceResponse(mimeType, "UTF-8", is));
                    }
                } catch (FileNotFoundException ex) {
                    DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", newUri.toString());
                }
            }

            // setResponseHeaders only exists from API level 21, so older devices get the local
            // file without the no-cache header.
            if (response != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    HashMap<String, String> headersMap = new HashMap<String, String>();
                    // These directives tell the WebView not to keep a cached copy, so later loads
                    // read the local file again instead of reusing an older copy.
                    headersMap.put("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
                    response.setResponseHeaders(headersMap);
                } catch (IllegalStateException ex) {
                    DpsLog.e(DpsLogCategory.WEBVIEW, ex, "Unable to set response header to prevent resource caching.");
                }
            }
        }

        return response;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s",
                errorCode, description, failingUrl);

        // The error is logged before Cordova's own error handling runs.
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // about:blank is the placeholder page, so no script is injected while it loads.
        if (!url.equals("about:blank")) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);

            // inject our javascript bridge between android code and javascript code
            if (_isMigrated) {
                // The early bridge is only injected for migrated content, so the path always
                // resolves to the webview_migrated asset folder.
                String eventBridgeEarlyJs = readFile(view, ((_isMigrated) ? "webview_migrated" : "webview_jupiter") + File.separator + "adobe_event_bridge_early.js");
                injectJavascript(view, eventBridgeEarlyJs);
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);

        // not done on our placeholder "about:blank"
        if (!url.equals("about:blank")) {
            // inject our javascript bridge between android code and javascript code
            String directory = (_isMigrated) ? "webview_migrated" : "webview_jupiter";
            // The scripts are evaluated in this order: event bridge, DOM walk, new windows, and
            // then the web view is told the page has finished.
            String eventBridgeJs = readFile(view, directory + File.separator + "adobe_event_bridge.js");
            injectJavascript(view, eventBridgeJs);

            String walkDOMJs = readFile(view, directory + File.separator + "adobedps_walk_dom_elements.js");
            injectJavascript(view, walkDOMJs);

            String newWindowsJs = readFile(view, "webview_shared/adobedps_new_windows.js");
            injectJavascript(view, newWindowsJs);

            ((DpsSystemWebView) view).onPageFinished();
        }
    }

    // call javascript method
    public void dispatchOnAppear(WebView view) {
        // The guard makes this a no-op for pages that define no window.onAppear handler.
        String script = "(function() {\n" +
                "    if (window.onAppear) { window.onAppear(); }\n" +
                "})();";
        injectJavascript(view, script);
    }

    public void dispatchOnDisappear(WebView view) {
        // Same pattern as dispatchOnAppear: it only calls window.onDisappear when the page defines
        // it.
        String script = "(function() {\n" +
                "    if (window.onDisappear) { window.onDisappear(); }\n" +
                "})();";
        injectJavascript(view, script);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "[%s] DpsSystemWebViewClient onScaleChanged(%s, %s) _initialScaleFactor = %s",
                hashCode(), oldScale, newScale, _initialScaleFactor);
        // Only the first scale change is kept as the initial scale; later calls update only the
        // current scale.
        if(Float.isNaN(_initialScaleFactor)) {
            _initialScaleFactor = newScale;
        }

        _scaleFactor = newScale;
    }

    /**
     * Before any zoom callback this returns the device density that the constructor stored.
     */
    public float getScaleFactor() {
        return _scaleFactor;
    }

    public float getInitialScaleFactor() {
        // For example, with density 2.0 and no scale change yet, this returns 2.0; after
        // onScaleChanged(2.0, 2.5) and then (2.5, 3.0), it returns 2.5 while getScaleFactor
        // returns 3.0.
        return Float.isNaN(_initialScaleFactor) ? _deviceUtils.getDeviceDensity() : _initialScaleFactor;
    }

    // private methods

    private void injectJavascript(WebView view, String jsStatement) {
        // The null callback discards the script's result; WebView requires this call on the UI
        // thread, so callers of dispatchOnAppear and dispatchOnDisappear must be on it.
        view.evaluateJavascript(jsStatement, null);   //running as JS on device
    }

    /**
     * Reads a UTF-8 asset into a string and returns null if it cannot be opened or read.
     */
    private String readFile(WebView view, String filename) {

        String fileAsString = null;

        // The Closer closes the registered asset stream in the finally block, whether reading
        // succeeds or throws.
        Closer closer = Closer.create();
        try {
            InputStream in = closer.register(view.getContext().getAssets().open(filename));
            fileAsString = CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", filename);
        } finally {
            try {
                closer.close();
            } catch (IOException e) {
                // close failures are ignored
            }
        }

        return fileAsString;
    }
}
