/*
 * Serves as the object that page script calls into. Each JavascriptInterface method logs the call,
 * updates state where needed, and forwards to the single OnNavigationListener if one is set. The
 * viewer-navigation flag starts true and changes only through setViewerNavigationEnabled. The API
 * version and revision are only stored.
 */
package br.com.galvidor.shelf.extra.webview;

import android.webkit.JavascriptInterface;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

/**
 * Handles JavaScript interface calls from page code to adjust navigation and UI elements.
 */
public class NavigationHandler {
    private OnNavigationListener _listener;

    private String _apiVersion;
    private String _apiRevision;

    private boolean _isViewerNavigationEnabled = true;

    /**
     * Builds a script that signals the page with the new flag. The boolean is concatenated as
     * text, so true gives a call ending in dispatch(true);.
     */
    public static String createNavigationChangedJavaScript(boolean newValue) {
        return "adobeDPS.Gesture.navigationChangedSignal.dispatch("+newValue+");";
    }

    @JavascriptInterface
    public boolean toggleNavigationUI() {
        DpsLog.i(DpsLogCategory.WEBVIEW, "Received toggleNavigationUI()");
        if (_listener != null) {
            _listener.onToggleNavigationUI();
        }
        // Returns true whether or not a listener was set.
        return true;
    }

    @JavascriptInterface
    public boolean setViewerNavigationEnabled(final boolean isEnabled) {
        DpsLog.i(DpsLogCategory.WEBVIEW, "Received setViewerNavigationEnabled(" + isEnabled + ") from JavaScript.");
        // The flag is stored before the listener runs, so a listener reading
        // isViewerNavigationEnabled already sees the new value.
        _isViewerNavigationEnabled = isEnabled;
        if (_listener != null) {
            _listener.onViewerNavigationChange(isEnabled);
        }
        return true;
    }

    @JavascriptInterface
    public boolean relinquishCurrentGesture() {
        DpsLog.i(DpsLogCategory.WEBVIEW, "Received relinquishCurrentGesture() from JavaScript.");
        if (_listener != null) {
            _listener.onRelinquishCurrentGesture();
        }
        return true;
    }

    @JavascriptInterface
    public boolean isViewerNavigationEnabled() {
        return _isViewerNavigationEnabled;
    }

    @JavascriptInterface
    public boolean onSetApiVersion(String apiVersion, String apiRevision) {
        _apiVersion = apiVersion;
        _apiRevision = apiRevision;
        return true;
    }

    public void setOnNavigationListener(OnNavigationListener listener) {
        _listener = listener;
    }

    public interface OnNavigationListener {
        public void onToggleNavigationUI();

        public void onViewerNavigationChange(boolean isEnabled);

        public void onRelinquishCurrentGesture();
    }
}
