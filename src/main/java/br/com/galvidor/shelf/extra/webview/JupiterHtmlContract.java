/*
 * Connects a web view's page script to the native viewer. The constructor injects ThreadUtils,
 * exposes a NavigationHandler to JavaScript, and installs a listener that turns the handler's
 * callbacks into actions. A gesture release goes straight to the web view. HUD toggling and
 * navigation-change notices are posted through runOnUiThread, because JavaScript interface calls
 * arrive off the UI thread. isViewerNavigationEnabled reads the flag the handler keeps, which page
 * script can change.
 */
package br.com.galvidor.shelf.extra.webview;

import android.app.Activity;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

public class JupiterHtmlContract implements IHtmlContract {
    @Inject protected ThreadUtils _threadUtils;

    protected final NavigationHandler _navigationHandler = new NavigationHandler();
    private final DpsSystemWebView _webView;
    protected final CollectionContext _context;

    public JupiterHtmlContract(DpsSystemWebView dpsAbstractWebView, CollectionContext context) {
        _webView = dpsAbstractWebView;
        _context = context;
        // Injection runs before the listener is installed, so _threadUtils is set by the time any
        // callback uses it.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Bind NavigationHandler for page JS <-> Java communication.
        _webView.addJavascriptInterface(_navigationHandler, "adobeDPSHTMLNative");
        _navigationHandler.setOnNavigationListener(new NavigationHandler.OnNavigationListener() {
            @Override
            public void onRelinquishCurrentGesture() {
                _webView.cancelCurrentGestureForWebView();
            }

            @Override
            public void onToggleNavigationUI() {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = _context.getActivity();
                        // Only a CollectionActivity has a HUD to toggle; any other activity, or
                        // null, is skipped by the instanceof check.
                        if (activity instanceof CollectionActivity) {
                            ((CollectionActivity)activity).toggleHud();
                        }
                    }
                });
            }

            @Override public void onViewerNavigationChange(final boolean isEnabled) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Echoes the new value back to the page as a dispatch call; for example,
                        // false yields a script ending in dispatch(false);. The null callback
                        // discards the result.
                        _webView.evaluateJavascript(NavigationHandler.createNavigationChangedJavaScript(isEnabled), null);
                    }
                });
            }
        });
    }

    /**
     * Inspects the instance of {@link NavigationHandler} used to allow JavaScript
     * to call into the native code to learn whether viewer navigation is enabled.
     *
     * @return {@literal true} if enabled, {@literal false} if disabled
     */
    @Override
    public boolean isViewerNavigationEnabled() {
        return _navigationHandler.isViewerNavigationEnabled();
    }
}
