/*
 * Exposes methods to page JavaScript in a web view. Links opened in a new window are routed by
 * scheme either to the navigation controller or to an external intent, while touch events and
 * scroll queries are forwarded to a JavascriptEventHandler. Injected helpers come from the
 * application graph at construction, and the contexts, handler and overlay id set there are read
 * by the bridge calls.
 */
package br.com.galvidor.shelf.extra.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.articlemodel.parser.OverlayType;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.collectionview.controller.NavigationController;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.utils.ExternalIntentHandler;
import br.com.galvidor.shelf.extra.utils.UriUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import com.google.common.base.Strings;

import javax.inject.Inject;

/**
 * javascript proxy.
 */
public class DpsWebViewJavascriptInterface {

    @Inject
    ExternalIntentHandler _externalIntentHandler;
    @Inject
    ThreadUtils _threadUtils;

    private final CollectionContext _collectionContext;
    private final DynamicContentContext _contentContext;
    private JavascriptEventHandler _handler;
    private String _webOverlayId;

    public DpsWebViewJavascriptInterface(CollectionContext collectionContext, DynamicContentContext contentContext,
            JavascriptEventHandler handler, String webOverlayId) {
        // Injection runs before the null check, so the injected fields are set even when the
        // constructor then throws.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // The handler is required because jsEvent and api15CanScroll dereference it without a
        // check; the two contexts are stored unchecked.
        if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be null.");
        }

        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _handler = handler;

        _webOverlayId = webOverlayId;
    }

    @JavascriptInterface
    public void openInNewWindow(String href) {
        // A null or empty href does nothing.
        if (!Strings.isNullOrEmpty(href)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", href);

            final Uri uri = Uri.parse(href);

            final NavigationController navController = _collectionContext.getNavigationController();

            // Scheme checks ignore case, so NAVTO:x also takes this branch; navto and goto
            // handling is posted to the UI thread through ThreadUtils.
            if ("navto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleNavToUri(uri);
                    }
                });
            } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleGoToUri(uri);
                    }
                });
            } else if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri)) {
                // Local file and web links are handled in-app with the content context, called
                // directly rather than posted to the UI thread.
                navController.handleUri(_contentContext, uri, true);
            } else {

                // Any other scheme, for example mailto:, goes to the external intent handler with
                // this overlay id and the WEBVIEW type; a false return means no activity took it,
                // and it is only logged.
                if (_externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW)) {
                    // launched with success
                } else {
                    DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", href);
                }

            }
        }
    }

    @JavascriptInterface
    public void jsEvent(String eventType, int scrollX, int scrollY, int dX, int dY, boolean consumed) {
        // Only the scroll position and the consumed flag are logged; dX and dY are still
        // forwarded.
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s", eventType, scrollX, scrollY,
                consumed);

        _handler.onJSEvent(eventType, scrollX, scrollY, dX, dY, consumed);
    }

    @JavascriptInterface
    public boolean api15CanScroll(int scrollX, int scrollY, int dX, int dY) {
        // Returns the handler's answer synchronously to the calling script.
        return _handler.canScroll(scrollX, scrollY, dX, dY);
    }
}
